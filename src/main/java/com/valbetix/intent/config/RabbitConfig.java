package com.valbetix.intent.config;

import org.springframework.amqp.core.Queue;
import org.springframework.amqp.core.TopicExchange;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * The queue that IntentRecognitionService listens on and the exchange it publishes recommend events to.
 */
@Configuration
public class RabbitConfig {

    @Bean
    public Queue intentAnalyzeQueue() {
        return new Queue("conversation.intent_analyze.queue");
    }

    @Bean
    public TopicExchange conversationExchange() {
        return new TopicExchange("conversation.exchange");
    }
}
