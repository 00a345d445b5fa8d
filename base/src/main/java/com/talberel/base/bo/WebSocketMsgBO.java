package com.talberel.base.bo;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * websocket 消息 event:1 登录 heart 心跳
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class WebSocketMsgBO {

    private String event;

    private String clientIP;

    /**
     * Held as Object, so any JSON shape fits here.
     */
    private Object data;
}
