package com.valbetix.intent.service;

import com.valbetix.common.util.JsonUtils;
import com.valbetix.intent.entity.CustomerProfile;
import com.valbetix.intent.entity.ProfileGenerationLog;
import com.valbetix.intent.mapper.CustomerProfileMapper;
import com.valbetix.intent.mapper.ProfileGenerationLogMapper;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;

import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.web.client.RestTemplateBuilder;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestTemplate;

/**
 * 客户画像自动生成服务
 * <p>
 * 采用“全量对话 + 一次 LLM 调用”方式生成完整画像
 */
@Service
public class ProfileGenerationService {

    private static final Logger log = LoggerFactory.getLogger(ProfileGenerationService.class);

    /**
     * Base address of the generation service; callLLM appends the endpoint path to it directly,
     * with no separator added.
     */
    @Value("${generation.service.url:http://generation-service:8086}")
    private String generationServiceUrl;

    @Autowired
    private JdbcTemplate jdbcTemplate;

    @Autowired
    private CustomerProfileMapper customerProfileMapper;

    @Autowired
    private ProfileGenerationLogMapper logMapper;

    /**
     * One client is shared by every call; a connect or read timeout surfaces as an exception that
     * callLLM turns into a null result.
     */
    private final RestTemplate restTemplate = new RestTemplateBuilder()
            .setConnectTimeout(Duration.ofSeconds(5)).setReadTimeout(Duration.ofSeconds(120)).build();

    /**
     * Fixes the reply shape parseProfileResult reads: twelve object fields carrying value,
     * confidence and evidence, plus summary as a string and keyQuotes as a list; the keys must
     * match the names passed to extractField, and the "未知" marker it asks for is mapped to null by
     * getFieldValue.
     */
    private static final String SYSTEM_PROMPT = """
        你是一位专业的教育培训机构客户分析师。请根据学员与课程顾问的完整对话历史，提取学员画像信息。

        【分析要求】
        1. 仔细阅读所有对话，从中提取学员的真实情况和需求
        2. 不要凭空猜测，只提取对话中有明确证据支撑的信息
        3. 如果某个字段在对话中没有足够证据，请标记为"未知"并给出低置信度
        4. 对于同一字段的多个线索，综合判断取最可靠的结论
        5. 注意识别"家长代询"的情况（对话中出现"我孩子"、"我家"等表述）

        【输出格式】
        必须严格返回以下JSON格式，不要包含任何其他文字：
        {"studentType":{"value":"","confidence":0,"evidence":""},"skillLevel":{"value":"","confidence":0,"evidence":""},"intentLevel":{"value":"","confidence":0,"evidence":""},"intentScore":{"value":0,"confidence":0,"evidence":""},"concernFocus":{"value":"","confidence":0,"evidence":""},"decisionStage":{"value":"","confidence":0,"evidence":""},"interestedCourses":{"value":[],"confidence":0,"evidence":""},"budgetHint":{"value":"","confidence":0,"evidence":""},"preferredCity":{"value":"","confidence":0,"evidence":""},"age":{"value":null,"confidence":0,"evidence":""},"education":{"value":"","confidence":0,"evidence":""},"currentOccupation":{"value":"","confidence":0,"evidence":""},"summary":"","keyQuotes":[]}

        【字段枚举值】
        - studentType: 在校大学生/转行人员/在职提升/高中毕业生/家长代询/未知
        - skillLevel: 零基础/有美术基础/相关专业/有从业经验/未知
        - intentLevel: 高/中/低
        - concernFocus: 就业导向型/兴趣导向型/价格敏感型/品质导向型/未知
        - decisionStage: 初步了解/方案比较/决定报名/已报名/未知
        - education: 高中/大专/本科/硕士/博士/未知

        【关键字段特别说明】
        1. intentScore（意向分数0-100）：即使没有明确数字评分，也必须根据对话强度推断。高意向=75-95，中意向=40-74，低意向=10-39
        2. interestedCourses：尽量提取具体课程方向，如"场景地编"优于"模型课程"

        【置信度评分标准】
        - 0.90-1.00: 学员明确亲口说过
        - 0.70-0.89: 有较强暗示或多处线索一致
        - 0.50-0.69: 有一处间接线索
        - 0.30-0.49: 只有微弱暗示
        - 0.00-0.29: 没有任何线索""";

    /**
     * 为单个客户生成完整画像
     *
     * @param customerId 客户ID
     * @param corpId     企业ID
     * @return 生成结果
     */
    public GenerationResult generateFullProfile(String customerId, String corpId) {
        // Taken before the database reads so both the returned and the logged durations cover
        // querying, the LLM call and parsing.
        long startTime = System.currentTimeMillis();
        GenerationResult result = new GenerationResult();
        result.setCustomerId(customerId);
        result.setCorpId(corpId);

        // 1. 查询该客户所在会话的文本消息
        List<Map<String, Object>> messages = selectCustomerMessages(corpId, customerId);
        // This early return writes no log row, so customers with no messages leave no trace in the
        // generation log.
        if (messages.isEmpty()) {
            result.setSuccess(false);
            result.setErrorMsg("该客户没有对话记录");
            return result;
        }

        String conversationText = formatConversation(messages);
        int msgCount = messages.size();
        // Counted from the customer's own messages without the 100-message cap, so it can exceed
        // the number of sessions the transcript actually covers.
        int sessionCount = countDistinctSessions(corpId, customerId);

        // 2. 调用 LLM
        String llmResponse = callLLM(conversationText);
        // Null stands for a non-200 status, a missing data field, a transport error or a timeout
        // alike; all get the same error text here.
        if (llmResponse == null) {
            result.setSuccess(false);
            result.setErrorMsg("LLM调用失败");
            saveLog(customerId, corpId, "BATCH_FULL", msgCount, sessionCount, startTime, false, "LLM调用失败", null);
            return result;
        }

        // 3. 解析结果
        ProfileParseResult parsed = parseProfileResult(llmResponse);
        if (!parsed.isValid()) {
            result.setSuccess(false);
            result.setErrorMsg("LLM返回解析失败: " + parsed.getError());
            // The raw response is not passed on this path, so llmResponseLength stays unset even
            // though a reply arrived.
            saveLog(customerId, corpId, "BATCH_FULL", msgCount, sessionCount, startTime, false, parsed.getError(), null);
            return result;
        }

        // 4. 转换为实体并保存
        CustomerProfile profile = convertToProfile(customerId, corpId, parsed);
        // Upsert keyed on customerId plus corpId; an existing row lends its id and creation time
        // so the update targets that row and keeps when it was first created.
        CustomerProfile exist = customerProfileMapper.selectOne(
                new LambdaQueryWrapper<CustomerProfile>()
                        .eq(CustomerProfile::getCustomerId, customerId)
                        .eq(CustomerProfile::getCorpId, corpId)
        );
        if (exist == null) {
            profile.setCreatedAt(LocalDateTime.now());
            customerProfileMapper.insert(profile);
        } else {
            profile.setId(exist.getId());
            profile.setCreatedAt(exist.getCreatedAt());
            customerProfileMapper.updateById(profile);
        }

        // Measured before saveLog runs, so the returned duration excludes the log insert while the
        // logged one is taken inside saveLog slightly later.
        long duration = System.currentTimeMillis() - startTime;
        saveLog(customerId, corpId, "BATCH_FULL", msgCount, sessionCount, startTime, true, null, llmResponse);

        result.setSuccess(true);
        result.setProfile(profile);
        result.setDurationMs((int) duration);
        return result;
    }

    /**
     * 批量生成画像（异步执行）
     *
     * @param corpId      企业ID
     * @param customerIds 客户ID列表
     * @param operator    操作人
     */
    @Async
    public void batchGenerate(String corpId, List<String> customerIds, String operator) {
        // When invoked through the Spring proxy this runs on the async executor, so the caller
        // gets no result; outcomes exist only in this log and the per-customer log rows.
        log.info("开始批量画像生成: corpId={}, customerCount={}", corpId, customerIds.size());
        int success = 0;
        int fail = 0;
        // Customers are processed one after another, each making its own blocking LLM call, so a
        // batch of n costs about n calls plus the pauses.
        for (int i = 0; i < customerIds.size(); i++) {
            String customerId = customerIds.get(i);
            // Catching per customer keeps one failure, such as a database exception, from aborting
            // the rest of the batch.
            try {
                GenerationResult result = generateFullProfile(customerId, corpId);
                if (result.isSuccess()) {
                    success++;
                } else {
                    fail++;
                    log.warn("画像生成失败: customerId={}, reason={}", customerId, result.getErrorMsg());
                }
            } catch (Exception e) {
                fail++;
                log.error("画像生成异常: customerId={}", customerId, e);
            }
            // 每处理10个客户暂停1秒
            if ((i + 1) % 10 == 0) {
                // On interrupt the flag is restored and the loop stops, leaving the remaining
                // customers unprocessed; the completion line still reports the partial counts.
                try { Thread.sleep(1000); } catch (InterruptedException e) { Thread.currentThread().interrupt(); break; }
            }
        }
        log.info("批量画像生成完成: corpId={}, success={}, fail={}", corpId, success, fail);
    }

    /**
     * 查找缺少画像或画像非自动生成的客户
     *
     * @param corpId          企业ID
     * @param limit           最多返回条数
     * @param minMsgCount     最小消息数（为空时取5）
     * @return 客户ID及消息数列表
     */
    public List<Map<String, Object>> findCustomersWithoutProfile(String corpId, int limit, Integer minMsgCount) {
        // Takes corp customers with no profile row or with auto_generated = 0 and counts only
        // their decrypted text messages as the external party; the left join gives customers with
        // no messages a count of 0, which HAVING drops unless the minimum is 0. Busiest customers
        // come first, so limit 20 with the default minimum returns the 20 with the most qualifying
        // messages, each having at least 5.
        String sql = "SELECT c.customer_id, COUNT(m.id) as msg_count " +
                "FROM customers c " +
                "LEFT JOIN customer_profiles p ON c.customer_id = p.customer_id AND c.corp_id = p.corp_id " +
                "LEFT JOIN archive_messages m ON c.customer_id = m.from_user AND c.corp_id = m.corp_id " +
                "    AND m.from_role = 'EXTERNAL' AND m.msgtype = 'text' AND m.decrypt_status = 1 " +
                "WHERE c.corp_id = ? AND (p.id IS NULL OR p.auto_generated = 0) " +
                "GROUP BY c.customer_id " +
                "HAVING COUNT(m.id) >= ? " +
                "ORDER BY COUNT(m.id) DESC " +
                "LIMIT ?";
        // Parameters bind in order: corp id, minimum count (5 when null), row limit. A successful
        // generation sets auto_generated to 1, so that customer drops out of later results.
        return jdbcTemplate.queryForList(sql, corpId, minMsgCount != null ? minMsgCount : 5, limit);
    }

    /**
     * 查询客户所在会话的文本消息（最多100条）
     */
    private List<Map<String, Object>> selectCustomerMessages(String corpId, String customerId) {
        // This pulls every message in any session where the customer has spoken, staff replies
        // included. Only the newest 100 are kept, returned oldest first.
        String sql = "SELECT from_role, content, msgtime, session_id " +
                "FROM archive_messages " +
                "WHERE corp_id = ? AND session_id IN (" +
                "    SELECT DISTINCT session_id FROM archive_messages " +
                "    WHERE corp_id = ? AND from_user = ? AND from_role = 'EXTERNAL'" +
                ") AND msgtype = 'text' AND decrypt_status = 1 AND content IS NOT NULL " +
                "ORDER BY msgtime DESC " +
                "LIMIT 100";
        // corpId is bound twice, once for the outer filter and once for the session subquery.
        List<Map<String, Object>> messages = jdbcTemplate.queryForList(sql, corpId, corpId, customerId);
        Collections.reverse(messages);
        return messages;
    }

    /**
     * 统计客户的会话数
     */
    private int countDistinctSessions(String corpId, String customerId) {
        String sql = "SELECT COUNT(DISTINCT session_id) FROM archive_messages " +
                "WHERE corp_id = ? AND from_user = ? AND from_role = 'EXTERNAL'";
        // A COUNT query returns one row; the null guard only covers a null mapped value.
        Integer count = jdbcTemplate.queryForObject(sql, Integer.class, corpId, customerId);
        return count != null ? count : 0;
    }

    /**
     * 将消息列表格式化为可读对话文本
     */
    private String formatConversation(List<Map<String, Object>> messages) {
        StringBuilder sb = new StringBuilder();
        // The pattern has no year, so messages a year apart render alike.
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("MM-dd HH:mm");
        for (Map<String, Object> msg : messages) {
            String fromRole = (String) msg.get("from_role");
            String content = (String) msg.get("content");
            // msgtime is read as epoch milliseconds through Number, so any numeric column type is
            // accepted.
            Long msgtime = ((Number) msg.get("msgtime")).longValue();
            // Blank messages and those beginning with either fixed prefix are left out of the
            // transcript.
            if (content == null || content.trim().isEmpty()) continue;
            if (content.startsWith("这是一条引用") || content.startsWith("- - - - -")) continue;

            // Any role other than EXTERNAL, null included, is labelled as staff.
            String role = "EXTERNAL".equals(fromRole) ? "【学员】" : "【员工】";
            // Rendered in the Asia/Shanghai zone whatever the server zone is, so a message sent at
            // 16:30 UTC shows as 00:30 the next day.
            String time = LocalDateTime.ofInstant(
                    Instant.ofEpochMilli(msgtime), ZoneId.of("Asia/Shanghai")
            ).format(formatter);
            sb.append(role).append(" ").append(time).append("\n");
            // Each message is capped at 300 characters plus "...", so a 450-character message
            // becomes 303; with at most 100 messages this bounds the prompt size.
            String text = content.length() > 300 ? content.substring(0, 300) + "..." : content;
            sb.append(text).append("\n\n");
        }
        return sb.toString();
    }

    /**
     * 调用 LLM 生成画像
     */
    @SuppressWarnings("unchecked")
    private String callLLM(String conversationText) {
        try {
            String prompt = "【对话历史】\n" + conversationText + "\n\n【请输出画像JSON】";
            Map<String, Object> requestBody = new HashMap<>();
            requestBody.put("system", SYSTEM_PROMPT);
            requestBody.put("prompt", prompt);
            // Caps the completion length sent to the generation service.
            requestBody.put("maxTokens", 2500);

            HttpHeaders headers = new HttpHeaders();
            headers.setContentType(MediaType.APPLICATION_JSON);
            HttpEntity<Map<String, Object>> request = new HttpEntity<>(requestBody, headers);
            ResponseEntity<String> response = restTemplate.postForEntity(
                    generationServiceUrl + "/api/v1/generation/generate", request, String.class);

            // Only exactly 200 is accepted; RestTemplate's default error handler throws on 4xx and
            // 5xx, so those land in the catch, while other 2xx codes fall through to the warning.
            if (response.getStatusCode() == HttpStatus.OK && response.getBody() != null) {
                // Expects an envelope whose data object holds the model text under content; a
                // non-map data value throws ClassCastException, caught below, and a missing
                // content yields null, which the caller treats as failure.
                Map<String, Object> result = JsonUtils.fromJsonMap(response.getBody());
                if (result != null && result.get("data") != null) {
                    Map<String, Object> data = (Map<String, Object>) result.get("data");
                    return (String) data.get("content");
                }
            }
            log.warn("LLM调用失败: status={}, body={}", response.getStatusCode(), response.getBody());
            return null;
        } catch (Exception e) {
            log.error("LLM调用异常: {}", e.getMessage(), e);
            return null;
        }
    }

    /**
     * 解析 LLM 返回结果
     */
    private ProfileParseResult parseProfileResult(String response) {
        ProfileParseResult result = new ProfileParseResult();
        try {
            // Strips a Markdown code fence: "```json\n{...}\n```" loses the seven-character prefix
            // and the trailing fence, then the final trim leaves "{...}". The "```json" check runs
            // first, otherwise the plain "```" strip would leave "json" at the front.
            String json = response.trim();
            if (json.startsWith("```json")) json = json.substring(7);
            if (json.startsWith("```")) json = json.substring(3);
            if (json.endsWith("```")) json = json.substring(0, json.length() - 3);
            json = json.trim();

            // A null map is reported as an error; a malformed string that throws is caught below
            // instead. Missing fields do not fail the parse, they only produce empty FieldValues.
            Map<String, Object> map = JsonUtils.fromJsonMap(json);
            if (map == null) {
                result.setError("JSON解析为空");
                return result;
            }
            result.setStudentType(extractField(map, "studentType"));
            result.setSkillLevel(extractField(map, "skillLevel"));
            result.setIntentLevel(extractField(map, "intentLevel"));
            result.setIntentScore(extractField(map, "intentScore"));
            result.setConcernFocus(extractField(map, "concernFocus"));
            result.setDecisionStage(extractField(map, "decisionStage"));
            result.setInterestedCourses(extractField(map, "interestedCourses"));
            result.setBudgetHint(extractField(map, "budgetHint"));
            result.setPreferredCity(extractField(map, "preferredCity"));
            result.setAge(extractField(map, "age"));
            result.setEducation(extractField(map, "education"));
            result.setCurrentOccupation(extractField(map, "currentOccupation"));
            result.setSummary(getString(map, "summary"));
            result.setKeyQuotes(getStringList(map, "keyQuotes"));
            // Set last, so any exception during extraction leaves the result invalid.
            result.setValid(true);
        } catch (Exception e) {
            result.setError("解析异常: " + e.getMessage());
            log.warn("解析LLM画像结果失败: {}", e.getMessage());
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    private FieldValue extractField(Map<String, Object> map, String key) {
        FieldValue fv = new FieldValue();
        Object val = map.get(key);
        if (val instanceof Map) {
            Map<String, Object> m = (Map<String, Object>) val;
            fv.setValue(m.get("value"));
            Object conf = m.get("confidence");
            fv.setConfidence(conf instanceof Number ? ((Number) conf).doubleValue() : 0.0);
            fv.setEvidence(getString(m, "evidence"));
        }
        return fv;
    }

    /**
     * 转换为画像实体
     */
    private CustomerProfile convertToProfile(String customerId, String corpId, ProfileParseResult parsed) {
        // Only four fields keep their confidence on the entity; evidence strings, summary and
        // keyQuotes are not copied onto it.
        CustomerProfile p = new CustomerProfile();
        p.setCustomerId(customerId);
        p.setCorpId(corpId);
        p.setStudentType(getFieldValue(parsed.getStudentType()));
        p.setStudentTypeConfidence(getFieldConfidence(parsed.getStudentType()));
        p.setSkillLevel(getFieldValue(parsed.getSkillLevel()));
        p.setSkillLevelConfidence(getFieldConfidence(parsed.getSkillLevel()));
        p.setIntentLevel(getFieldValue(parsed.getIntentLevel()));
        // Parses the value's text, so 85 or "85" become 85.0; a missing or non-numeric value
        // becomes 0.0 rather than null.
        p.setIntentScore(getFieldDouble(parsed.getIntentScore()));
        p.setConcernFocus(getFieldValue(parsed.getConcernFocus()));
        p.setConcernFocusConfidence(getFieldConfidence(parsed.getConcernFocus()));
        p.setDecisionStage(getFieldValue(parsed.getDecisionStage()));
        p.setDecisionStageConfidence(getFieldConfidence(parsed.getDecisionStage()));
        // Stored as a JSON array string, or null when the model gave no list or an empty one.
        p.setInterestedCourses(toJson(getFieldList(parsed.getInterestedCourses())));
        p.setBudgetHint(getFieldValue(parsed.getBudgetHint()));
        p.setPreferredCity(getFieldValue(parsed.getPreferredCity()));
        // Any value whose text is not a plain integer yields null.
        p.setAge(getFieldInt(parsed.getAge()));
        p.setEducation(getFieldValue(parsed.getEducation()));
        p.setCurrentOccupation(getFieldValue(parsed.getCurrentOccupation()));
        // Marks the row as generated so findCustomersWithoutProfile no longer returns this
        // customer.
        p.setAutoGenerated(1);
        p.setLastGeneratedAt(LocalDateTime.now());
        p.setGeneratedBy("AI_BATCH");
        p.setUpdatedAt(LocalDateTime.now());
        return p;
    }

    /**
     * Duration is computed at insert time from the caller's start; any failure is only logged, so
     * logging never changes the generation outcome, and of the response only its length is stored.
     */
    private void saveLog(String customerId, String corpId, String type, int msgCount, int sessionCount,
                         long startTime, boolean success, String error, String response) {
        try {
            ProfileGenerationLog generationLog = new ProfileGenerationLog();
            generationLog.setCustomerId(customerId);
            generationLog.setCorpId(corpId);
            generationLog.setGenerationType(type);
            generationLog.setSourceMsgCount(msgCount);
            generationLog.setSourceSessionCount(sessionCount);
            generationLog.setAnalyzedAt(LocalDateTime.now());
            generationLog.setDurationMs((int) (System.currentTimeMillis() - startTime));
            generationLog.setSuccess(success ? 1 : 0);
            generationLog.setErrorMsg(error);
            if (response != null) {
                generationLog.setLlmResponseLength(response.length());
            }
            logMapper.insert(generationLog);
        } catch (Exception e) {
            log.warn("保存画像生成日志失败: {}", e.getMessage());
        }
    }

    // ========== 工具方法 ==========

    private String getString(Map<String, Object> map, String key) {
        Object val = map.get(key);
        return val != null ? val.toString() : null;
    }

    private List<String> getStringList(Map<String, Object> map, String key) {
        Object val = map.get(key);
        if (val instanceof List) {
            return ((List<?>) val).stream()
                    .map(Object::toString)
                    .collect(Collectors.toList());
        }
        return Collections.emptyList();
    }

    private String getFieldValue(FieldValue fv) {
        // "未知" and empty strings are stored as null, while the confidence is kept:
        // {"value":"未知","confidence":0.1} becomes a null value with confidence 0.1.
        if (fv == null || fv.getValue() == null) return null;
        String v = fv.getValue().toString();
        return "未知".equals(v) || v.isEmpty() ? null : v;
    }

    private Double getFieldConfidence(FieldValue fv) {
        // FieldValues from extractField are never null, so this returns their own confidence,
        // which defaults to 0.0.
        return fv != null ? fv.getConfidence() : 0.0;
    }

    private Double getFieldDouble(FieldValue fv) {
        if (fv == null || fv.getValue() == null) return 0.0;
        try {
            return Double.parseDouble(fv.getValue().toString());
        } catch (Exception e) {
            return 0.0;
        }
    }

    /**
     * Mirrors getFieldDouble but returns null instead of 0 on missing or unparseable input.
     */
    private Integer getFieldInt(FieldValue fv) {
        if (fv == null || fv.getValue() == null) return null;
        try {
            return Integer.parseInt(fv.getValue().toString());
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Elements are turned into strings, so a list of numbers becomes their text forms; a non-list
     * value gives an empty list.
     */
    private List<String> getFieldList(FieldValue fv) {
        if (fv == null || fv.getValue() == null) return Collections.emptyList();
        Object v = fv.getValue();
        if (v instanceof List) {
            return ((List<?>) v).stream().map(Object::toString).collect(Collectors.toList());
        }
        return Collections.emptyList();
    }

    /**
     * Empty or unserializable lists become null, so the column stays null instead of holding "[]".
     */
    private String toJson(List<String> list) {
        if (list == null || list.isEmpty()) return null;
        try {
            return JsonUtils.toJson(list);
        } catch (Exception e) {
            return null;
        }
    }

    // ========== 内部类 ==========

    @lombok.Data
    public static class GenerationResult {
        /**
         * On failure paths only success, ids and errorMsg are set; profile stays null and
         * durationMs stays 0.
         */
        private boolean success;
        private String customerId;
        private String corpId;
        private CustomerProfile profile;
        private String errorMsg;
        private int durationMs;
    }

    @lombok.Data
    public static class ProfileParseResult {
        /**
         * Defaults to false, so a result is invalid unless parsing reaches its end.
         */
        private boolean valid;
        private String error;
        private FieldValue studentType;
        private FieldValue skillLevel;
        private FieldValue intentLevel;
        private FieldValue intentScore;
        private FieldValue concernFocus;
        private FieldValue decisionStage;
        private FieldValue interestedCourses;
        private FieldValue budgetHint;
        private FieldValue preferredCity;
        private FieldValue age;
        private FieldValue education;
        private FieldValue currentOccupation;
        private String summary;
        private List<String> keyQuotes;
    }

    @lombok.Data
    public static class FieldValue {
        /**
         * Holds the raw parsed JSON value, which may be a string, number, list or null, and is
         * interpreted by the typed getField helpers.
         */
        private Object value;
        private double confidence;
        private String evidence;
    }
}
