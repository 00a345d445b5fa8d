/*
 * Holds one translation entry: a message key and its text in one language.
 */
package com.talberel.base.bo;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class I18N {

    private String key;

    private String value;
}
