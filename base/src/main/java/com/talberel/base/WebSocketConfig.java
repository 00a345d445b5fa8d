/*
 * Registers the injected message handler on the /websocket path and allows every origin, so a page
 * from any host can open the socket.
 */
package com.talberel.base;

import com.talberel.base.websoket.WebSocketMsgHandler;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.socket.config.annotation.EnableWebSocket;
import org.springframework.web.socket.config.annotation.WebSocketConfigurer;
import org.springframework.web.socket.config.annotation.WebSocketHandlerRegistry;

/**
 * 注册 websocket 端点 /websocket
 */
@Configuration
@EnableWebSocket
public class WebSocketConfig implements WebSocketConfigurer {

    @Autowired
    private WebSocketMsgHandler webSocketMsgHandler;

    @Override
    public void registerWebSocketHandlers(WebSocketHandlerRegistry registry) {
        // Spring passes this one handler bean every connection on the path, so any state it holds
        // is shared across sessions.
        registry.addHandler(webSocketMsgHandler, "/websocket").setAllowedOrigins("*");
    }
}
