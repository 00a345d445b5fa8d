/*
 * Publishes a message to a Redis pub/sub channel through the injected RedisTemplate, which
 * serializes the object with its configured value serializer before sending.
 */
package com.talberel.base.util;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.stereotype.Component;

@Component
public class RedisPublishUtil {
    @Autowired
    private RedisTemplate<String, Object> redisTemplate;

    /**
     * 发送消息
     *
     * @param channel
     * @param msg
     */
    public void sendMessage(String channel, Object msg) {
        redisTemplate.convertAndSend(channel, msg);
    }
}
