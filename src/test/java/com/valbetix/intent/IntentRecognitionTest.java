/*
 * Drives intent recognition through the HTTP endpoint, the analyze queue and the generation
 * service client, then checks the intent_recognitions table, the profile endpoint and recommend
 * events on the conversation exchange. Each test instance uses a random customer id under one
 * shared corp, so record and profile queries only see that test's data. Some tests rewire
 * LLMIntentClient's HTTP client or service URL to simulate failing, unparseable or stalled
 * replies, and restore them in finally blocks because the Spring context is shared across tests.
 */
package com.valbetix.intent;

import com.jayway.jsonpath.JsonPath;
import com.valbetix.intent.service.LLMIntentClient;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.amqp.core.AmqpAdmin;
import org.springframework.amqp.core.BindingBuilder;
import org.springframework.amqp.core.Message;
import org.springframework.amqp.core.Queue;
import org.springframework.amqp.core.TopicExchange;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.http.client.ClientHttpRequestFactory;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.test.web.client.MockRestServiceServer;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.web.client.RestTemplate;

import static org.hamcrest.Matchers.endsWith;
import static org.hamcrest.Matchers.hasSize;
import static org.hamcrest.Matchers.nullValue;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.requestTo;
import static org.springframework.test.web.client.response.MockRestResponseCreators.withServerError;
import static org.springframework.test.web.client.response.MockRestResponseCreators.withSuccess;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

/**
 * Intent recognition through the running context, MariaDB, Redis, RabbitMQ and the generation-service stand-in.
 */
@SpringBootTest
@AutoConfigureMockMvc
class IntentRecognitionTest {

    /**
     * The corp is shared by all tests; isolation comes from the per-instance customer id.
     */
    private static final String CORP_ID = "corp-test";

    @Autowired
    private MockMvc mvc;

    @Autowired
    private JdbcTemplate jdbc;

    @Autowired
    private RabbitTemplate rabbitTemplate;

    @Autowired
    private AmqpAdmin amqpAdmin;

    @Autowired
    private LLMIntentClient llmIntentClient;

    private final String customerId = "test-" + UUID.randomUUID();

    private ResultActions recognize(String message) throws Exception {
        // Staff id is fixed, and the context summary carries a session label.
        return mvc.perform(post("/api/v1/intent/recognize").param("message", message)
                .param("customerId", customerId).param("corpId", CORP_ID)
                .param("staffId", "staff-1").param("contextSummary", "session-1"));
    }

    private ResultActions profile() throws Exception {
        return mvc.perform(get("/api/v1/intent/profile/" + customerId).param("corpId", CORP_ID));
    }

    private List<Map<String, Object>> records() {
        // Reads only the intent code and recognition method of this customer's records.
        return jdbc.queryForList("SELECT primary_intent_code, recognition_method FROM intent_recognitions "
                + "WHERE customer_id = ?", customerId);
    }

    @Test
    void listsSeededCategories() throws Exception {
        // Expects eight seeded categories, and picks one by code with a filter expression to check
        // its name.
        mvc.perform(get("/api/v1/intent/categories"))
                .andExpect(jsonPath("$.data", hasSize(8)))
                .andExpect(jsonPath("$.data[?(@.code == 'INT-COURSE-01')].name").value("课程内容咨询"));
    }

    @Test
    void ruleHitSavesRuleRecordBuildsProfileAndServesRepeatFromCache() throws Exception {
        // The same message is sent twice, but the single-row assertion below requires that only
        // one record is saved.
        recognize("学费多少钱，价格怎么样").andExpect(jsonPath("$.data.primaryIntent.code").value("INT-PRICE-01"));
        recognize("学费多少钱，价格怎么样").andExpect(jsonPath("$.data.primaryIntent.code").value("INT-PRICE-01"));

        assertEquals(List.of(Map.of("primary_intent_code", "INT-PRICE-01", "recognition_method", "RULE")), records());
        // After one rule hit the profile score is 10, the level is "低" and the focus is
        // price-sensitive.
        profile().andExpect(jsonPath("$.data.intentScore").value(10.0))
                .andExpect(jsonPath("$.data.intentLevel").value("低"))
                .andExpect(jsonPath("$.data.concernFocus").value("价格敏感型"));
    }

    @Test
    void llmPathSavesHybridRecordUpdatesProfileAndPublishesRecommendEvent() throws Exception {
        // declareQueue() with no arguments creates a server-named, exclusive, auto-delete queue;
        // binding it with routing key intent.recommend captures the recommend event.
        Queue probe = amqpAdmin.declareQueue();
        amqpAdmin.declareBinding(BindingBuilder.bind(probe)
                .to(new TopicExchange("conversation.exchange")).with("intent.recommend"));

        String body = recognize("就业前景怎么样").andExpect(jsonPath("$.data.primaryIntent.code").value("INT-JOB-01"))
                .andReturn().getResponse().getContentAsString();
        // The profile score is expected to be the LLM confidence times ten; for example, 0.85
        // gives 8.5.
        double confidence = JsonPath.read(body, "$.data.primaryIntent.confidence");

        // The LLM path is recorded with method HYBRID rather than RULE.
        assertEquals(List.of(Map.of("primary_intent_code", "INT-JOB-01", "recognition_method", "HYBRID")), records());
        profile().andExpect(jsonPath("$.data.intentScore").value(confidence * 10))
                .andExpect(jsonPath("$.data.concernFocus").value("就业导向型"));
        // Waits up to five seconds, and the event body must name this customer.
        Message event = rabbitTemplate.receive(probe.getName(), 5000);
        assertNotNull(event);
        assertTrue(new String(event.getBody()).contains(customerId));
    }

    @Test
    void failedOrUnparseableLlmReplyIsReportedAsFailure() throws Exception {
        // The mock server replaces the request factory; the original is kept so the finally block
        // can restore it.
        RestTemplate restTemplate = (RestTemplate) ReflectionTestUtils.getField(llmIntentClient, "restTemplate");
        ClientHttpRequestFactory original = restTemplate.getRequestFactory();
        MockRestServiceServer server = MockRestServiceServer.bindTo(restTemplate).build();
        // The two expectations are answered in order: a server error for the first call and an
        // unparseable reply for the second, and both must produce the same failure message.
        server.expect(requestTo(endsWith("/api/v1/generation/generate"))).andRespond(withServerError());
        server.expect(requestTo(endsWith("/api/v1/generation/generate")))
                .andRespond(withSuccess("{\"data\":{\"content\":\"无法判断\"}}", MediaType.APPLICATION_JSON));
        try {
            recognize("随便问问").andExpect(jsonPath("$.message").value("LLM意图识别失败"));
            recognize("随便问问").andExpect(jsonPath("$.message").value("LLM意图识别失败"));
        } finally {
            restTemplate.setRequestFactory(original);
        }
        server.verify();
        // Neither failure may leave a record or a profile behind.
        assertTrue(records().isEmpty());
        profile().andExpect(jsonPath("$.data").value(nullValue()));
    }

    @Test
    void stalledGenerationServiceTimesOut() throws Exception {
        // The real URL is saved so the finally block can put it back for other tests.
        Object url = ReflectionTestUtils.getField(llmIntentClient, "generationServiceUrl");
        // Accepts connections but never answers.
        try (ServerSocket stalled = new ServerSocket(0)) {
            // Port 0 picks a free port; the socket accepts connections but never replies, so only
            // the client's read timeout can end the call, and assertTimeoutPreemptively fails the
            // test if that takes over 60 seconds.
            ReflectionTestUtils.setField(llmIntentClient, "generationServiceUrl", "http://localhost:" + stalled.getLocalPort());
            assertTimeoutPreemptively(Duration.ofSeconds(60),
                    () -> recognize("随便问问").andExpect(jsonPath("$.message").value("LLM意图识别失败")));
        } finally {
            ReflectionTestUtils.setField(llmIntentClient, "generationServiceUrl", url);
        }
    }

    @Test
    void analyzeQueueMessageUpdatesExistingProfile() throws Exception {
        // Seeds an existing profile at score 65 and level "中".
        jdbc.update("INSERT INTO customer_profiles (customer_id, corp_id, intent_score, intent_level) "
                + "VALUES (?, ?, 65, '中')", customerId, CORP_ID);

        // Sending to the queue name goes through the default exchange, whose routing key is the
        // queue name.
        rabbitTemplate.convertAndSend("conversation.intent_analyze.queue", "{\"customerId\":\"" + customerId
                + "\",\"corpId\":\"" + CORP_ID + "\",\"staffId\":\"staff-1\",\"message\":\"有没有优惠折扣活动\"}");
        // Polls up to about ten seconds for the listener to save a record.
        for (int i = 0; i < 50 && records().isEmpty(); i++) {
            Thread.sleep(200);
        }

        assertEquals(List.of(Map.of("primary_intent_code", "INT-PRICE-03", "recognition_method", "RULE")), records());
        // The discount rule hit raises 65 by 10 to 75, which moves the level to "高" and the stage
        // to purchase decision.
        profile().andExpect(jsonPath("$.data.intentScore").value(75.0))
                .andExpect(jsonPath("$.data.intentLevel").value("高"))
                .andExpect(jsonPath("$.data.decisionStage").value("购买决策"));
    }

    @Test
    void blankFieldAnswersItsMessage() throws Exception {
        // A blank message fails validation, and the field's constraint message is returned.
        recognize(" ").andExpect(jsonPath("$.message").value("message不能为空"));
    }
}
