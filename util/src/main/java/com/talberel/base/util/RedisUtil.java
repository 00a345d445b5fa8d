/*
 * Wraps one injected RedisTemplate with string keys, covering key expiry and deletion, plain
 * values and hash fields; every method forwards to that template, and all time arguments are in
 * seconds.
 */
package com.talberel.base.util;

import java.util.Arrays;
import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.stereotype.Component;

/**
 * Redis 操作工具类
 *
 */
@Component
public class RedisUtil {

  @Autowired
  private RedisTemplate<String, Object> redisTemplate;

  /** 指定缓存失效时间（秒） **/
  public boolean expire(String key, long time) {
    // Boolean.TRUE.equals turns a null reply into false instead of failing when unboxed.
    return Boolean.TRUE.equals(redisTemplate.expire(key, time, TimeUnit.SECONDS));
  }

  public boolean hasKey(String key) {
    return Boolean.TRUE.equals(redisTemplate.hasKey(key));
  }

  public Set<String> keys(String pattern) {
    return redisTemplate.keys(pattern);
  }

  public void del(String... keys) {
    // The varargs become one list, so all keys go in a single delete call.
    redisTemplate.delete(Arrays.asList(keys));
  }

  public void delete(Collection<String> keys) {
    redisTemplate.delete(keys);
  }

  public Object get(String key) {
    return redisTemplate.opsForValue().get(key);
  }

  public void set(String key, Object value) {
    redisTemplate.opsForValue().set(key, value);
  }

  /** 放入缓存并设置失效时间（秒） **/
  public void set(String key, Object value, long time) {
    redisTemplate.opsForValue().set(key, value, time, TimeUnit.SECONDS);
  }

  public long incr(String key, long delta) {
    // Adds delta to the stored number and returns the new value, unboxed from the template's Long.
    return redisTemplate.opsForValue().increment(key, delta);
  }

  public long decr(String key, long delta) {
    return redisTemplate.opsForValue().decrement(key, delta);
  }

  public Object hget(String key, String item) {
    return redisTemplate.opsForHash().get(key, item);
  }

  public Map<Object, Object> hmget(String key) {
    return redisTemplate.opsForHash().entries(key);
  }

  /** 放入 hash 并设置失效时间（秒） **/
  public void hmset(String key, Map<String, Object> map, long time) {
    // The fields are written first, then a separate call sets the expiry, which applies to the
    // whole hash key rather than to single fields.
    redisTemplate.opsForHash().putAll(key, map);
    expire(key, time);
  }

  public boolean hHasKey(String key, String item) {
    return redisTemplate.opsForHash().hasKey(key, item);
  }
}
