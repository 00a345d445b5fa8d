/*
 * Connects real WebSocket clients to the running server and checks the login protocol. It covers a
 * greeting that carries the client IP, a token login answered with code 200, echoed heartbeats,
 * broadcast and per-user pushes, and the closing of connections with expired or wrongly signed
 * tokens. It also covers a logout published on the Redis logout channel some seconds after a
 * disconnect and cancelled by a quick reconnect, and the closing of connections that never log in.
 * Client queues every text it receives, so each test reads replies in order with a timeout.
 */
package com.talberel.base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import com.talberel.base.websoket.WebSocketMsgHandler;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.DelayQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.web.server.LocalServerPort;
import org.springframework.data.redis.connection.RedisConnection;
import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.web.socket.CloseStatus;
import org.springframework.web.socket.TextMessage;
import org.springframework.web.socket.WebSocketSession;
import org.springframework.web.socket.client.standard.StandardWebSocketClient;
import org.springframework.web.socket.handler.TextWebSocketHandler;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class WebSocketTest {

    @LocalServerPort
    private int port;
    @Value("${token.secret}")
    private String secret;
    @Autowired
    private WebSocketMsgHandler webSocketMsgHandler;
    @Autowired
    private RedisConnectionFactory redisConnectionFactory;

    /** 与登录服务相同的签发方式 */
    static String token(String secret, String account, long seconds) {
        // Signs an account claim with HMAC256 and an expiry the given number of seconds from now;
        // a negative count gives a token that has already expired.
        return JWT.create().withClaim("account", account)
                .withExpiresAt(new Date(System.currentTimeMillis() + seconds * 1000)).sign(Algorithm.HMAC256(secret));
    }

    @Test
    void loginHeartbeatAndPush() throws Exception {
        Client alice = connect();
        JSONObject hello = JSON.parseObject(alice.next());
        assertEquals("1", hello.getString("event"));
        assertEquals("127.0.0.1", hello.getString("clientIP"));
        // Login sends the token plus a client IP chosen by the client, and later pushes address
        // the session by account and this IP.
        alice.login(token(secret, "alice", 60), "1.2.3.4");
        assertEquals(200, JSON.parseObject(alice.next()).getIntValue("code"));
        alice.send("{\"event\":\"heart\"}");
        // A heartbeat is answered with the bare text heart, not JSON.
        assertEquals("heart", alice.next());

        Client anonymous = connect();
        // Drains the anonymous client's greeting so later polls see only pushes.
        anonymous.next();
        // Pushes reach only logged-in sessions: the anonymous client gets nothing, and alice
        // receives only the push addressed to her own IP.
        webSocketMsgHandler.sendMessageToAllUsers(new TextMessage("to all"));
        webSocketMsgHandler.sendMegToUserSession("alice", "1.2.3.4", new TextMessage("to alice"));
        webSocketMsgHandler.sendMegToUserSession("alice", "9.9.9.9", new TextMessage("to another ip"));
        assertEquals("to all", alice.next());
        assertEquals("to alice", alice.next());
        // A 500 ms wait that stays empty shows that the push to the other IP was not delivered
        // here.
        assertNull(alice.messages.poll(500, TimeUnit.MILLISECONDS));
        assertNull(anonymous.messages.poll(100, TimeUnit.MILLISECONDS));

        Client expired = connect();
        expired.login(token(secret, "alice", -60), "1.2.3.4");
        // An expired token closes the connection; waiting on closed fails after 5 seconds if the
        // close never comes.
        expired.closed.get(5, TimeUnit.SECONDS);
        Client forged = connect();
        // A token signed with another secret fails verification, and that connection is closed
        // too.
        forged.login(token("another secret", "alice", 60), "1.2.3.4");
        forged.closed.get(5, TimeUnit.SECONDS);
        alice.session.close();
        anonymous.session.close();
    }

    @Test
    void closedLoginIsLoggedOutLaterAndSilentConnectionIsClosed() throws Exception {
        BlockingQueue<String> logout = new LinkedBlockingQueue<>();
        // A plain Redis subscription to the logout channel collects every published message as
        // UTF-8 text.
        RedisConnection connection = redisConnectionFactory.getConnection();
        connection.subscribe((message, pattern) -> logout.add(new String(message.getBody(), StandardCharsets.UTF_8)),
                "logout".getBytes(StandardCharsets.UTF_8));
        Client silent = connect();
        // 未登录时发心跳，20 秒后仍被关闭
        silent.send("{\"event\":\"heart\"}");
        // 发布出错的任务不影响后面的任务
        LogoutDelayTask broken = new LogoutDelayTask();
        // This task is due immediately and carries only a time, so it runs ahead of carol's in the
        // time-ordered queue.
        broken.setTime(System.currentTimeMillis());
        LogoutDelayQueue.getInstance().add(broken);

        Client carol = connect();
        carol.login(token(secret, "carol_w", 60), "5.6.7.8");
        // Drains the greeting and then the login reply.
        carol.next();
        carol.next();
        carol.session.close();
        // The close time is recorded so the test can check that carol's logout is published only
        // after more than 9 seconds.
        long closedAt = System.currentTimeMillis();
        // dave 断开后 10 秒内重新登录，注销取消
        Client dave = connect();
        dave.login(token(secret, "dave", 60), "5.6.7.9");
        dave.next();
        dave.next();
        dave.session.close();
        Thread.sleep(500);
        // Same account and IP as before, 500 ms after the close, well inside the delay.
        Client daveAgain = connect();
        daveAgain.login(token(secret, "dave", 60), "5.6.7.9");
        daveAgain.next();
        daveAgain.next();

        String message = logout.poll(15, TimeUnit.SECONDS);
        // Skips other logout messages until carol's arrives or a 15-second poll comes back empty.
        while (message != null && !message.contains("account:carol_w")) {
            message = logout.poll(15, TimeUnit.SECONDS);
        }
        assertTrue(message != null && message.contains("account:carol_w,ip:5.6.7.8"), message);
        assertTrue(System.currentTimeMillis() - closedAt > 9000);
        // Three more seconds cover dave's delay, which began soon after carol's; no message naming
        // dave may appear.
        Thread.sleep(3000);
        assertFalse(logout.stream().anyMatch(published -> published.contains("dave")), logout::toString);
        assertTrue(daveAgain.session.isOpen());

        // Waiting only now, after the logout checks, gives the idle-close rule time to act on the
        // client that never logged in.
        silent.closed.get(30, TimeUnit.SECONDS);
        daveAgain.session.close();
        connection.close();
    }

    @Test
    void logoutTasksAreOrderedByTime() {
        LogoutDelayTask late = new LogoutDelayTask();
        late.setTime(System.currentTimeMillis() + 3600 * 1000);
        LogoutDelayTask early = new LogoutDelayTask();
        early.setTime(System.currentTimeMillis() + 1000);
        // DelayQueue.peek returns the head ordered by delay whether or not it has expired, so the
        // task due in 1 second comes before the one due in an hour.
        assertSame(early, new DelayQueue<>(Arrays.asList(late, early)).peek());
    }

    private Client connect() throws Exception {
        Client client = new Client();
        // The handshake waits up to 5 seconds; the Client object is both the message handler and
        // the holder of its session.
        client.session = new StandardWebSocketClient()
                .doHandshake(client, "ws://127.0.0.1:" + port + "/websocket").get(5, TimeUnit.SECONDS);
        return client;
    }

    private static class Client extends TextWebSocketHandler {
        /**
         * Filled on the socket's thread and read on the test thread with a timeout, which is why
         * it is a blocking queue.
         */
        private final BlockingQueue<String> messages = new LinkedBlockingQueue<>();
        /**
         * Completes with the close status when either side closes the connection.
         */
        private final CompletableFuture<CloseStatus> closed = new CompletableFuture<>();
        private WebSocketSession session;

        @Override
        protected void handleTextMessage(WebSocketSession session, TextMessage message) {
            messages.add(message.getPayload());
        }

        @Override
        public void afterConnectionClosed(WebSocketSession session, CloseStatus status) {
            closed.complete(status);
        }

        String next() throws InterruptedException {
            // Returns null when nothing arrives within 5 seconds, so a missing reply surfaces as a
            // failed assertion.
            return messages.poll(5, TimeUnit.SECONDS);
        }

        void send(String text) throws Exception {
            session.sendMessage(new TextMessage(text));
        }

        void login(String token, String ip) throws Exception {
            // Builds the login JSON by string concatenation; the tokens and IPs used contain no
            // quotes, so nothing needs escaping.
            send("{\"event\":\"1\",\"data\":{\"token\":\"" + token + "\",\"clientIP\":\"" + ip + "\"}}");
        }
    }
}
