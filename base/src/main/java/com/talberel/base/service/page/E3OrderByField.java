/*
 * Serializable pair of a field name and a sort direction, both held as free text.
 */
package com.talberel.base.service.page;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * @Description: 排序字段
 */
@Data
@AllArgsConstructor
public class E3OrderByField implements Serializable {

    private String fieldName;

    private String order;
}
