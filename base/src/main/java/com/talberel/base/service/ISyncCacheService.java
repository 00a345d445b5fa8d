/*
 * Declares taking a named lock with an expiry time and releasing it.
 */
package com.talberel.base.service;

public interface ISyncCacheService {

    /**
     * 获取锁
     */
    Boolean getLock(String lockKey, int expireTime);

    /**
     * 释放锁
     */
    Boolean releaseLock(String lockKey);

}
