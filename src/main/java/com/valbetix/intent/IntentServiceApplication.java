/*
 * Boots the Spring application, scanning both the intent and the shared common packages for
 * components, with asynchronous method execution switched on through @EnableAsync.
 */
package com.valbetix.intent;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.scheduling.annotation.EnableAsync;

/**
 * 意图识别服务启动类
 */
@EnableAsync
@SpringBootApplication(scanBasePackages = {
        "com.valbetix.intent",
        "com.valbetix.common"
})
public class IntentServiceApplication {

    public static void main(String[] args) {
        SpringApplication.run(IntentServiceApplication.class, args);
    }
}
