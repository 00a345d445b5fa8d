/*
 * Runs the application against Redis and checks the Redis-backed helpers. It covers key-pair
 * encryption that stops working once the key is deleted, HMAC-MD5 password checks, user sessions
 * with operation-time timeouts, the current user read from the Shiro subject's token, the
 * pre-download window read from the config hash, and scheduled tasks guarded by a Redis status
 * key. Accounts and schedule names get a random UUID suffix, so runs that share one Redis do not
 * collide.
 */
package com.talberel.base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.hutool.core.util.HexUtil;
import cn.hutool.core.util.IdUtil;

import com.alibaba.fastjson.JSON;
import com.talberel.base.dto.KeyPairDTO;
import com.talberel.base.dto.UserSessionDTO;
import com.talberel.base.entity.User;
import com.talberel.base.enumType.EnumBaseCodeType;
import com.talberel.base.service.ScheduleCore;
import com.talberel.base.util.HmacMD5Utils;
import com.talberel.base.util.KeyPairUtil;
import com.talberel.base.util.PlanPreDownLoadUtil;
import com.talberel.base.util.RedisUtil;
import com.talberel.base.util.ScheduledExecutorUtils;
import com.talberel.base.util.UserSessionUtils;
import com.talberel.config.entity.BaseCode;
import com.talberel.config.enumModel.EnumBusinessConfig;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.shiro.mgt.DefaultSecurityManager;
import org.apache.shiro.subject.SimplePrincipalCollection;
import org.apache.shiro.subject.Subject;
import org.apache.shiro.util.ThreadContext;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class RedisJobsTest {

    @Autowired
    private KeyPairUtil keyPairUtil;
    @Autowired
    private HmacMD5Utils hmacMD5Utils;
    @Autowired
    private UserSessionUtils userSessionUtils;
    @Autowired
    private PlanPreDownLoadUtil planPreDownLoadUtil;
    @Autowired
    private ScheduledExecutorUtils scheduledExecutorUtils;
    @Autowired
    private RedisUtil redisUtil;
    /**
     * The same secret signs the test token below, so the session utilities accept it as genuine.
     */
    @Value("${token.secret}")
    private String secret;

    @Test
    void keyPairEncryptsAndDecryptsUntilDeleted() {
        KeyPairDTO keyPair = keyPairUtil.generateKeyPair();
        String encrypted = keyPairUtil.encrypt(keyPair.getPublicKey(), "secret text");
        assertEquals("secret text", keyPairUtil.decrypt(keyPair.getKey(), encrypted));
        keyPairUtil.delKey(keyPair.getKey());
        // After delKey the stored key is gone, and decrypt returns an empty string instead of
        // throwing.
        assertEquals("", keyPairUtil.decrypt(keyPair.getKey(), encrypted));
    }

    @Test
    void hmacMd5ChecksPasswordWithSalt() throws Exception {
        // The expected digest is computed independently: password and salt are joined and used
        // both as the HMAC key and as the message, then hex-encoded in lower case.
        Mac mac = Mac.getInstance("HmacMD5");
        byte[] text = "pass1234salt".getBytes(StandardCharsets.UTF_8);
        mac.init(new SecretKeySpec(text, "HmacMD5"));
        String digest = HexUtil.encodeHexStr(mac.doFinal(text));
        assertEquals(digest, hmacMD5Utils.hMacMd5("pass1234", "salt"));
        // The upper-cased digest still passes, so checkPwd compares without regard to case.
        assertTrue(hmacMD5Utils.checkPwd("pass1234", "salt", digest.toUpperCase()));
        assertFalse(hmacMD5Utils.checkPwd("pass1235", "salt", digest));
    }

    @Test
    void userSessionIsSavedTimedOutAndCleared() {
        String account = "user-" + IdUtil.simpleUUID();
        saveSession(account, "10.0.0.1");
        // The saved session is read back by account and IP, and the count covers all sessions of
        // the account.
        UserSessionDTO saved = userSessionUtils.getUserSessionDto(account, "10.0.0.1");
        assertEquals(account, saved.getUser().getUserName());
        assertEquals(1, userSessionUtils.getUserSessionCount(account));

        userSessionUtils.setUserSessionOperateTime(account, "10.0.0.1");
        // An operation time written just now is within the timeout.
        assertFalse(userSessionUtils.judgeOperateTimeOut(account, "10.0.0.1"));
        // 其他节点写入的 31 分钟前的操作时间：超时
        redisUtil.set(userSessionUtils.getUserSessionOperateTimeKey(account, "10.0.0.2"), System.currentTimeMillis() - 31 * 60 * 1000L, 60);
        // A fresh time passes and a 31-minute-old one fails, so the limit lies somewhere between
        // them; the 60-second TTL only cleans the key up afterwards.
        assertTrue(userSessionUtils.judgeOperateTimeOut(account, "10.0.0.2"));
        // Clearing one account-and-IP pair removes the session, its operation-time key and its
        // share of the count.
        userSessionUtils.clearUserSession(account, "10.0.0.1");
        assertNull(userSessionUtils.getUserSessionDto(account, "10.0.0.1"));
        assertFalse(redisUtil.hasKey(userSessionUtils.getUserSessionOperateTimeKey(account, "10.0.0.1")));
        assertEquals(0, userSessionUtils.getUserSessionCount(account));

        // 没有操作时间记录：视为超时并清除会话
        saveSession(account, "10.0.0.1");
        assertTrue(userSessionUtils.judgeOperateTimeOut(account, "10.0.0.1"));
        assertNull(userSessionUtils.getUserSessionDto(account, "10.0.0.1"));
        assertEquals(0, userSessionUtils.getUserSessionCount(account));

        // 清除账号的全部会话，不动名字以它开头的账号
        saveSession(account, "10.0.0.1");
        // Only an operation time is written for the longer account name, and that alone keeps its
        // timeout check false.
        userSessionUtils.setUserSessionOperateTime(account + "2", "10.0.0.1");
        userSessionUtils.clearUserSession(account);
        assertNull(userSessionUtils.getUserSessionDto(account, "10.0.0.1"));
        // A false result here means the operation-time key of the longer name still exists after
        // the clear.
        assertFalse(userSessionUtils.judgeOperateTimeOut(account + "2", "10.0.0.1"));
    }

    @Test
    void currentUserComesFromSubjectTokenAndRequestIp() {
        String account = "user-" + IdUtil.simpleUUID();
        saveSession(account, "127.0.0.1");
        Subject subject = new Subject.Builder(new DefaultSecurityManager())
                .principals(new SimplePrincipalCollection(WebSocketTest.token(secret, account, 60), "jwt")).buildSubject();
        ThreadContext.bind(subject);
        RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(new MockHttpServletRequest()));
        try {
            assertEquals(account, userSessionUtils.getCurrentUserName());
            assertEquals(account, userSessionUtils.getCurrUser().getUserName());
        } finally {
            // Unbinds the subject and the request and removes the session, so later tests on this
            // thread start clean.
            ThreadContext.unbindSubject();
            RequestContextHolder.resetRequestAttributes();
            userSessionUtils.clearUserSession(account, "127.0.0.1");
        }
    }

    @Test
    void preDownloadWindowDefaultsOrComesFromConfig() {
        String configKey = EnumBaseCodeType.CONFIG.getType();
        String start = EnumBusinessConfig.MATERIAL_DOWNLOAD_START_TIME.getCode();
        String end = EnumBusinessConfig.MATERIAL_DOWNLOAD_END_TIME.getCode();
        // With the config hash absent, the window defaults to the whole day.
        redisUtil.del(configKey);
        assertEquals("00:00:00-23:59:59", planPreDownLoadUtil.getPreDownLoadTime());

        Map<String, Object> config = new HashMap<>();
        // Values are stored as BaseCode JSON strings, and only codeValue ends up in the window
        // text.
        config.put(start, codeJson("01:30:00"));
        config.put(end, codeJson("05:00:00"));
        // The 60-second expiry keeps a failed run from leaving the config hash behind for long.
        redisUtil.hmset(configKey, config, 60);
        assertEquals("01:30:00-05:00:00", planPreDownLoadUtil.getPreDownLoadTime());
        redisUtil.del(configKey);
    }

    @Test
    void scheduleRunsUntilFalseAndRefusesSecondStart() throws Exception {
        AtomicInteger runs = new AtomicInteger();
        // The body returns true to keep running: calls 1 and 2 return true and call 3 returns
        // false, so exactly three runs happen.
        ScheduleCore finite = core("finite-" + IdUtil.simpleUUID(), () -> runs.incrementAndGet() < 3);
        // A key of SCHEDULE_STATUS_KEY: plus the schedule name exists in Redis while the task
        // runs.
        String finiteKey = "SCHEDULE_STATUS_KEY:" + finite.getScheduleName();
        scheduledExecutorUtils.execute(finite);
        assertTrue(redisUtil.hasKey(finiteKey));
        awaitGone(finiteKey);
        // The extra wait after the key disappears confirms that no fourth run slips in.
        Thread.sleep(1500);
        assertEquals(3, runs.get());

        // 执行出错：停止任务并释放状态key
        ScheduleCore failing = core("failing-" + IdUtil.simpleUUID(), () -> {
            throw new IllegalStateException("failing schedule");
        });
        scheduledExecutorUtils.execute(failing);
        // A thrown exception must also end the task and release its key, or awaitGone fails after
        // about 10 seconds.
        awaitGone("SCHEDULE_STATUS_KEY:" + failing.getScheduleName());

        String name = "guarded-" + IdUtil.simpleUUID();
        AtomicInteger firstRuns = new AtomicInteger();
        AtomicInteger secondRuns = new AtomicInteger();
        ScheduleCore first = core(name, () -> firstRuns.incrementAndGet() > 0);
        scheduledExecutorUtils.execute(first);
        // 任务运行期间状态key 不过期
        redisUtil.expire("SCHEDULE_STATUS_KEY:" + name, 1);
        // After 2.5 seconds the 1-second expiry has passed, yet the second start under the same
        // name is refused, so the running task keeps its key alive.
        Thread.sleep(2500);
        scheduledExecutorUtils.execute(core(name, () -> secondRuns.incrementAndGet() > 0));
        Thread.sleep(1500);
        assertTrue(firstRuns.get() > 0);
        assertEquals(0, secondRuns.get());
        // shutdown stops the task and deletes its status key.
        scheduledExecutorUtils.shutdown(first);
        assertFalse(redisUtil.hasKey("SCHEDULE_STATUS_KEY:" + name));
    }

    private void awaitGone(String key) throws InterruptedException {
        // Polls up to 100 times at 100 ms intervals, about 10 seconds, before asserting that the
        // key is gone.
        for (int i = 0; i < 100 && redisUtil.hasKey(key); i++) {
            Thread.sleep(100);
        }
        assertFalse(redisUtil.hasKey(key));
    }

    private void saveSession(String account, String ip) {
        UserSessionDTO sessionDTO = new UserSessionDTO();
        sessionDTO.setUserName(account);
        sessionDTO.setIp(ip);
        User user = new User();
        user.setUserName(account);
        // buildUser sets the nested user that the read-back session is checked against.
        sessionDTO.buildUser(user);
        userSessionUtils.saveUserSession(sessionDTO);
    }

    private static String codeJson(String value) {
        BaseCode baseCode = new BaseCode();
        baseCode.setCodeValue(value);
        // Produces BaseCode JSON, the format in which the pre-download window reads its values
        // from the config hash.
        return JSON.toJSONString(baseCode);
    }

    /**
     * Builds a schedule with zero initial delay and period 1, whose body decides after each run
     * whether to continue.
     */
    private static ScheduleCore core(String name, java.util.function.BooleanSupplier body) {
        return new ScheduleCore() {
            public String getScheduleName() {
                return name;
            }

            public boolean executeSchedule() {
                return body.getAsBoolean();
            }

            public long initialDelay() {
                return 0;
            }

            public long period() {
                return 1;
            }
        };
    }
}
