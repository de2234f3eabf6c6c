/*
 * Maps one row of profile_generation_logs through MyBatis-Plus, with Lombok supplying accessors;
 * each row records one customer profile generation run: source message and session counts, model,
 * prompt and response lengths, duration, success flag, error message and a changes snapshot.
 */
package com.valbetix.intent.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import lombok.Data;

import java.time.LocalDateTime;

@Data
@TableName("profile_generation_logs")
public class ProfileGenerationLog {
    /**
     * The database assigns this key on insert.
     */
    @TableId(type = IdType.AUTO)
    private Long id;
    private String customerId;
    private String corpId;
    private String generationType;
    private Integer sourceMsgCount;
    private Integer sourceSessionCount;
    private LocalDateTime analyzedAt;
    private String llmModel;
    private Integer llmPromptLength;
    private Integer llmResponseLength;
    private Integer durationMs;
    private Integer success;
    private String errorMsg;
    private String changesSnapshot;
    private LocalDateTime createdAt;
}
