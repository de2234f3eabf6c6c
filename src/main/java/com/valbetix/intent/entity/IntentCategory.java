package com.valbetix.intent.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import lombok.Data;

/**
 * 意图分类实体
 */
@Data
@TableName("intent_categories")
public class IntentCategory {
    @TableId(type = IdType.AUTO)
    private Long id;
    private String code;
    private String name;
    private String domain;
    /**
     * JSON array text of the keywords the rule match counts.
     */
    private String triggerKeywords;
    /**
     * "P1" gets the rule-match bonus.
     */
    private String priority;
    /**
     * 1 = active.
     */
    private Integer status;
}
