/*
 * Once the Spring Boot application has started, launches one background thread that loops forever,
 * taking due logout tasks from the shared queue and publishing each task's message on its channel.
 */
package com.talberel.base;

import java.util.concurrent.DelayQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.CommandLineRunner;
import org.springframework.stereotype.Component;

/**
 * 处理logout队列的任务
 */
@Component
public class LogoutTaskExec implements CommandLineRunner {

    private final static Logger log = LoggerFactory.getLogger(LogoutTaskExec.class);

    @Override
    public void run(String... args) throws Exception {

        new Thread(() -> {
            DelayQueue<LogoutDelayTask> queue = LogoutDelayQueue.getInstance().getQueue();
            log.info("start LogoutDelayTask take.............");
            while (true) {
                try {
                    // Blocks until the head task's delay has expired.
                    LogoutDelayTask task = queue.take();
                    log.info("LogoutDelayTask : [{}],[{}]", task.getAccount(), task.getIp());
                    task.getRedisPublishUtil().sendMessage(task.getChannel(), task.getMessage());
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }).start();

    }
}
