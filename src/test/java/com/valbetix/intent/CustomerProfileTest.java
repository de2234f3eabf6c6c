/*
 * Tests the customer profile REST endpoints end to end through MockMvc. Responses are checked with
 * JSON paths and tables are read directly through JdbcTemplate. Each test instance draws a random
 * corp id, and every insert, request and query is scoped to it, so tests don't see each other's
 * rows without any cleanup. Helpers save, read and generate profiles and seed customers with chat
 * messages straight into the tables that generation reads. One test rebinds the generation
 * service's HTTP client to a mock server and restores the real request factory afterwards.
 */
package com.valbetix.intent;

import com.valbetix.intent.service.ProfileGenerationService;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.http.client.ClientHttpRequestFactory;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.util.AopTestUtils;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.test.web.client.ExpectedCount;
import org.springframework.test.web.client.MockRestServiceServer;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.web.client.RestTemplate;

import static org.hamcrest.Matchers.contains;
import static org.hamcrest.Matchers.endsWith;
import static org.hamcrest.Matchers.hasSize;
import static org.hamcrest.Matchers.nullValue;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.requestTo;
import static org.springframework.test.web.client.response.MockRestResponseCreators.withSuccess;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

/**
 * Customer profile CRUD and generation through the running context, MariaDB and the generation-service stand-in.
 */
@SpringBootTest
@AutoConfigureMockMvc
class CustomerProfileTest {

    /**
     * Base path shared by every endpoint under test; the other URLs append a customer id or a
     * sub-path.
     */
    private static final String PROFILES = "/api/v1/intent/profiles";

    @Autowired
    private MockMvc mvc;

    @Autowired
    private JdbcTemplate jdbc;

    @Autowired
    private ProfileGenerationService profileGenerationService;

    /**
     * JUnit creates a new instance for each test method, so each test gets its own corp.
     */
    private final String corpId = "corp-" + UUID.randomUUID();

    private ResultActions save(String customerId, String occupation) throws Exception {
        // The body sets only customer id, corp id and occupation; all other profile fields are
        // left out of the request.
        return mvc.perform(post(PROFILES).contentType(MediaType.APPLICATION_JSON).content(
                "{\"customerId\":\"" + customerId + "\",\"corpId\":\"" + corpId
                        + "\",\"currentOccupation\":\"" + occupation + "\"}"));
    }

    private ResultActions getProfile(String customerId) throws Exception {
        return mvc.perform(get(PROFILES + "/" + customerId).param("corpId", corpId));
    }

    private ResultActions generate(String customerId) throws Exception {
        return mvc.perform(post(PROFILES + "/generate/" + customerId).param("corpId", corpId));
    }

    /** A customer with a student message for each given text, all in one session. */
    private void insertChat(String customerId, String... texts) {
        // One customer row per call, so calling this twice with the same id inserts a second row.
        jdbc.update("INSERT INTO customers (customer_id, corp_id) VALUES (?, ?)", customerId, corpId);
        for (int i = 0; i < texts.length; i++) {
            // Each message is from the customer as an EXTERNAL text with decrypt_status 1, all in
            // one session, spaced one minute apart from a fixed base, so later texts are newer;
            // for example, the third text gets 1765000000000 + 2 × 60000.
            jdbc.update("INSERT INTO archive_messages (corp_id, session_id, from_user, from_role, msgtype, content, "
                    + "msgtime, decrypt_status) VALUES (?, ?, ?, 'EXTERNAL', 'text', ?, ?, 1)",
                    corpId, "session-" + customerId, customerId, texts[i], 1765000000000L + i * 60000L);
        }
    }

    @Test
    void secondSaveUpdatesTheSameRow() throws Exception {
        // Saving the same customer twice must update the stored profile: the later occupation is
        // read back and the corp has exactly one row.
        save("c1", "设计师");
        save("c1", "原画师");

        getProfile("c1").andExpect(jsonPath("$.data.currentOccupation").value("原画师"));
        assertEquals(1, jdbc.queryForObject("SELECT COUNT(*) FROM customer_profiles WHERE corp_id = ?",
                Integer.class, corpId));
    }

    @Test
    void listFiltersByKeywordOnCustomerIdOrOccupation() throws Exception {
        save("c1", "原画师");
        save("c2", "学生");

        // contains() requires exactly this list, so keyword "原画" must match c1 by occupation only,
        // and "c2" must match by customer id.
        mvc.perform(get(PROFILES).param("corpId", corpId).param("keyword", "原画"))
                .andExpect(jsonPath("$.data[*].customerId", contains("c1")));
        mvc.perform(get(PROFILES).param("corpId", corpId).param("keyword", "c2"))
                .andExpect(jsonPath("$.data[*].customerId", contains("c2")));
    }

    @Test
    void deleteRemovesProfile() throws Exception {
        save("c1", "学生");

        // Delete answers code 200, and a later read returns null data rather than an error.
        mvc.perform(delete(PROFILES + "/c1").param("corpId", corpId)).andExpect(jsonPath("$.code").value(200));
        getProfile("c1").andExpect(jsonPath("$.data").value(nullValue()));
    }

    @Test
    void withoutProfileListsCustomersWithEnoughMessages() throws Exception {
        // c1 gets two messages and c2 one, so with minMsgCount 2 only c1 qualifies; this endpoint
        // returns snake_case column names, unlike the profile endpoints.
        insertChat("c1", "你好", "想了解课程");
        insertChat("c2", "你好");

        mvc.perform(get(PROFILES + "/without-profile").param("corpId", corpId).param("minMsgCount", "2"))
                .andExpect(jsonPath("$.data[*].customer_id", contains("c1")))
                .andExpect(jsonPath("$.data[0].msg_count").value(2));
    }

    @Test
    void generateSavesAutoProfileAndLog() throws Exception {
        insertChat("c1", "我是在校大学生，零基础", "本科快毕业了，想初步了解课程");

        // Generation must parse the two messages into a student type and an education, and must
        // mark the profile as batch-generated and automatic.
        generate("c1").andExpect(jsonPath("$.data.success").value(true));

        getProfile("c1").andExpect(jsonPath("$.data.studentType").value("在校大学生"))
                .andExpect(jsonPath("$.data.education").value("本科"))
                .andExpect(jsonPath("$.data.generatedBy").value("AI_BATCH"))
                .andExpect(jsonPath("$.data.autoGenerated").value(1));
        // One log row records the two source messages and success 1.
        assertEquals(List.of(Map.of("source_msg_count", 2, "success", 1)), jdbc.queryForList(
                "SELECT source_msg_count, success FROM profile_generation_logs WHERE corp_id = ?", corpId));
        // Once c1 has a profile it drops out of the without-profile list, even at minMsgCount 1.
        mvc.perform(get(PROFILES + "/without-profile").param("corpId", corpId).param("minMsgCount", "1"))
                .andExpect(jsonPath("$.data", hasSize(0)));
    }

    @Test
    void generateReadsTheNewestHundredMessages() throws Exception {
        // 101 messages with the newest last: reading the oldest hundred would miss "我已报名", so the
        // decision stage shows that the newest hundred are read.
        String[] texts = new String[101];
        Arrays.fill(texts, "你好");
        texts[100] = "我已报名";
        insertChat("c1", texts);

        generate("c1").andExpect(jsonPath("$.data.profile.decisionStage").value("已报名"));
    }

    @Test
    void generateWithoutMessagesFails() throws Exception {
        // A customer without any messages yields this failure message in the response body.
        generate("nobody").andExpect(jsonPath("$.message").value("该客户没有对话记录"));
    }

    @Test
    void batchAnswersAtOnceAndGeneratesInBackground() throws Exception {
        // Only c0 has messages, so exactly one profile is expected among the ten ids.
        insertChat("c0", "我想报名");
        // Ten customers: run in the request thread, the batch would pause a second after the tenth.
        String ids = IntStream.range(0, 10).mapToObj(i -> "\"c" + i + "\"").collect(Collectors.joining(","));

        long start = System.currentTimeMillis();
        mvc.perform(post(PROFILES + "/generate/batch").contentType(MediaType.APPLICATION_JSON)
                        .content("{\"corpId\":\"" + corpId + "\",\"customerIds\":[" + ids + "]}"))
                .andExpect(jsonPath("$.code").value(200));
        // The request must return within a second, which means generation has to run outside the
        // request thread.
        assertTrue(System.currentTimeMillis() - start < 1000);

        // Polls up to 50 times at 200 ms, about ten seconds, for the background work to write the
        // profile.
        for (int i = 0; i < 50 && profileCount() == 0; i++) {
            Thread.sleep(200);
        }
        assertEquals(1, profileCount());
    }

    private int profileCount() {
        // Counts only automatically generated profiles of this test's corp.
        return jdbc.queryForObject("SELECT COUNT(*) FROM customer_profiles WHERE corp_id = ? AND auto_generated = 1",
                Integer.class, corpId);
    }

    @Test
    void invalidRequestsAnswerTheirMessage() throws Exception {
        // An empty id list and a blank corpId both fail validation, and each constraint's message
        // comes back as the response message.
        mvc.perform(post(PROFILES + "/generate/batch").contentType(MediaType.APPLICATION_JSON)
                        .content("{\"corpId\":\"" + corpId + "\",\"customerIds\":[]}"))
                .andExpect(jsonPath("$.message").value("customerIds不能为空"));
        mvc.perform(get(PROFILES).param("corpId", " "))
                .andExpect(jsonPath("$.message").value("corpId不能为空"));
    }

    @Test
    void generationParsesFencedReplyAndLogsUnparseableOne() throws Exception {
        insertChat("c1", "你好");
        insertChat("c2", "你好");
        // The bean may be a proxy, so the target is unwrapped to reach its private restTemplate
        // field.
        ProfileGenerationService target = AopTestUtils.getTargetObject(profileGenerationService);
        RestTemplate restTemplate = (RestTemplate) ReflectionTestUtils.getField(target, "restTemplate");
        // Binding a mock server replaces the request factory, so the original is kept and restored
        // in the finally block for other tests sharing the context.
        ClientHttpRequestFactory original = restTemplate.getRequestFactory();
        MockRestServiceServer server = MockRestServiceServer.bindTo(restTemplate).build();
        // After the outer JSON is parsed, the content is a json-fenced block whose studentType has
        // confidence 0 and whose skillLevel has confidence 0.9.
        String fenced = "```json\\n{\\\"studentType\\\":{\\\"value\\\":\\\"未知\\\",\\\"confidence\\\":0},"
                + "\\\"skillLevel\\\":{\\\"value\\\":\\\"零基础\\\",\\\"confidence\\\":0.9}}\\n```";
        // The two expectations are answered in order: the fenced reply for c1, then plain non-JSON
        // text for c2.
        server.expect(ExpectedCount.once(), requestTo(endsWith("/api/v1/generation/generate")))
                .andRespond(withSuccess("{\"data\":{\"content\":\"" + fenced + "\"}}", MediaType.APPLICATION_JSON));
        server.expect(ExpectedCount.once(), requestTo(endsWith("/api/v1/generation/generate")))
                .andRespond(withSuccess("{\"data\":{\"content\":\"不是JSON\"}}", MediaType.APPLICATION_JSON));
        try {
            // The fenced reply must be unwrapped and parsed: skillLevel is kept, while the
            // zero-confidence studentType must come back null.
            generate("c1").andExpect(jsonPath("$.data.profile.skillLevel").value("零基础"))
                    .andExpect(jsonPath("$.data.profile.studentType").value(nullValue()));
            // The non-JSON reply makes generation for c2 fail with code 500.
            generate("c2").andExpect(jsonPath("$.code").value(500));
        } finally {
            restTemplate.setRequestFactory(original);
        }
        // Fails unless both expected calls were made.
        server.verify();
        // The failed run is still logged, with success 0.
        assertEquals(List.of(0), jdbc.queryForList("SELECT success FROM profile_generation_logs "
                + "WHERE corp_id = ? AND customer_id = 'c2'", Integer.class, corpId));
    }
}
