/*
 * Starts ScheduleCore tasks on per-name scheduled thread pools and marks each running name with a
 * Redis key, so a name whose key still exists is not started again. execute stores the pool,
 * schedules a ScheduleRunnale at a fixed rate in seconds and sets the key for 600 seconds. Each
 * successful run calls keepAlive to extend that key, and shutdown deletes the key and shuts the
 * pool down. These calls share the pool map, which ScheduleRunnale reaches through this instance.
 */
package com.talberel.base.util;

import com.talberel.base.service.ScheduleCore;
import com.google.common.collect.Maps;

import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Schedule任务启动
 *
 */
@Component
public class ScheduledExecutorUtils {
  private static final Logger log = LoggerFactory.getLogger(ScheduledExecutorUtils.class);

  @Autowired
  private RedisUtil redisUtil;

  /** 每个任务名对应一个线程池 **/
  private Map<String, ScheduledExecutorService> executorServiceMap = Maps.newConcurrentMap();

  /**
   * 执行ScheduleCore任务
   *
   * @param scheduleCore ScheduleCore任务
   */
  public void execute(ScheduleCore scheduleCore) {
    String schedulerName = scheduleCore.getScheduleName();
    String scheduleKey = getScheduleKey(schedulerName);
    if (redisUtil.hasKey(scheduleKey)) {
      log.info("Schedule任务已启动：{}", scheduleKey);
      return;
    }

    ScheduledExecutorService executor = executorServiceMap.getOrDefault(schedulerName,
        Executors.newScheduledThreadPool(5));

    if (!executorServiceMap.containsKey(schedulerName)) {
      executorServiceMap.put(schedulerName, executor);
    }

    executor.scheduleAtFixedRate(new ScheduleRunnale(scheduleCore, this),
        scheduleCore.initialDelay(), scheduleCore.period(), TimeUnit.SECONDS);
    redisUtil.set(scheduleKey, 1, 600L);
  }

  /**
   * 任务仍在运行：状态key 续期，避免过期后被再次启动
   *
   * @param scheduleCore ScheduleCore任务
   */
  public void keepAlive(ScheduleCore scheduleCore) {
    // The renewal lasts 600 seconds plus one period, so with a period of 60 the key lives 660 s
    // and outlasts the wait for the next run.
    redisUtil.expire(getScheduleKey(scheduleCore.getScheduleName()), 600L + scheduleCore.period());
  }

  /**
   * 停止ScheduleCore任务
   *
   * @param scheduleCore ScheduleCore任务
   */
  public void shutdown(ScheduleCore scheduleCore) {
    String schedulerName = scheduleCore.getScheduleName();
    String scheduleKey = getScheduleKey(schedulerName);

    // Deleting the key lets a later execute call start this name again.
    redisUtil.del(scheduleKey);

    ScheduledExecutorService executor = executorServiceMap.get(schedulerName);
    if (executor != null) {
      executorServiceMap.remove(schedulerName);
      executor.shutdown();
    }
  }

  private String getScheduleKey(String schedulerName) {
    // A name such as sync gives the key SCHEDULE_STATUS_KEY:sync.
    return String.join(":", "SCHEDULE_STATUS_KEY", schedulerName);
  }
}
