/*
 * Provides listing, lookup, upsert and deletion of customer profiles through the profile mapper,
 * with customer id plus corp id as the key of a profile. Every query is built with a lambda query
 * wrapper. Upsert first looks up the key and then chooses insert or update, so any id the caller
 * sets is never used as is.
 */
package com.valbetix.intent.service;

import com.valbetix.intent.entity.CustomerProfile;
import com.valbetix.intent.mapper.CustomerProfileMapper;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;

import java.time.LocalDateTime;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class CustomerProfileService {

    @Autowired
    private CustomerProfileMapper customerProfileMapper;

    /**
     * 查询画像列表
     */
    public List<CustomerProfile> listProfiles(String corpId, String keyword) {
        LambdaQueryWrapper<CustomerProfile> wrapper = new LambdaQueryWrapper<>();
        wrapper.eq(CustomerProfile::getCorpId, corpId);
        if (keyword != null && !keyword.trim().isEmpty()) {
            // Nested in and() so the OR stays in parentheses; otherwise a keyword hit in another
            // corp's row would get past the corp filter. Both are substring LIKE matches.
            wrapper.and(w -> w.like(CustomerProfile::getCustomerId, keyword)
                    .or()
                    .like(CustomerProfile::getCurrentOccupation, keyword));
        }
        wrapper.orderByDesc(CustomerProfile::getUpdatedAt);
        return customerProfileMapper.selectList(wrapper);
    }

    /**
     * 根据学员 ID 查询画像
     */
    public CustomerProfile getProfile(String customerId, String corpId) {
        // MyBatis-Plus selectOne throws if more than one row matches, so this relies on at most
        // one profile per customer and corp.
        return customerProfileMapper.selectOne(new LambdaQueryWrapper<CustomerProfile>()
                .eq(CustomerProfile::getCustomerId, customerId)
                .eq(CustomerProfile::getCorpId, corpId));
    }

    /**
     * 新增或更新画像
     */
    public void saveOrUpdateProfile(CustomerProfile profile) {
        CustomerProfile exist = customerProfileMapper.selectOne(new LambdaQueryWrapper<CustomerProfile>()
                .eq(CustomerProfile::getCustomerId, profile.getCustomerId())
                .eq(CustomerProfile::getCorpId, profile.getCorpId()));
        if (exist == null) {
            // Clears any caller-set id so the insert does not reuse a caller-chosen key.
            profile.setId(null);
            profile.setCreatedAt(LocalDateTime.now());
            profile.setUpdatedAt(LocalDateTime.now());
            customerProfileMapper.insert(profile);
        } else {
            // The stored id targets the existing row; createdAt is not refreshed on this path.
            profile.setId(exist.getId());
            profile.setUpdatedAt(LocalDateTime.now());
            customerProfileMapper.updateById(profile);
        }
    }

    /**
     * 删除画像
     */
    public void deleteProfile(String customerId, String corpId) {
        customerProfileMapper.delete(new LambdaQueryWrapper<CustomerProfile>()
                .eq(CustomerProfile::getCustomerId, customerId)
                .eq(CustomerProfile::getCorpId, corpId));
    }
}
