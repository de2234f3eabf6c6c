/*
 * Classifies a customer message into an intent category, either when called directly or when a
 * queue event arrives. recognize first checks a Redis cache keyed by customer and message text. It
 * then tries keyword rules against active categories and accepts them only above 0.85 confidence;
 * otherwise it asks the LLM client, and rule agreement raises that answer's confidence. Each fresh
 * result is stored as a recognition record, folded into the customer profile and cached for five
 * minutes, and LLM answers also publish a recommend event. These side effects catch their own
 * exceptions, so a storage or messaging failure never stops a result from being returned.
 */
package com.valbetix.intent.service;

import com.valbetix.common.util.JsonUtils;
import com.valbetix.intent.dto.IntentResult;
import com.valbetix.intent.entity.CustomerProfile;
import com.valbetix.intent.entity.IntentCategory;
import com.valbetix.intent.entity.IntentRecognition;
import com.valbetix.intent.mapper.CustomerProfileMapper;
import com.valbetix.intent.mapper.IntentCategoryMapper;
import com.valbetix.intent.mapper.IntentRecognitionMapper;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;

import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.amqp.rabbit.annotation.RabbitListener;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.stereotype.Service;

/**
 * 意图识别服务 - 混合识别架构（规则优先 + LLM兜底）
 */
@Service
public class IntentRecognitionService {

    private static final Logger log = LoggerFactory.getLogger(IntentRecognitionService.class);

    @Autowired
    private IntentCategoryMapper intentCategoryMapper;

    @Autowired
    private IntentRecognitionMapper intentRecognitionMapper;

    @Autowired
    private CustomerProfileMapper customerProfileMapper;

    @Autowired
    private LLMIntentClient llmIntentClient;

    @Autowired
    private RedisTemplate<String, Object> redisTemplate;

    @Autowired
    private RabbitTemplate rabbitTemplate;

    /**
     * The cache key is "intent:" + customerId + ":" + message. A repeated message shares one cached
     * result for 5 minutes.
     */
    private static final String INTENT_CACHE_KEY_PREFIX = "intent:";

    /**
     * 执行意图识别
     */
    public IntentResult recognize(String message, String contextSummary, String customerId,
                                  String corpId, String staffId) {
        // The start time is passed on so each saved record stores the elapsed milliseconds of the
        // whole recognition.
        long startTime = System.currentTimeMillis();

        // 1. 检查缓存
        String cacheKey = INTENT_CACHE_KEY_PREFIX + customerId + ":" + message;
        // A hit returns the stored result with no new record, profile update or event.
        IntentResult cached = (IntentResult) redisTemplate.opsForValue().get(cacheKey);
        if (cached != null) {
            log.debug("意图识别命中缓存: customerId={}", customerId);
            return cached;
        }

        // 2. 规则优先匹配
        IntentResult ruleResult = ruleMatch(message);
        // Must be strictly above 0.85. For example, 3 of 4 keywords in a P1 category scores
        // 0.75×1.1=0.825 and still goes to the LLM, while a full keyword match gives 1.0.
        if (ruleResult != null && ruleResult.getConfidence() > 0.85) {
            log.debug("意图识别规则匹配命中: intent={}, confidence={}",
                    ruleResult.getPrimaryIntent().getCode(), ruleResult.getConfidence());
            // The rule path records method RULE and sends no recommend event.
            saveRecognition(message, contextSummary, customerId, corpId, staffId,
                    ruleResult, "RULE", startTime);
            updateProfile(customerId, corpId, ruleResult);
            redisTemplate.opsForValue().set(cacheKey, ruleResult, 5, TimeUnit.MINUTES);
            return ruleResult;
        }

        // 3. LLM兜底识别
        IntentResult llmResult = llmIntentClient.recognize(message, contextSummary, getAllCategories());
        // A failed LLM call yields null: nothing is saved, cached or sent.
        if (llmResult == null) {
            return null;
        }

        // 规则结果作为辅助校验
        if (ruleResult != null &&
            ruleResult.getPrimaryIntent().getCode().equals(llmResult.getPrimaryIntent().getCode())) {
            // Agreement with a weaker rule match adds 0.05 to the result-level confidence only,
            // capped at 1.0, so 0.97 becomes 1.0. The primary intent's own confidence, which
            // drives the profile score and the saved record, is unchanged.
            llmResult.setConfidence(Math.min(1.0, llmResult.getConfidence() + 0.05));
        }

        // 4. 保存识别记录
        saveRecognition(message, contextSummary, customerId, corpId, staffId,
                llmResult, "HYBRID", startTime);

        // 5. 更新学员画像
        updateProfile(customerId, corpId, llmResult);

        // 6. 缓存结果
        redisTemplate.opsForValue().set(cacheKey, llmResult, 5, TimeUnit.MINUTES);

        // 7. 发送推荐事件
        sendRecommendEvent(customerId, corpId, staffId, llmResult, contextSummary);

        log.info("意图识别完成: intent={}, confidence={}, elapsed={}ms",
                llmResult.getPrimaryIntent().getCode(), llmResult.getConfidence(),
                System.currentTimeMillis() - startTime);

        return llmResult;
    }

    /**
     * 规则匹配 - 基于关键词命中
     */
    private IntentResult ruleMatch(String message) {
        // With a null or empty message there is no rule result, so recognize goes straight to the
        // LLM.
        if (message == null || message.isEmpty()) {
            return null;
        }

        String lowerMsg = message.toLowerCase();
        // Categories are re-read from the database on every call, and only rows with status 1 take
        // part.
        List<IntentCategory> categories = intentCategoryMapper.selectList(
                new LambdaQueryWrapper<IntentCategory>()
                        .eq(IntentCategory::getStatus, 1)
        );

        IntentCategory bestMatch = null;
        double bestScore = 0;

        for (IntentCategory category : categories) {
            // Trigger keywords are stored as a JSON string array; a category with none is skipped.
            List<String> keywords = JsonUtils.fromJsonList(category.getTriggerKeywords(), String.class);
            if (keywords == null || keywords.isEmpty()) continue;

            int matchCount = 0;
            for (String keyword : keywords) {
                // Case-insensitive substring test; each list entry counts once, however often it
                // appears in the message.
                if (lowerMsg.contains(keyword.toLowerCase())) {
                    matchCount++;
                }
            }

            if (matchCount > 0) {
                // The score is the fraction of the category's keywords found; for example, 2 of 5
                // gives 0.4, so short keyword lists score higher per hit.
                double score = (double) matchCount / keywords.size();
                // P1 优先级加成
                if ("P1".equals(category.getPriority())) {
                    score *= 1.1;
                }
                // The strict comparison keeps the earlier category on a tie, so the order returned
                // by selectList decides ties.
                if (score > bestScore) {
                    bestScore = score;
                    bestMatch = category;
                }
            }
        }

        // A single hit among 4 keywords (0.25) is rejected, while one among 3 (0.333) is accepted.
        if (bestMatch != null && bestScore > 0.3) {
            IntentResult result = new IntentResult();
            IntentResult.IntentInfo intentInfo = new IntentResult.IntentInfo();
            intentInfo.setCode(bestMatch.getCode());
            intentInfo.setName(bestMatch.getName());
            intentInfo.setDomain(bestMatch.getDomain());
            // Both confidences are capped at 1.0, so a full P1 match reports 1.0.
            intentInfo.setConfidence(Math.min(1.0, bestScore));
            result.setPrimaryIntent(intentInfo);
            result.setConfidence(Math.min(1.0, bestScore));
            return result;
        }

        return null;
    }

    /**
     * 保存意图识别记录
     */
    private void saveRecognition(String message, String contextSummary, String customerId,
                                 String corpId, String staffId,
                                 IntentResult result, String method, long startTime) {
        // Failures are logged and swallowed, so a storage error never stops the result from being
        // returned.
        try {
            IntentRecognition record = new IntentRecognition();
            record.setSessionId(contextSummary); // 简化处理
            record.setMsgId(UUID.randomUUID().toString());
            record.setCustomerId(customerId);
            record.setStaffId(staffId);
            record.setMessageContent(message != null && message.length() > 200 ? message.substring(0, 200) : message);
            record.setPrimaryIntentCode(result.getPrimaryIntent().getCode());
            record.setPrimaryIntentConfidence(result.getPrimaryIntent().getConfidence());
            record.setSecondaryIntents(JsonUtils.toJson(result.getSecondaryIntents()));
            record.setSentiment(result.getSentiment());
            record.setRecognitionMethod(method);
            // The elapsed time covers the cache lookup, rule matching and any LLM call up to this
            // point.
            record.setElapsedMs((int) (System.currentTimeMillis() - startTime));
            record.setCreatedAt(LocalDateTime.now());
            intentRecognitionMapper.insert(record);
        } catch (Exception e) {
            log.error("保存意图识别记录失败: {}", e.getMessage());
        }
    }

    /**
     * 更新学员画像
     */
    private void updateProfile(String customerId, String corpId, IntentResult result) {
        // Any exception, including a null intent code reaching the startsWith checks below, is
        // logged and leaves the stored profile as it was.
        try {
            CustomerProfile profile = customerProfileMapper.selectOne(
                    new LambdaQueryWrapper<CustomerProfile>()
                            .eq(CustomerProfile::getCustomerId, customerId)
                            .eq(CustomerProfile::getCorpId, corpId)
            );

            // A first sighting creates a profile with level 低, score 0, stage 信息了解 and one
            // conversation. Its id is still null, so it is inserted below.
            if (profile == null) {
                profile = new CustomerProfile();
                profile.setCustomerId(customerId);
                profile.setCorpId(corpId);
                profile.setIntentLevel("低");
                profile.setIntentScore(0.0);
                profile.setDecisionStage("信息了解");
                profile.setConversationCount(1);
            }

            // 更新意图信号
            String intentCode = result.getPrimaryIntent().getCode();
            double score = result.getPrimaryIntent().getConfidence();

            // 更新意向分数（简单累加规则）
            updateIntentScore(profile, intentCode, score);
            // 更新关注点聚类
            updateConcernFocus(profile, intentCode);
            // 更新决策阶段
            updateDecisionStage(profile, intentCode);

            profile.setLastConversationTime(LocalDateTime.now());
            profile.setUpdatedAt(LocalDateTime.now());

            if (profile.getId() == null) {
                customerProfileMapper.insert(profile);
            } else {
                customerProfileMapper.updateById(profile);
            }
        } catch (Exception e) {
            log.error("更新学员画像失败: {}", e.getMessage());
        }
    }

    /**
     * Adds confidence×10 for price or job intents and confidence×5 for course intents, capped at
     * 100; other prefixes leave the score as it is. For example, 65 plus a price intent at 0.9
     * gives 74, which sets level 高. The level is only ever raised here: below 40 it keeps whatever
     * value it had.
     */
    private void updateIntentScore(CustomerProfile profile, String intentCode, double score) {
        double currentScore = profile.getIntentScore() != null ? profile.getIntentScore() : 0;
        // 价格/就业类意图增加分数
        if (intentCode.startsWith("INT-PRICE-") || intentCode.startsWith("INT-JOB-")) {
            profile.setIntentScore(Math.min(100.0, currentScore + score * 10));
        } else if (intentCode.startsWith("INT-COURSE-")) {
            profile.setIntentScore(Math.min(100.0, currentScore + score * 5));
        }

        // 自动调整意向等级
        if (profile.getIntentScore() >= 70) {
            profile.setIntentLevel("高");
        } else if (profile.getIntentScore() >= 40) {
            profile.setIntentLevel("中");
        }
    }

    /**
     * Only the latest matching intent family sets the focus; other prefixes keep the previous
     * value.
     */
    private void updateConcernFocus(CustomerProfile profile, String intentCode) {
        if (intentCode.startsWith("INT-PRICE-")) {
            profile.setConcernFocus("价格敏感型");
        } else if (intentCode.startsWith("INT-JOB-")) {
            profile.setConcernFocus("就业导向型");
        } else if (intentCode.startsWith("INT-TEACH-")) {
            profile.setConcernFocus("师资看重型");
        }
    }

    /**
     * The stage moves only for these codes, and it can move from 购买决策 back to 方案比较 if a later
     * message is a matching course intent.
     */
    private void updateDecisionStage(CustomerProfile profile, String intentCode) {
        if (intentCode.startsWith("INT-PRICE-03") || intentCode.startsWith("INT-PRICE-04")) {
            profile.setDecisionStage("购买决策");
        } else if (intentCode.startsWith("INT-COURSE-04") || intentCode.startsWith("INT-COURSE-02")) {
            profile.setDecisionStage("方案比较");
        }
    }

    /**
     * 发送推荐事件到MQ
     */
    private void sendRecommendEvent(String customerId, String corpId, String staffId,
                                    IntentResult result, String contextSummary) {
        // Published only on the hybrid path. The payload is a JSON string that sends
        // contextSummary under the key sessionId, and send errors are logged without failing
        // recognition.
        try {
            // A null contextSummary or staffId is sent as null.
            Map<String, Object> event = new HashMap<>();
            event.put("customerId", customerId);
            event.put("corpId", corpId);
            event.put("staffId", staffId);
            event.put("primaryIntent", result.getPrimaryIntent().getCode());
            event.put("sessionId", contextSummary);
            rabbitTemplate.convertAndSend("conversation.exchange",
                "intent.recommend", JsonUtils.toJson(event));
        } catch (Exception e) {
            log.error("发送推荐事件失败: {}", e.getMessage());
        }
    }

    /**
     * Runs the same active-category query as ruleMatch, so the LLM prompt lists every active
     * category.
     */
    private List<IntentCategory> getAllCategories() {
        return intentCategoryMapper.selectList(
                new LambdaQueryWrapper<IntentCategory>()
                        .eq(IntentCategory::getStatus, 1)
        );
    }

    /**
     * 处理意图分析消息队列消息
     */
    @RabbitListener(queues = "conversation.intent_analyze.queue")
    public void handleIntentAnalyze(String messageJson) {
        // Everything is caught here, so a bad message is logged and does not propagate to the
        // listener container.
        try {
            Map<String, Object> event = JsonUtils.fromJsonMap(messageJson);
            if (event == null) return;

            // Fields must be strings or absent; a non-string value throws ClassCastException,
            // which is caught below.
            String customerId = (String) event.get("customerId");
            String corpId = (String) event.get("corpId");
            String staffId = (String) event.get("staffId");
            String message = (String) event.get("message");
            String contextSummary = (String) event.get("contextSummary");

            // The returned result is discarded; what matters is the record, profile, cache entry
            // and event written inside recognize.
            recognize(message, contextSummary, customerId, corpId, staffId);
        } catch (Exception e) {
            log.error("处理意图分析事件失败: {}", e.getMessage(), e);
        }
    }
}
