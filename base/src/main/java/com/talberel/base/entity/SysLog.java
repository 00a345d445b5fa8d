/*
 * Holds one system log row: time, user, login IP, event and content.
 */
package com.talberel.base.entity;

import java.util.Date;

import lombok.Data;

@Data
public class SysLog {

    private Date createDate;

    private String userName;

    private String loginIp;

    private String event;

    private String content;
}
