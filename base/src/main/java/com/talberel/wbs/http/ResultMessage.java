/*
 * Pairs a numeric result code with a message; createSuccessResult builds code 200 with the message
 * success.
 */
package com.talberel.wbs.http;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * 接口返回结果
 */
@Data
@AllArgsConstructor
public class ResultMessage {

    private int code;

    private String message;

    public static ResultMessage createSuccessResult() {
        return new ResultMessage(200, "success");
    }
}
