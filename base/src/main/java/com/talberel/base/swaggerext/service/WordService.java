/*
 * Declares one lookup that returns a map of named values for an id.
 */
package com.talberel.base.swaggerext.service;

import java.util.Map;

/**
 * @description: word转换接口
 */
public interface WordService {

    Map<String,Object> tableList(String id);

}
