/*
 * Asks a remote generation service over HTTP to classify a message into one of the given intent
 * categories and turns its reply into an IntentResult. recognize builds a prompt listing the
 * categories, the context and the message, then posts it with a fixed system instruction. It
 * unwraps data.content from the JSON reply and hands that text to parseIntentResult, which
 * extracts the embedded JSON object and resolves its code against the same category list.
 */
package com.valbetix.intent.service;

import com.valbetix.common.util.JsonUtils;
import com.valbetix.intent.dto.IntentResult;
import com.valbetix.intent.entity.IntentCategory;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.web.client.RestTemplateBuilder;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestTemplate;

/**
 * LLM 意图识别客户端 - 调用 generation-service 进行意图识别
 */
@Service
public class LLMIntentClient {

    private static final Logger log = LoggerFactory.getLogger(LLMIntentClient.class);

    /**
     * The base URL is configurable; the default points at host generation-service on port 8086.
     */
    @Value("${generation.service.url:http://generation-service:8086}")
    private String generationServiceUrl;

    /**
     * A call gives up after 5 seconds to connect or 30 seconds waiting for a reply; either timeout
     * ends as a null result.
     */
    private final RestTemplate restTemplate = new RestTemplateBuilder()
            .setConnectTimeout(Duration.ofSeconds(5)).setReadTimeout(Duration.ofSeconds(30)).build();

    /**
     * 使用 LLM 进行意图识别
     */
    public IntentResult recognize(String message, String contextSummary,
                                  List<IntentCategory> categories) {
        // This method never throws. Every failure path returns null.
        try {
            // 构建意图识别 prompt
            String prompt = buildPrompt(message, contextSummary, categories);

            // 请求 generation-service
            Map<String, Object> requestBody = new HashMap<>();
            requestBody.put("system", "你是一个专业的教育培训机构客服意图识别助手。请严格按要求的JSON格式输出结果。");
            requestBody.put("prompt", prompt);
            requestBody.put("maxTokens", 500);

            HttpHeaders headers = new HttpHeaders();
            headers.setContentType(MediaType.APPLICATION_JSON);

            HttpEntity<Map<String, Object>> request = new HttpEntity<>(requestBody, headers);
            ResponseEntity<String> response = restTemplate.postForEntity(
                    generationServiceUrl + "/api/v1/generation/generate", request, String.class);

            // With RestTemplate's default error handler, 4xx and 5xx replies throw and reach the
            // catch. This check sends any other non-200 status, a missing body or missing data to
            // the error log.
            if (response.getStatusCode() == HttpStatus.OK && response.getBody() != null) {
                Map<String, Object> result = JsonUtils.fromJsonMap(response.getBody());
                if (result != null && result.get("data") != null) {
                    // Assumes data is a JSON object with a string content field; any other shape
                    // throws a cast exception, which is caught below.
                    Map<String, Object> data = (Map<String, Object>) result.get("data");
                    String text = (String) data.get("content");
                    return parseIntentResult(text, categories);
                }
            }

            log.error("LLM意图识别失败: status={}, body={}",
                    response.getStatusCode(), response.getBody());
            return null;

        } catch (Exception e) {
            log.error("LLM意图识别异常: {}", e.getMessage(), e);
            return null;
        }
    }

    private String buildPrompt(String message, String contextSummary,
                               List<IntentCategory> categories) {
        StringBuilder sb = new StringBuilder();
        sb.append("请根据学员的咨询消息，判断其意图。\n\n");
        sb.append("可选意图列表：\n");
        // Each category is listed as code, name and domain, so the model can answer with a code
        // from the list.
        for (IntentCategory cat : categories) {
            sb.append("- ").append(cat.getCode()).append(": ").append(cat.getName())
              .append(" (").append(cat.getDomain()).append(")\n");
        }
        // A null context is written as 无, so the prompt always has a context section.
        sb.append("\n对话上下文：\n").append(contextSummary != null ? contextSummary : "无");
        sb.append("\n学员最新消息：").append(message);
        sb.append("\n\n请输出JSON格式结果，包含：primaryIntentCode, confidence(0-1), sentiment(POSITIVE/NEUTRAL/NEGATIVE)");
        return sb.toString();
    }

    private IntentResult parseIntentResult(String text, List<IntentCategory> categories) {
        IntentResult result = new IntentResult();
        try {
            // 尝试从返回文本中提取 JSON
            String jsonStr = text.substring(text.indexOf("{"), text.lastIndexOf("}") + 1);
            Map<String, Object> map = JsonUtils.fromJsonMap(jsonStr);

            String code = (String) map.get("primaryIntentCode");
            // A missing confidence defaults to 0.8. String.valueOf lets numbers and numeric
            // strings both parse, while a word such as high throws and gives null. The value is
            // not clamped to 0..1.
            double confidence = Double.parseDouble(String.valueOf(map.getOrDefault("confidence", 0.8)));
            String sentiment = (String) map.getOrDefault("sentiment", "NEUTRAL");

            // A code not in the list, or a null code, matches nothing and is kept with the
            // placeholder name 未知意图 and domain 其他.
            IntentCategory matched = categories.stream()
                    .filter(c -> c.getCode().equals(code))
                    .findFirst().orElse(null);

            IntentResult.IntentInfo intentInfo = new IntentResult.IntentInfo();
            if (matched != null) {
                intentInfo.setCode(matched.getCode());
                intentInfo.setName(matched.getName());
                intentInfo.setDomain(matched.getDomain());
            } else {
                intentInfo.setCode(code);
                intentInfo.setName("未知意图");
                intentInfo.setDomain("其他");
            }
            intentInfo.setConfidence(confidence);

            result.setPrimaryIntent(intentInfo);
            result.setConfidence(confidence);
            result.setSentiment(sentiment);
            return result;

        } catch (Exception e) {
            log.warn("解析LLM意图结果失败: {}", e.getMessage());
            return null;
        }
    }
}
