/*
 * Describes one delayed logout notice for an account and ip, due at an epoch-millisecond time,
 * carrying the channel and publisher used to send its message when a consumer takes it.
 */
package com.talberel.base;

import com.talberel.base.util.RedisPublishUtil;
import lombok.Data;
import lombok.ToString;

import java.util.Objects;
import java.util.concurrent.Delayed;
import java.util.concurrent.TimeUnit;

@Data
@ToString
public class LogoutDelayTask implements Delayed {

    private String account;

    private String ip;

    private Long time;

    private RedisPublishUtil redisPublishUtil;

    private String channel;

    private static final String MESSAGE_FORMAT = "account:%s,ip:%s";

    @Override
    public long getDelay(TimeUnit unit) {
        long nowTime = System.currentTimeMillis();
        // time is an epoch timestamp in milliseconds
        return unit.convert(time - nowTime, TimeUnit.MILLISECONDS);
    }

    @Override
    public int compareTo(Delayed o) {
        // Orders by remaining delay, so the task with the earliest time sits at the queue head.
        return Long.compare(getDelay(TimeUnit.MICROSECONDS), o.getDelay(TimeUnit.MICROSECONDS));
    }

    public String getMessage() {
        // E.g. account "a" and ip "h1" give "account:a,ip:h1".
        return String.format(MESSAGE_FORMAT, account, ip);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        LogoutDelayTask that = (LogoutDelayTask) o;
        // Time and publisher are left out, so two tasks differing only in due time count as equal.
        return Objects.equals(account, that.account) &&
                Objects.equals(ip, that.ip) &&
                Objects.equals(channel, that.channel);
    }

    @Override
    public int hashCode() {

        return Objects.hash(account, ip, channel);
    }
}
