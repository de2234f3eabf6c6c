/*
 * Serves intent recognition plus two read-only lookups under /api/v1/intent. Recognition hands the
 * message, the optional context summary and the customer, corp and staff ids to
 * IntentRecognitionService. A null answer from that service is turned into a failure Result.
 * Category and profile reads skip the service layer and query MyBatis-Plus mappers directly with
 * lambda wrappers.
 */
package com.valbetix.intent.controller;

import com.valbetix.common.result.Result;
import com.valbetix.intent.dto.IntentResult;
import com.valbetix.intent.entity.CustomerProfile;
import com.valbetix.intent.entity.IntentCategory;
import com.valbetix.intent.mapper.CustomerProfileMapper;
import com.valbetix.intent.mapper.IntentCategoryMapper;
import com.valbetix.intent.service.IntentRecognitionService;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;

import java.util.List;

import javax.validation.constraints.NotBlank;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 意图识别REST控制器
 */
@Validated
@RestController
@RequestMapping("/api/v1/intent")
public class IntentController {

    private static final Logger log = LoggerFactory.getLogger(IntentController.class);

    @Autowired
    private IntentRecognitionService intentRecognitionService;

    /**
     * The mappers are injected directly, so the queries in this controller bypass any logic held
     * in the service classes.
     */
    @Autowired
    private IntentCategoryMapper intentCategoryMapper;

    @Autowired
    private CustomerProfileMapper customerProfileMapper;

    /**
     * 识别意图和情绪
     */
    @PostMapping("/recognize")
    public Result<IntentResult> recognize(
            @NotBlank(message = "message不能为空") @RequestParam("message") String message,
            @NotBlank(message = "customerId不能为空") @RequestParam("customerId") String customerId,
            @NotBlank(message = "corpId不能为空") @RequestParam("corpId") String corpId,
            @NotBlank(message = "staffId不能为空") @RequestParam("staffId") String staffId,
            @RequestParam(value = "contextSummary", required = false) String contextSummary) {

        IntentResult result = intentRecognitionService.recognize(
                message, contextSummary, customerId, corpId, staffId);
        // A null result is the only failure signal checked here; any non-null result is returned
        // as success, and exceptions thrown by the service propagate unchanged.
        return result != null ? Result.success(result) : Result.fail("LLM意图识别失败");
    }

    /**
     * 获取意图分类列表
     */
    @GetMapping("/categories")
    public Result<List<IntentCategory>> listCategories() {
        // Only rows whose status column equals 1 are returned; the list is neither paged nor
        // ordered by this query.
        List<IntentCategory> list = intentCategoryMapper.selectList(
                new LambdaQueryWrapper<IntentCategory>()
                        .eq(IntentCategory::getStatus, 1));
        return Result.success(list);
    }

    /**
     * 获取客户画像
     */
    @GetMapping("/profile/{customerId}")
    public Result<CustomerProfile> getProfile(
            @NotBlank(message = "customerId不能为空") @PathVariable("customerId") String customerId,
            @NotBlank(message = "corpId不能为空") @RequestParam("corpId") String corpId) {

        // Matches on both customerId and corpId; when no row matches, selectOne yields null and
        // that null is still wrapped as a success. This mapping is /profile (singular), separate
        // from the /profiles/{customerId} endpoint in CustomerProfileController, which goes
        // through the service instead.
        CustomerProfile profile = customerProfileMapper.selectOne(
                new LambdaQueryWrapper<CustomerProfile>()
                        .eq(CustomerProfile::getCustomerId, customerId)
                        .eq(CustomerProfile::getCorpId, corpId));
        return Result.success(profile);
    }
}
