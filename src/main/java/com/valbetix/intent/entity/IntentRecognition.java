/*
 * Maps one row of the intent_recognitions table through MyBatis-Plus, with Lombok's @Data
 * generating accessors, equals, hashCode and toString; each row holds one message's primary and
 * secondary intents, sentiment with confidence, recognition method, and model token and timing
 * figures.
 */
package com.valbetix.intent.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import lombok.Data;

import java.time.LocalDateTime;

@Data
@TableName("intent_recognitions")
public class IntentRecognition {
    /**
     * IdType.AUTO leaves the key to the database's auto-increment on insert, so callers leave it
     * unset.
     */
    @TableId(type = IdType.AUTO)
    private Long id;
    private String sessionId;
    private String turnId;
    private String msgId;
    private String customerId;
    private String staffId;
    private String messageContent;
    private String primaryIntentCode;
    private Double primaryIntentConfidence;
    private String secondaryIntents;
    private String sentiment;
    private Double sentimentConfidence;
    private String recognitionMethod;
    private String llmModel;
    private Integer promptTokens;
    private Integer completionTokens;
    private Integer elapsedMs;
    private LocalDateTime createdAt;
}
