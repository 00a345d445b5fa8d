/*
 * Holds one spreadsheet row of translations: a message key and its text in five language columns.
 */
package com.talberel.base.bo;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class I18NExcel {

    private String key;

    private String zhValue;

    private String enValue;

    private String ptValue;

    private String frValue;

    private String plValue;
}
