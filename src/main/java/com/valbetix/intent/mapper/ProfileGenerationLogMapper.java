/*
 * MyBatis-Plus mapper for profile generation log rows, with no queries of its own.
 */
package com.valbetix.intent.mapper;

import com.valbetix.intent.entity.ProfileGenerationLog;
import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface ProfileGenerationLogMapper extends BaseMapper<ProfileGenerationLog> {
}
