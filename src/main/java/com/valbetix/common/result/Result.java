/*
 * Response envelope that controllers return: success sets code 200, message "success" and optional
 * data, while fail sets code 500 and the given message and leaves data null. Lombok's @Data
 * generates the accessors that JSON serialization reads.
 */
package com.valbetix.common.result;

import lombok.Data;

/**
 * 统一响应结果
 */
@Data
public class Result<T> {

    private int code;

    private String message;

    private T data;

    public static <T> Result<T> success() {
        return success(null);
    }

    public static <T> Result<T> success(T data) {
        Result<T> result = new Result<>();
        result.setCode(200);
        result.setMessage("success");
        result.setData(data);
        return result;
    }

    public static <T> Result<T> fail(String message) {
        Result<T> result = new Result<>();
        result.setCode(500);
        result.setMessage(message);
        return result;
    }
}
