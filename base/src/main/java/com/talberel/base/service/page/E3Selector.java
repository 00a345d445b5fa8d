/*
 * Holds an ordered list of sort fields, built either one at a time or through the static bulid
 * factory.
 */
package com.talberel.base.service.page;

import cn.hutool.core.util.StrUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * @Description: e3 查询类
 */
@Data
public class E3Selector implements Serializable {

    private List<E3OrderByField> orderByFields = new ArrayList<>();

    public void addOrderByField(E3OrderByField orderByField){
        orderByFields.add(orderByField);
    }

    public boolean removeOrderByField(E3OrderByField orderByField){
       return orderByFields.remove(orderByField);
    }

    public static E3Selector bulid(String fieldName, String order) {
        E3Selector e3Selector = new E3Selector();
        if (StrUtil.isNotEmpty(fieldName)) {
            // bulid("name", null) yields one field ordered DESC, while an empty fieldName yields a
            // selector with no fields and ignores order.
            order = StrUtil.isEmpty(order) ? "DESC" : order;
            E3OrderByField e3OrderByField = new E3OrderByField(fieldName, order);
            e3Selector.addOrderByField(e3OrderByField);
        }
        return e3Selector;
    }

}
