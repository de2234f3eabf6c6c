/*
 * Catches two kinds of validation exception thrown from REST controllers and answers each with an
 * ordinary Result.fail body (code 500) rather than an error status, so clients read the reason
 * from the message field. Each handler reports exactly one message, even when several constraints
 * failed.
 */
package com.valbetix.common.handler;

import com.valbetix.common.result.Result;

import javax.validation.ConstraintViolation;
import javax.validation.ConstraintViolationException;

import org.springframework.validation.FieldError;
import org.springframework.web.bind.MethodArgumentNotValidException;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RestControllerAdvice;

/**
 * Turns validation failures into Result.fail carrying the constraint's message.
 */
@RestControllerAdvice
public class GlobalExceptionHandler {

    @ExceptionHandler(ConstraintViolationException.class)
    public Result<Void> handleConstraintViolation(ConstraintViolationException e) {
        // With several violations, the first one the set yields is reported, so which one wins
        // depends on set iteration order; an empty set falls back to the exception's own text.
        return Result.fail(e.getConstraintViolations().stream()
                .map(ConstraintViolation::getMessage).findFirst().orElse(e.getMessage()));
    }

    @ExceptionHandler(MethodArgumentNotValidException.class)
    public Result<Void> handleMethodArgumentNotValid(MethodArgumentNotValidException e) {
        // getFieldError gives the first field-level error, or null when only object-level errors
        // exist; in that case the exception text is used instead.
        FieldError error = e.getBindingResult().getFieldError();
        return Result.fail(error != null ? error.getDefaultMessage() : e.getMessage());
    }
}
