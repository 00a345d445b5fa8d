/*
 * Holds one configuration code value; the tests store it in Redis as JSON.
 */
package com.talberel.config.entity;

import lombok.Data;

@Data
public class BaseCode {

    private String codeValue;
}
