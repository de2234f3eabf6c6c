CREATE TABLE IF NOT EXISTS intent_categories (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    code VARCHAR(64) NOT NULL UNIQUE,
    name VARCHAR(128) NOT NULL,
    domain VARCHAR(64),
    trigger_keywords TEXT,
    priority VARCHAR(8),
    status TINYINT NOT NULL DEFAULT 1
) DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS intent_recognitions (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    session_id VARCHAR(1024),
    turn_id VARCHAR(64),
    msg_id VARCHAR(64),
    customer_id VARCHAR(128),
    staff_id VARCHAR(128),
    message_content VARCHAR(255),
    primary_intent_code VARCHAR(64),
    primary_intent_confidence DOUBLE,
    secondary_intents TEXT,
    sentiment VARCHAR(16),
    sentiment_confidence DOUBLE,
    recognition_method VARCHAR(16),
    llm_model VARCHAR(64),
    prompt_tokens INT,
    completion_tokens INT,
    elapsed_ms INT,
    created_at DATETIME DEFAULT CURRENT_TIMESTAMP,
    KEY idx_customer (customer_id)
) DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS customer_profiles (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    customer_id VARCHAR(128) NOT NULL,
    corp_id VARCHAR(128) NOT NULL,
    student_type VARCHAR(32),
    student_type_confidence DOUBLE,
    skill_level VARCHAR(32),
    skill_level_confidence DOUBLE,
    intent_level VARCHAR(16),
    intent_score DOUBLE,
    concern_focus VARCHAR(32),
    concern_focus_confidence DOUBLE,
    decision_stage VARCHAR(32),
    decision_stage_confidence DOUBLE,
    interested_courses TEXT,
    budget_hint VARCHAR(255),
    preferred_city VARCHAR(64),
    age INT,
    education VARCHAR(32),
    current_occupation VARCHAR(128),
    slot_data TEXT,
    conversation_count INT,
    last_conversation_time DATETIME,
    auto_generated TINYINT NOT NULL DEFAULT 0,
    last_generated_at DATETIME,
    generated_by VARCHAR(32),
    created_at DATETIME DEFAULT CURRENT_TIMESTAMP,
    updated_at DATETIME DEFAULT CURRENT_TIMESTAMP,
    UNIQUE KEY uk_customer_corp (customer_id, corp_id)
) DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS profile_generation_logs (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    customer_id VARCHAR(128),
    corp_id VARCHAR(128),
    generation_type VARCHAR(32),
    source_msg_count INT,
    source_session_count INT,
    analyzed_at DATETIME,
    llm_model VARCHAR(64),
    llm_prompt_length INT,
    llm_response_length INT,
    duration_ms INT,
    success TINYINT,
    error_msg TEXT,
    changes_snapshot TEXT,
    created_at DATETIME DEFAULT CURRENT_TIMESTAMP
) DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS customers (
    customer_id VARCHAR(128) NOT NULL,
    corp_id VARCHAR(128) NOT NULL,
    PRIMARY KEY (corp_id, customer_id)
) DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS archive_messages (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    corp_id VARCHAR(128) NOT NULL,
    session_id VARCHAR(128),
    from_user VARCHAR(128),
    from_role VARCHAR(16),
    msgtype VARCHAR(16),
    content TEXT,
    msgtime BIGINT,
    decrypt_status TINYINT,
    KEY idx_corp_session (corp_id, session_id),
    KEY idx_corp_user (corp_id, from_user)
) DEFAULT CHARSET = utf8mb4;
