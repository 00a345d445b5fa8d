/*
 * Resolves localized messages through Spring's MessageSource and moves message bundles to and from
 * Excel. Depending on the overload, the locale comes from the caller, from the injected request,
 * or from the thread's LocaleContextHolder. I18nHelper does the sheet work for both export and
 * import.
 */
package com.talberel.base.service.impl;

import com.talberel.base.bo.I18NExcel;
import com.talberel.base.helper.I18nHelper;
import com.talberel.base.service.I18NService;
import com.talberel.wbs.utils.DateUtils;
import com.talberel.wbs.utils.ExcelUtil;

import java.util.List;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;
import org.springframework.web.servlet.support.RequestContextUtils;

/**
 * @Description: 国际化接口实现类
 */
@Component
public class I18NServiceImpl implements I18NService {

    public static Logger logger = LoggerFactory.getLogger(I18NServiceImpl.class);

    @Autowired
    private MessageSource messageSource;

    @Autowired
    private HttpServletRequest request;

    @Override
    public String getMessage(String key, Locale locale) {
        return messageSource.getMessage(key, null, locale);
    }

    @Override
    public String getMessage(String key, Object[] param, Locale locale) {
        return messageSource.getMessage(key, param, locale);
    }


    /**
     * 需要提供request
     */
    @Override
    public String getMessage(String key) {
        // Any request language other than zh, for example fr or pt, is narrowed to Locale.US, so
        // this overload only returns Chinese or US English messages.
        Locale locale = RequestContextUtils.getLocale(request);
        if (locale.getLanguage().equals("zh")) {
            locale = Locale.CHINA;
        } else {
            locale = Locale.US;
        }
        return messageSource.getMessage(key, null, locale);
    }

    @Override
    public String getMessage(String key, Object[] param) {
        // Unlike the one-argument overload, this uses the locale bound to the current thread and
        // passes it on without narrowing it to CHINA or US.
        Locale locale = LocaleContextHolder.getLocale();
        return messageSource.getMessage(key, param, locale);
    }

    @Override
    public ResponseEntity<byte[]> buildExcel(String[] languageArray) {
        try {
            // The header is fixed at seven columns whatever languageArray holds; the rows come
            // from I18nHelper.
            String[] header = new String[]{"I18N.KEY", "cn", "en", "英文修改", "pt", "fr", "pl"};
            String[][] content = I18nHelper.buildExportData(languageArray, messageSource);
            String sheetName = "会议白板国际化";
            HSSFWorkbook wb = ExcelUtil.getHSSFWorkbook(sheetName, header, content, null);
            String filename = "i18n-" + DateUtils.getCurrDatetimeStr("yyyy-MM-dd") + ".xls";
            return I18nHelper.buildResponseEntity(I18nHelper.buildInputStream(wb), filename);
        } catch (Exception e) {
            logger.error("export board have one exceptin", e);
        }
        // Any failure while building the workbook or the response is logged, and the method
        // returns null instead of throwing.
        return null;
    }

    @Override
    public void buildResource() {
        List<I18NExcel> listData = I18nHelper.readExcelFile();
        // An empty read leaves existing resources untouched; only a non-empty list is passed on to
        // createResources.
        if (listData.isEmpty()) {
            logger.info("the listData is null");
            return;
        }
        I18nHelper.createResources(listData);
    }

}
