/*
 * Base for paged query services that map entity property names to database columns and turn sort
 * requests into PageHelper calls. When the Spring context refreshes, it reads the subclass's
 * generic type, looks up that type's MyBatis BaseResultMap and caches property-to-column pairs in
 * columnMap. The pageHelper methods then start a PageHelper page and translate each E3OrderByField
 * through that map into an ORDER BY clause, so they must be called just before the query they
 * should affect.
 */
package com.talberel.base.service.page;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.util.StrUtil;

import com.github.pagehelper.PageHelper;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.apache.ibatis.mapping.ResultMap;
import org.apache.ibatis.mapping.ResultMapping;
import org.apache.ibatis.session.Configuration;
import org.apache.ibatis.session.SqlSessionFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextRefreshedEvent;

public class PageBaseService<T> implements ApplicationListener<ContextRefreshedEvent> {

    @Autowired
    private SqlSessionFactory sqlSessionFactory;

    /**
     * Keyed by property name, valued by column name; filled on each context refresh and read by
     * the pageHelper overloads.
     */
    public Map<String, String> columnMap = new ConcurrentHashMap<>();

    public Class<T> getClazz() {
        // Only a subclass declared as extending PageBaseService<Foo> yields Foo; a raw or indirect
        // subclass yields null, and onApplicationEvent then does nothing.
        Type type = getClass().getGenericSuperclass();
        Class<T> result = null;
        if (type instanceof ParameterizedType) {
            ParameterizedType pType = (ParameterizedType) type;
            result = (Class<T>) pType.getActualTypeArguments()[0];
        }
        return result;
    }

    private static final String BASE_RESULT_MAP = "BaseResultMap";

    @Override
    public void onApplicationEvent(ContextRefreshedEvent event) {
        Configuration configuration = sqlSessionFactory.getConfiguration();
        Class<T> clazz = getClazz();
        if (clazz == null) {
            return;
        }
        // For an entity class a.b.User the id looked up is a.b.User.BaseResultMap.
        ResultMap resultMap = configuration.getResultMap(clazz.getName() + "." + BASE_RESULT_MAP);
        List<ResultMapping> resultMappings = resultMap.getResultMappings();
        List<ResultMapping> idResultMappings = resultMap.getIdResultMappings();
        if (CollUtil.isNotEmpty(resultMappings)) {
            resultMappings.forEach(mapping ->
                    this.columnMap.put(mapping.getProperty(), mapping.getColumn())
            );
        }
        // Id mappings are written after the others, so a property present in both keeps the id
        // mapping's column.
        if (CollUtil.isNotEmpty(idResultMappings)) {
            idResultMappings.forEach(mapping ->
                    this.columnMap.put(mapping.getProperty(), mapping.getColumn())
            );
        }
        initCustom(configuration);
    }

    protected void initCustom(Configuration configuration) {

    }


    /**
     * 分页处理，同时对应的排序使用 orderBy 方式，而不是排序字段
     */
    public void pageHelper(int pageNum, int pageSize, E3Selector selector) {
        // A negative page number or size skips both paging and ordering, so the next query runs
        // without anything from this method.
        if (pageNum < 0 || pageSize < 0) {
            return;
        }
        PageHelper.startPage(pageNum, pageSize);
        List<E3OrderByField> orderByFields = selector.getOrderByFields();
        if (CollUtil.isNotEmpty(orderByFields)) {
            // For createTime mapped to create_time with order "asc", and name mapped to name with
            // no order, the clause is "create_time ASC,name DESC".
            String orderBy = orderByFields.stream().map(order -> columnMap.get(order.getFieldName()) + " " + safeOrder(order.getOrder())).collect(Collectors.joining(","));
            if (StrUtil.isNotEmpty(orderBy)){
                PageHelper.orderBy(orderBy);
            }
        }
    }

    /**
     * 分页处理，同时对应的排序使用 orderBy 方式，而不是排序字段
     */
    public void pageHelper(int pageNum, int pageSize, E3Selector selector,Map<String, String> customColumnMap) {
        // Passing null falls back to the columns read from BaseResultMap.
        if (customColumnMap == null) {
            customColumnMap = this.columnMap;
        }
        if (pageNum < 0 || pageSize < 0) {
            return;
        }
        PageHelper.startPage(pageNum, pageSize);
        List<E3OrderByField> orderByFields = selector.getOrderByFields();
        if (CollUtil.isNotEmpty(orderByFields)) {
            Map<String, String> finalCustomColumnMap = customColumnMap;
            String orderBy = orderByFields.stream().map(order -> finalCustomColumnMap.get(order.getFieldName()) + " " + safeOrder(order.getOrder())).collect(Collectors.joining(","));
            if (StrUtil.isNotEmpty(orderBy)){
                PageHelper.orderBy(orderBy);
            }
        }
    }

    /**
     * 排序方向只允许 ASC 或 DESC，防止拼接进 SQL 的内容被注入
     */
    private static String safeOrder(String order) {
        // Input is trimmed and compared case-insensitively, so " asc " gives ASC, while null,
        // empty or "descending" all give DESC.
        return "ASC".equalsIgnoreCase(StrUtil.trim(order)) ? "ASC" : "DESC";
    }

}
