/*
 * Keeps each user's login state in Redis, keyed by account and client IP: a session hash built
 * from UserSessionDTO, a last-operation timestamp, and a per-account login counter.
 * saveUserSession writes the hash and raises the counter. setUserSessionOperateTime and
 * judgeOperateTimeOut log a user out after inactivity by comparing the stored timestamp with
 * tokenExpireTime minutes, and the refresh methods extend key lifetimes. The two clearUserSession
 * overloads delete the session, token, repeat-login, refresh-token and timestamp keys, for one IP
 * or for all IPs, and lower the counter. The current account and IP come from the Shiro subject's
 * JWT and the injected request.
 */
package com.talberel.base.util;

import cn.hutool.core.bean.BeanUtil;
import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.date.DateUtil;
import cn.hutool.core.util.StrUtil;

import com.talberel.base.SystemConfig;
import com.talberel.base.dto.UserSessionDTO;
import com.talberel.base.entity.User;
import com.talberel.wbs.constant.Constants;
import com.talberel.wbs.jwt.JwtUtil;
import com.talberel.wbs.utils.IPUtils;

import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.shiro.SecurityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * @Description : 用户会话信息维护
 */
@Component
public class UserSessionUtils {

    private Logger logger = LoggerFactory.getLogger(this.getClass());

    @Autowired
    private RedisUtil redisUtil;

    @Autowired
    private SystemConfig systemConfig;

    @Autowired
    private HttpServletRequest request;

    /**
     * Counter key: account alice gives sims:user_session:alice_count, which the sessionKey + ":*"
     * pattern used when clearing all sessions does not match.
     */
    private static final String USER_SESSION_COUNT = "sims:user_session:%s_count";

    private static final String USER_SESSION_OPERATE_TIME ="sims:operate_time:%s_%s";
    // 此属性需要同 用户缓存前缀 匹配
    private static final String USER_SESSION_OPERATE_TIME_PREFIX = "sims:operate_time:";


    /**
     * 保存用户Session
     * @param sessionDTO
     */
    public void saveUserSession(UserSessionDTO sessionDTO){
        // The key includes the IP, so the same account logged in from two addresses gets two
        // separate hashes.
        String key = getKey(sessionDTO.getUserName(), sessionDTO.getIp());
        // Field names are kept as they are and null fields are left out of the map.
        Map<String, Object> objectMap = BeanUtil.beanToMap(sessionDTO, false, true);
        // tokenExpireTime counts minutes (judgeOperateTimeOut multiplies it by 60 * 1000 to
        // compare milliseconds), so * 60 gives the lifetime in seconds.
        redisUtil.hmset(key, objectMap, systemConfig.getTokenExpireTime()*60);
        //缓存用户登录总数
        incrUserSessionCount(sessionDTO.getUserName());
    }

    /**
     * 设置用户最近操作时间
     * @param account
     * @param ip
     */
    public void setUserSessionOperateTime(String account, String ip){
        long current = DateUtil.current(false); //ms

        // The timestamp key gets the same lifetime as the session hash, so it vanishes if no
        // operation renews it.
        String key = getUserSessionOperateTimeKey(account,ip);
        // 存到 redis 里
        redisUtil.set(key,current,systemConfig.getTokenExpireTime()*60);
    }

    /**
     * 生成操作时间 key
     * @param account
     * @param ip
     * @return
     */
    public String getUserSessionOperateTimeKey(String account, String ip){
        return String.format(USER_SESSION_OPERATE_TIME,account,ip);
    }

    /**
     * 判断操作是否超时（用户无操作，到时间时，自动退出）
     * @param account
     * @param ip
     */
    public boolean judgeOperateTimeOut(String account, String ip){
        // The result is true exactly when the session was cleared, either because no timestamp is
        // stored or because the idle time exceeded the limit.
        boolean isNotRecordLog = false;

        String timeKey = getUserSessionOperateTimeKey(account,ip);
        Object operate = redisUtil.get(timeKey);
        if (operate != null)  {
            Long operateTime = Long.valueOf(operate.toString());

            long current = DateUtil.current(false); //ms
            long subTime = current - operateTime;
            long tokenExpireTime = systemConfig.getTokenExpireTime();

            // With tokenExpireTime 30, the limit is 30 * 60 * 1000 = 1,800,000 ms. An operation
            // 1,800,001 ms ago times out; one exactly 1,800,000 ms ago does not.
            if (subTime >  tokenExpireTime * 60 * 1000) {
                isNotRecordLog = true;
                // 删除用户信息
                clearUserSession(account,ip);
            }
        } else {
            // A missing timestamp, including one whose lifetime has already run out, is handled
            // like a timeout.
            logger.info("[{}]:[{}] operate is null on redis",account,ip);
            isNotRecordLog = true;
            // 删除用户信息
            clearUserSession(account,ip);
        }


        return isNotRecordLog;
    }



    /**
     * 更新用户缓存时间
     * @param account
     * @param ip
     */
    public void refreshUserSession(String account, String ip) {
        logger.info("refresh 用户信息缓存更新开始，用户:[{}],ip地址[{}]",account, ip);
        // Only extends the lifetime of an existing hash. A missing hash means the session has
        // already ended, so the per-IP overload clears the related keys and lowers the counter.
        if (redisUtil.hasKey(getKey(account, ip))) {
            logger.info("*****更新用户信息成功*****，用户名:[{}]，ip地址:[{}]", account, ip);
            redisUtil.expire(getKey(account, ip), systemConfig.getTokenExpireTime() * 60);
        } else {
            logger.info("#####更新用户信息失败#####，用户名:[{}]，ip地址:[{}]", account, ip);
            clearUserSession(account, ip);
        }
    }

    /**
     * 更新用户缓存时间
     * @param account
     * @param ip
     */
    public void reRepeatUserSession(String account, String ip) {
        // Extends the key built by getRepeatKey. Unlike refreshUserSession, a missing key is only
        // logged and nothing is cleared.
        if (redisUtil.hasKey(getRepeatKey(account, ip))) {
            logger.info("*****更新用户重复校验成功*****，用户名:[{}]，ip地址:[{}]", account, ip);
            redisUtil.expire(getRepeatKey(account, ip), systemConfig.getTokenExpireTime() * 60);
        } else {
            logger.info("#####更新用户重复校验失败#####，用户名:[{}]，ip地址:[{}]", account, ip);
        }
    }


    public void updateUserSession(User user, String ip){
        String key = getKey(user.getUserName(),ip);
        // Only rewrites an existing session; an absent hash is not recreated, so a logged-out user
        // stays logged out.
        if(redisUtil.hasKey(key)){
            UserSessionDTO userSessionDTO = getUserSessionDto(user.getUserName(),ip);
            if(userSessionDTO == null){
                return;
            }

            userSessionDTO.buildUser(user);
           Map<String, Object> objectMap = BeanUtil.beanToMap(userSessionDTO, false, true);
            // The updated map is written with the full lifetime passed again.
            redisUtil.hmset(key, objectMap, systemConfig.getTokenExpireTime()*60);
        }
    }


    /**
     * 清楚用户session
     * @param account
     */
    public void clearUserSession(String account){
        //用户信息缓存
        String sessionKey = getKey(account,null);
        // Clears all sessions of the account. With a null ip, getKey gives
        // sims:user_session:<account>, so the :* pattern matches each per-IP hash. At the end the
        // counter is lowered by its own current value, which brings it to 0.
        Set<String> keys = redisUtil.keys(sessionKey + ":*");
       if(redisUtil.hasKey(sessionKey)){
           redisUtil.del(sessionKey);
       }
        redisUtil.delete(keys);

       //用户token 缓存
        String tokenKey = "sims:cache:" + account;
        if(redisUtil.hasKey(tokenKey)){
            redisUtil.del(tokenKey);
        }

        //用户重复登录缓存
        String repeatLoginKey = String.join(":", Constants.USER_REPEAT_LOGIN, account, "*");
        // The wildcard forms of the repeat-login and refresh-token keys remove the entries for
        // every IP of the account.
        keys = redisUtil.keys(repeatLoginKey);
        if (CollUtil.isNotEmpty(keys)) {
            redisUtil.delete(keys);
        }

        // 用户refresh token 缓存
        String refreshTokenKey = String.join(":", "sims:refresh_token", account, "*");
        keys = redisUtil.keys(refreshTokenKey);
        if (CollUtil.isNotEmpty(keys)) {
            redisUtil.delete(keys);
        }

        // 用户操作时间缓存
        String timeKey = USER_SESSION_OPERATE_TIME_PREFIX + account + "_*";
        // sims:operate_time:<account>_* matches the timestamps stored for each IP of the account.
        keys = redisUtil.keys(timeKey);
        redisUtil.delete(keys);

        //删除 总的缓存个数
        decrUserSessionCount(account,getUserSessionCount(account));
    }

    /***
     * 用户退出登录，清除用户信息
     * @param account
     * @param ip
     */
    public void clearUserSession(String account, String ip) {
        //用户信息缓存
        String sessionKey = getKey(account, ip);
       // Removes one IP's keys. The token cache key has no IP, so it is removed for the whole
       // account even here.
       if(redisUtil.hasKey(sessionKey)){
           redisUtil.del(sessionKey);
       }

       //用户token 缓存
        String tokenKey = "sims:cache:" + account;
        if(redisUtil.hasKey(tokenKey)){
            redisUtil.del(tokenKey);
        }

        //用户重复登录缓存
        String repeatLoginKey = String.join(":", Constants.USER_REPEAT_LOGIN, account, ip);
        if (redisUtil.hasKey(repeatLoginKey)) {
            redisUtil.del(repeatLoginKey);
        }

        // 用户refresh token 缓存
        String refreshTokenKey = String.join(":", "sims:refresh_token", account, ip);
        if (redisUtil.hasKey(refreshTokenKey)) {
            redisUtil.del(refreshTokenKey);
        }

        // 用户操作时间缓存
        String timeKey = getUserSessionOperateTimeKey(account,ip);
        // After this delete, the counter is lowered by one; this step is skipped when the counter
        // is already 0.
        redisUtil.del(timeKey);

        //删除 总的缓存个数
        decrUserSessionCount(account,1);
    }

    /**
     * 获取当前登录用户名
     * @return
     */
    public String getCurrentUserName(){
       // Reads the account claim from the JWT, taken as the string form of the Shiro subject's
       // principals.
       return JwtUtil.getClaim(SecurityUtils.getSubject().getPrincipals().toString(), "account");
    }

    /**
     * 获取当前用户IP地址
     * @return
     */
    public String getCurrUserIp(){
        // The injected request refers to the current HTTP request, so this works only while a
        // request is being handled.
        return IPUtils.getRemoteIpAddr(request);
    }


    /**
     * 获取当前用户USER信息
     * @return
     */
    public User getCurrUser(){
       // Returns null when no session hash exists for the current account and IP.
       return Optional.ofNullable(getUserSessionDto()).map(UserSessionDTO::getUser).orElse(null);
    }

    /**
     * 获取用户USER 信息
     * @param account
     * @return
     */
    public User getUserInfo(String account){
        // Uses the current request's IP, so the given account's session is found only if it logged
        // in from that same address.
        String userIp = getCurrUserIp();
        return Optional.ofNullable(getUserSessionDto(account,userIp)).map(UserSessionDTO::getUser).orElse(null);
    }

    /**
     * 获取当前用户session信息
     * @return
     */
    public UserSessionDTO getUserSessionDto(){
        String account = this.getCurrentUserName();
        String userIp = this.getCurrUserIp();
        return getUserSessionDto(account, userIp);
    }

    /**
     *  获取指定用户session信息
     * @param account
     * @return
     */
    public UserSessionDTO getUserSessionDto( String account, String ip){
        logger.info("getUserSession with account");
        // Checks for the key first, so a missing session returns null instead of an empty bean.
        if (redisUtil.hasKey(getKey(account, ip))) {
            Map<Object, Object> map = redisUtil.hmget(getKey(account, ip));
            return BeanUtil.mapToBean(map, UserSessionDTO.class, true);
        } else {
            logger.error(" account :[{}] is not cached! ", account);
            return null;
        }
    }

    private String getKey(String account, String ip) {
        if (StrUtil.isNotEmpty(ip)) {
            return "sims:user_session:" + account + ":" + ip;
        }
        return "sims:user_session:" + account;
    }

    /**
     * 构构建用户缓存个数key
     * @param account
     * @return
     */
    private String getUserSessionCountKey( String account){
        return String.format(USER_SESSION_COUNT,account);
    }

    /***
     * 获取已经登录的个数
     * @param account
     * @return
     */
    public int getUserSessionCount(String account){
       // A missing counter reads as 0. The stored value is cast to int, so it must come back as an
       // Integer.
       return redisUtil.get(getUserSessionCountKey(account)) ==null?0:(int)redisUtil.get(getUserSessionCountKey(account));
    }


    private void incrUserSessionCount(String account){
        // The first session sets the counter to 1 and later ones add 1.
        if (redisUtil.hasKey(getUserSessionCountKey(account))) {
            redisUtil.incr(getUserSessionCountKey(account), 1);
        } else {
            redisUtil.set(getUserSessionCountKey(account),1);
        }
    }

    /***
     * 减少登录总数
     * @param account
     * @param delta
     */
    private void decrUserSessionCount(String account, long delta){
        String countKey =  getUserSessionCountKey(account);
        // Skipped when the counter is 0 or missing; otherwise delta is subtracted as given.
        if(getUserSessionCount(account)>0){
            redisUtil.decr(countKey,delta);
        }
    }

    /**
     * 构建用户登录重复校验key
     * @param account
     * @param ip
     * @return
     */
    private String getRepeatKey(String account, String ip){
        // Same shape as getKey but prefixed with Constants.USER_REPEAT_LOGIN, matching the
        // repeat-login keys that clearUserSession deletes.
        if (StrUtil.isNotEmpty(ip)) {
            return Constants.USER_REPEAT_LOGIN + ":" + account + ":" + ip;
        }
        return Constants.USER_REPEAT_LOGIN + ":" + account;
    }
}
