/*
 * Exposes REST endpoints to list, read, save and delete customer profiles under
 * /api/v1/intent/profiles. Each endpoint delegates straight to CustomerProfileService and wraps
 * the outcome in Result. Profiles are keyed by customerId together with corpId, so every read and
 * delete needs both. Class-level @Validated makes Spring reject blank parameters before any
 * service call is made.
 */
package com.valbetix.intent.controller;

import com.valbetix.common.result.Result;
import com.valbetix.intent.entity.CustomerProfile;
import com.valbetix.intent.service.CustomerProfileService;

import java.util.List;

import javax.validation.constraints.NotBlank;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 客户画像 CRUD 控制器
 */
@Validated
@RestController
@RequestMapping("/api/v1/intent")
public class CustomerProfileController {

    private static final Logger log = LoggerFactory.getLogger(CustomerProfileController.class);

    @Autowired
    private CustomerProfileService customerProfileService;

    /**
     * 获取客户画像列表
     */
    @GetMapping("/profiles")
    public Result<List<CustomerProfile>> listProfiles(
            @NotBlank(message = "corpId不能为空") @RequestParam("corpId") String corpId,
            @RequestParam(value = "keyword", required = false) String keyword) {
        // keyword is optional and arrives as null when absent; how it narrows the list is decided
        // by the service.
        List<CustomerProfile> list = customerProfileService.listProfiles(corpId, keyword);
        return Result.success(list);
    }

    /**
     * 获取客户画像详情
     */
    @GetMapping("/profiles/{customerId}")
    public Result<CustomerProfile> getProfile(
            @NotBlank(message = "customerId不能为空") @PathVariable("customerId") String customerId,
            @NotBlank(message = "corpId不能为空") @RequestParam("corpId") String corpId) {
        CustomerProfile profile = customerProfileService.getProfile(customerId, corpId);
        return Result.success(profile);
    }

    /**
     * 新增或更新客户画像
     */
    @PostMapping("/profiles")
    public Result<Void> saveProfile(@RequestBody CustomerProfile profile) {
        // Unlike the other endpoints, the body carries no constraint annotations, so any field
        // checks are left to the service. Saving runs before logging, so if it throws, nothing is
        // logged.
        customerProfileService.saveOrUpdateProfile(profile);
        log.info("保存客户画像: customerId={}, corpId={}", profile.getCustomerId(), profile.getCorpId());
        return Result.success();
    }

    /**
     * 删除客户画像
     */
    @DeleteMapping("/profiles/{customerId}")
    public Result<Void> deleteProfile(
            @NotBlank(message = "customerId不能为空") @PathVariable("customerId") String customerId,
            @NotBlank(message = "corpId不能为空") @RequestParam("corpId") String corpId) {
        // Deletion is scoped by both customerId and corpId, and success is returned once the
        // service call completes without throwing, whatever it removed.
        customerProfileService.deleteProfile(customerId, corpId);
        log.info("删除客户画像: customerId={}, corpId={}", customerId, corpId);
        return Result.success();
    }
}
