/*
 * Holds an intent-recognition result as a Lombok bean: one primary intent, a list of secondary
 * intents, an overall confidence, and a sentiment with its own confidence, all read and set
 * through generated accessors.
 */
package com.valbetix.intent.dto;

import lombok.Data;

import java.util.List;

/**
 * 意图识别的响应结果
 */
@Data
public class IntentResult {

    /**
     * 主要意图
     */
    private IntentInfo primaryIntent;

    /**
     * 次要意图列表
     */
    private List<IntentInfo> secondaryIntents;

    /**
     * 总体置信度
     */
    private Double confidence;

    /**
     * 情绪倾向
     */
    private String sentiment;

    /**
     * 情绪置信度
     */
    private Double sentimentConfidence;

    @Data
    public static class IntentInfo {
        /**
         * 意图代码
         */
        private String code;

        /**
         * 意图名称
         */
        private String name;

        /**
         * 意图领域
         */
        private String domain;

        /**
         * 置信度
         */
        private Double confidence;
    }
}
