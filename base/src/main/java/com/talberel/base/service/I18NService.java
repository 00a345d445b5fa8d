/*
 * Declares message lookup with or without an explicit locale and parameters, plus Excel export of
 * messages by language and rebuilding of resources.
 */
package com.talberel.base.service;

import java.util.Locale;

import org.springframework.http.ResponseEntity;

public interface I18NService {

    String getMessage(String key, Locale locale);

    String getMessage(String key, Object[] param, Locale locale);

    String getMessage(String key);

    String getMessage(String key, Object[] param);

    ResponseEntity<byte[]> buildExcel(String[] languageCode);

    void buildResource();

}
