/*
 * Declares a public class that has no fields or methods.
 */
package com.talberel.base.swaggerext.utils;

public class JsonUtils {
}
