/*
 * Drives customer profile generation under /api/v1/intent/profiles. It lists customers who lack a
 * profile, generates one for a single customer on demand, and hands a list of customers to
 * ProfileGenerationService for batch generation. Single generation maps the service's
 * GenerationResult onto a success or failure Result through its success flag. The batch endpoint
 * returns a fixed acknowledgement with no per-customer outcome.
 */
package com.valbetix.intent.controller;

import com.valbetix.common.result.Result;
import com.valbetix.intent.service.ProfileGenerationService;

import java.util.List;
import java.util.Map;

import javax.validation.constraints.Max;
import javax.validation.constraints.Min;
import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotEmpty;

import lombok.Data;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 客户画像生成 API
 *
 * 提供画像生成的手动触发和批量触发接口
 */
@Validated
@RestController
@RequestMapping("/api/v1/intent/profiles")
public class ProfileGenerationController {

    private static final Logger log = LoggerFactory.getLogger(ProfileGenerationController.class);

    @Autowired
    private ProfileGenerationService profileGenerationService;

    /**
     * 获取无画像客户列表
     */
    @GetMapping("/without-profile")
    public Result<List<Map<String, Object>>> listCustomersWithoutProfile(
            @NotBlank @RequestParam("corpId") String corpId,
            @RequestParam(value = "minMsgCount", defaultValue = "5") @Min(1) @Max(100) int minMsgCount,
            @RequestParam(value = "limit", defaultValue = "50") @Min(1) @Max(200) int limit) {

        // The service takes limit before minMsgCount, the reverse of the request parameter order.
        // The defaults of 5 and 50 and the ranges 1 to 100 and 1 to 200 are enforced before this
        // call.
        List<Map<String, Object>> customers = profileGenerationService.findCustomersWithoutProfile(
                corpId, limit, minMsgCount);
        return Result.success(customers);
    }

    /**
     * 手动触发单个客户画像生成
     */
    @PostMapping("/generate/{customerId}")
    public Result<ProfileGenerationService.GenerationResult> generateSingle(
            @NotBlank @PathVariable("customerId") String customerId,
            @NotBlank @RequestParam("corpId") String corpId) {

        log.info("手动生成客户画像: customerId={}, corpId={}", customerId, corpId);

        ProfileGenerationService.GenerationResult result =
                profileGenerationService.generateFullProfile(customerId, corpId);

        // On failure the result object itself is dropped, and only its errorMsg reaches the
        // client.
        if (result.isSuccess()) {
            return Result.success(result);
        } else {
            return Result.fail(result.getErrorMsg());
        }
    }

    /**
     * 批量触发画像生成（异步）
     */
    @PostMapping("/generate/batch")
    public Result<String> batchGenerate(@RequestBody @Validated BatchGenerateRequest request) {

        // getCustomerIds() cannot be null or empty here, because @Validated on the body enforces
        // @NotEmpty first, so size() is at least 1.
        log.info("批量生成画像: corpId={}, customerCount={}",
                request.getCorpId(), request.getCustomerIds().size());

        // The reply is the same fixed text whatever batchGenerate does, and no per-customer
        // outcome is returned.
        profileGenerationService.batchGenerate(
                request.getCorpId(), request.getCustomerIds(), request.getOperator());

        return Result.success("批量画像生成任务已启动，请稍后查看结果");
    }

    /**
     * 批量生成请求参数
     */
    @Data
    public static class BatchGenerateRequest {
        @NotBlank(message = "corpId不能为空")
        private String corpId;

        @NotEmpty(message = "customerIds不能为空")
        private List<String> customerIds;

        /**
         * operator has no constraint, so it may be null and is passed on as is.
         */
        private String operator;
    }
}
