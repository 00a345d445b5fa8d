package com.talberel.base.service;

/**
 * 由 ScheduledExecutorUtils 定时执行的任务
 *
 */
public interface ScheduleCore {

  /** 任务名，集群内唯一 **/
  String getScheduleName();

  /** 执行一次任务，返回 false 时停止该任务 **/
  boolean executeSchedule();

  /** 首次执行延迟（秒） **/
  long initialDelay();

  /** 执行间隔（秒） **/
  long period();
}
