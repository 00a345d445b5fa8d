/*
 * Plain Lombok value holder; the generated constructor takes the time first and then the session,
 * following field order.
 */
package com.talberel.base.bo;

import org.springframework.web.socket.WebSocketSession;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * 未登录的 websocket 连接及其建立时间
 */
@Data
@AllArgsConstructor
public class WebSocketSessionRecordBO {

    private long createTime;

    private WebSocketSession webSocketSession;
}
