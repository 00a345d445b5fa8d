/*
 * Runs one tick of a ScheduleCore and reports back to ScheduledExecutorUtils: a true result renews
 * the task's Redis marker, while a false result or any exception stops the task and its pool.
 */
package com.talberel.base.util;

import com.talberel.base.service.ScheduleCore;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ScheduleCore执行
 *
 */
public class ScheduleRunnale implements Runnable {
  private static final Logger log = LoggerFactory.getLogger(ScheduleRunnale.class);
  private ScheduleCore scheduleCore;
  private ScheduledExecutorUtils scheduledExecutorUtils;

  public ScheduleRunnale(ScheduleCore scheduleCore,
      ScheduledExecutorUtils scheduledExecutorUtils) {
    this.scheduleCore = scheduleCore;
    this.scheduledExecutorUtils = scheduledExecutorUtils;
  }

  @Override
  public void run() {
    try {
      if (!scheduleCore.executeSchedule()) {
        scheduledExecutorUtils.shutdown(scheduleCore);
      } else {
        scheduledExecutorUtils.keepAlive(scheduleCore);
      }
    } catch (Exception e) {
      // Catching here matters, because an exception escaping run() would end later fixed-rate runs
      // without clearing the marker.
      log.error("Schedule任务执行异常，停止：{}", scheduleCore.getScheduleName(), e);
      scheduledExecutorUtils.shutdown(scheduleCore);
    }
  }
}
