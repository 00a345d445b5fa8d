package com.talberel.base.util;

import com.talberel.base.service.ScheduleCore;

/**
 * ScheduleCore执行
 *
 */
public class ScheduleRunnale implements Runnable {
  private ScheduleCore scheduleCore;
  private ScheduledExecutorUtils scheduledExecutorUtils;

  public ScheduleRunnale(ScheduleCore scheduleCore,
      ScheduledExecutorUtils scheduledExecutorUtils) {
    this.scheduleCore = scheduleCore;
    this.scheduledExecutorUtils = scheduledExecutorUtils;
  }

  @Override
  public void run() {
    if (!scheduleCore.executeSchedule()) {
      scheduledExecutorUtils.shutdown(scheduleCore);
    }
  }
}
