/*
 * Holds externally configured settings as one Spring bean: Redis connection, database account,
 * file download ports, token timing, mail server, account and approval limits. The values are read
 * from two classpath property files. Each field is filled through @Value when the bean is created,
 * so a key that neither file defines makes context startup fail. Other code reads the values
 * through the accessors Lombok generates.
 */
package com.talberel.base;

import lombok.Data;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.PropertySource;

@Data
@Configuration
@PropertySource(value = { "classpath:application.properties","classpath:mysql.properties"})
public class SystemConfig {


    //redis
    @Value("${spring.redis.host}")
    private String host;
    // Primitive int fields need property text that converts to an integer; a blank or non-numeric
    // value fails injection instead of becoming zero.
    @Value("${spring.redis.port}")
    private int port;
    @Value("${spring.redis.password}")
    private String password;

    //数据库账号密码
    @Value("${jdbc.wbsdb.username}")
    private String wbsDbUserName;
    @Value("${jdbc.wbsdb.password}")
    private String wbsDbPassword;

    @Value("${spring.redis.database}")
    private int database;
    @Value("${redis.timeout}")
    private int timeout;


    @Value("${file.access.url}")
    private String fileAccessPath;

    @Value("${file.down.port}")
    private Integer fileDownPort;

    @Value("${https.down.port}")
    private Integer httpsFileDownPort;

    @Value("${i18n.language}")
    private String language;

    @Value("${syslog.save.timeout}")
    private int sysLogSaveTimeOut;

    @Value("${user.default.login.pass}")
    private String userDefaultLoginPass;

    @Value("${token.expire.time}")
    Integer tokenExpireTime;

    @Value("${token.refresh.time}")
    Integer tokenRefreshTime;

    @Value("${mail.from.email}")
    private String fromEmail;

    @Value("${mail.from.email.password}")
    private String fromEmailPassword;

    @Value("${mail.host}")
    private String mailHost;

    // The mail port is kept as a String, unlike the Integer download ports.
    @Value("${mail.port}")
    private String mailPort;

    @Value("${mail.smtp.auth}")
    private String mailSmtpAuth;

    @Value("${general.manager.count}")
    private Integer generalManagerCount;

    @Value("${general.user.count}")
    private Integer generalUserCount;


    @Value("${general.manager.exclude_menu}")
    private String generalManagerExcludeMenu;

    @Value("${general.user.exclude_menu}")
    private String generalUserExcludeMenu;

    @Value("${self.role.count}")
    private Integer selfRoleCount;

    // From here the limits are Long, while the other counts above are Integer.
    @Value("${department.node.count}")
    private Long departmentNodeCount;

    @Value("${approval.total.count}")
    private Long approvalTotalCount;

    @Value("${approval.start.user.count}")
    private Long approvalStartUserCount;

    @Value("${user.loginPwd.HmacMD5}")
    private String hmacMD5;
}
