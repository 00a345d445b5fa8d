/*
 * Tracks WebSocket connections from open to close and lets other code push text messages to them.
 * Each new connection gets a timestamped not-logged-in record, and the scheduled sweep closes it
 * if no login message arrives within 20 seconds. A login event with a valid JWT moves the session
 * into the logged-in set and maps its id to an "account_ip" string. When such a session closes, a
 * logout task due 10 seconds later is queued, and a later login for the same account and IP asks
 * the queue to remove a task built from those values. All collections and the counter are static,
 * so every instance of this handler shares them.
 */
package com.talberel.base.websoket;

import cn.hutool.core.util.StrUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.talberel.base.LogoutDelayQueue;
import com.talberel.base.LogoutDelayTask;
import com.talberel.base.bo.WebSocketMsgBO;
import com.talberel.base.bo.WebSocketSessionRecordBO;
import com.talberel.base.service.I18NService;
import com.talberel.base.util.RedisPublishUtil;
import com.talberel.base.util.UserSessionUtils;
import com.talberel.wbs.http.ResultMessage;
import com.talberel.wbs.jwt.JwtUtil;

import io.netty.util.internal.ConcurrentSet;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.socket.CloseStatus;
import org.springframework.web.socket.TextMessage;
import org.springframework.web.socket.WebSocketHandler;
import org.springframework.web.socket.WebSocketMessage;
import org.springframework.web.socket.WebSocketSession;

@RestController
public class WebSocketMsgHandler implements WebSocketHandler {

	private static Logger logger = LoggerFactory.getLogger(WebSocketMsgHandler.class);
	/**
	 * Incremented only when a connection opens with a known remote address; decremented both on
	 * close and on transport error, so one failing connection may lower it twice.
	 */
	private static AtomicInteger onlineCount = new AtomicInteger(0);

	@Autowired
	public I18NService i18NService;
	@Autowired
	private UserSessionUtils userSessionUtils;
	@Autowired
	private RedisPublishUtil redisPublishUtil;

	private static final String CHANNEL = "logout";

	/**
	 * Sessions whose token passed JwtUtil.verify; this is the set that sendMessageToAllUsers
	 * iterates.
	 */
	private volatile static ConcurrentSet<WebSocketSession> loginedSessionRecord = new ConcurrentSet<WebSocketSession>();

	/**
	 * One record per open connection that has not yet attempted login; removed on a login attempt,
	 * close, transport error, or by closeUnLoginSession.
	 */
	private volatile static ConcurrentSet<WebSocketSessionRecordBO> unLoginSessionRecord = new ConcurrentSet<WebSocketSessionRecordBO>();
	/**
	 * Session id to "account_ip"; webSocketSessionMap is kept in step with it only through
	 * saveUserSession and removeUserSession.
	 */
	private volatile static Map<String, String> userSession = new ConcurrentHashMap<>();
	private volatile static Map<String, WebSocketSession> webSocketSessionMap = new ConcurrentHashMap<>();

	@Override
	public void afterConnectionClosed(WebSocketSession session, CloseStatus status) throws Exception {

		logger.info("receive websocket colse connection request,and session:" + session);
		loginedSessionRecord.remove(session);
		String sessionId = session.getId();
		if (userSession.containsKey(sessionId)) {
			String accountIp = userSession.get(sessionId);
			String account = StrUtil.subBefore(accountIp, "_", true);
			String ip = StrUtil.subAfter(accountIp, "_", true);
			removeUserSession(sessionId);
			// Only sessions that completed login have a userSession entry, so only they schedule a
			// delayed logout task.
			addTask(account, ip);
		}
		int onlineNum = subOnlineCount();
		WebSocketSessionRecordBO webSocketSessionRecordBO = findUnloginWebSocketSessionRecordBO(session);
		if (webSocketSessionRecordBO != null) {
			unLoginSessionRecord.remove(webSocketSessionRecordBO);
		}

		logger.info("Close a webSocket:" + session + " Current connection number: " + onlineNum);

	}

	@Override
	public void afterConnectionEstablished(WebSocketSession session) throws Exception {
		InetSocketAddress inetAddress = session.getRemoteAddress();
		if (inetAddress != null) {
			String remoteClient = inetAddress.getAddress().toString().substring(1);
			logger.info("receive websocket open connection request,and remoteClient:" + remoteClient);
			int onlineNum = addOnlineCount();
			logger.info("Open a WebSocket. Current connection number: " + onlineNum);
			// The record's creation time is what closeUnLoginSession compares against; the reply
			// then sends event "1" with the client's address.
			unLoginSessionRecord.add(new WebSocketSessionRecordBO(System.currentTimeMillis(), session));
			WebSocketMsgBO msg = new WebSocketMsgBO("1", remoteClient, null);
			String message = JSON.toJSONString(msg);
			session.sendMessage(new TextMessage(message));
		} else {
			logger.info("afterConnectionEstablished receive inetAddress is null");
		}
	}

	/**
	 * 接客户端消息 event:1 登录 heart 心跳
	 */
	@Override
	public void handleMessage(WebSocketSession session, WebSocketMessage<?> message) throws Exception {
		// The whole payload must be a JSON object; anything else throws here before any state
		// changes.
		JSONObject msg = JSON.parseObject(message.getPayload().toString());
		InetSocketAddress inetAddress = session.getRemoteAddress();
		if (inetAddress != null) {
			logger.info("receive message, event:" + msg.getString("event"));
			WebSocketMsgBO webSocketMsgBO = JSON.toJavaObject(msg, WebSocketMsgBO.class);
			int onlineNum = 0;
			if ("1".equals(webSocketMsgBO.getEvent())) {
				// The pending record is dropped on any login attempt, so the sweep no longer
				// applies even if the token is rejected; a rejected session is closed directly
				// below instead.
				WebSocketSessionRecordBO webSocketSessionRecordBO = findUnloginWebSocketSessionRecordBO(session);
				if (webSocketSessionRecordBO != null) {
					unLoginSessionRecord.remove(webSocketSessionRecordBO);
				}
				// A login message without a "data" object fails here with a NullPointerException,
				// since getJSONObject returns null.
				String token = msg.getJSONObject("data").getString("token");
				String ip = msg.getJSONObject("data").getString("clientIP");
				// 校验token
				if (JwtUtil.verify(token)) {
					if (!loginedSessionRecord.contains(session)) {
						loginedSessionRecord.add(session);
					}
					logger.info("login success a WebSocket,and client IP:" + ip);
					String retMsg = JSON.toJSONString(ResultMessage.createSuccessResult());
					session.sendMessage(new TextMessage(retMsg));
					String account = JwtUtil.getClaim(token, "account");
					// saveUserSession keeps the first mapping for a session id, so a repeated
					// login on the same connection does not replace the stored account or IP.
					saveUserSession(session.getId(), account + "_" + ip, session);
					removeTask(account, ip);
				} else {
					// token过期或其它错误
					session.close();
					logger.info("login failed,and client IP:" + ip);
				}

				// onlineNum is the local initialised to 0, not the shared counter.
				logger.info("loginedSessionRecord:" + loginedSessionRecord.size() + " unLoginSessionRecord:" + unLoginSessionRecord.size() + " onlineNum:" + onlineNum);
			} else if ("heart".equals(webSocketMsgBO.getEvent())) {
				// Heartbeats are answered with the literal text "heart"; events other than "1" and
				// "heart" are ignored.
				session.sendMessage(new TextMessage("heart"));
			}
		} else {
			logger.info("handleMessage receive inetAddress is null");
		}

	}

	private void removeTask(String account, String ip) {
		LogoutDelayTask task = buildTask(account, ip);
		LogoutDelayQueue.getInstance().remove(task);
	}

	private void addTask(String account, String ip) {
		LogoutDelayTask task = buildTask(account, ip);
		LogoutDelayQueue.getInstance().add(task);
	}

	private LogoutDelayTask buildTask(String account, String ip) {

		LogoutDelayTask delayTask = new LogoutDelayTask();
		delayTask.setAccount(account);
		delayTask.setChannel(CHANNEL);
		delayTask.setRedisPublishUtil(redisPublishUtil);
		// Due time is 10 seconds after the call: a close at 1,000,000 ms gives a task due at
		// 1,010,000 ms.
		delayTask.setTime(System.currentTimeMillis() + 10 * 1000);
		delayTask.setIp(ip);
		return delayTask;
	}

	/**
	 * 传输出错处理
	 */
	@Override
	public void handleTransportError(WebSocketSession session, Throwable exception) throws Exception {
		logger.error("Exception occurs on webSocket connection. disconnecting....", exception);

		// Unlike afterConnectionClosed, this path leaves userSession and webSocketSessionMap
		// untouched and queues no logout task.
		WebSocketSessionRecordBO webSocketSessionRecordBO = findUnloginWebSocketSessionRecordBO(session);
		if (webSocketSessionRecordBO != null) {
			unLoginSessionRecord.remove(webSocketSessionRecordBO);
		}
		if (session.isOpen()) {
			session.close();
		}
		loginedSessionRecord.remove(session);
		subOnlineCount();
	}

	/**
	 * 广播消息
	 */
	public void sendMessageToAllUsers(TextMessage message) {
		// A send failure on one session is logged and the loop continues with the rest.
		for (WebSocketSession webSocketSession : loginedSessionRecord) {
			try {
				if (webSocketSession.isOpen()) {
					webSocketSession.sendMessage(message);
					logger.info("sendMessageToAllUsers success! and message:" + message.getPayload());
				}
			} catch (Exception e) {
				logger.error("sendMessageToAllUsers have one exception", e);
			}
		}
	}

	/**
	 * 是否分包
	 */
	@Override
	public boolean supportsPartialMessages() {
		// Returning true lets the container deliver a message in fragments, while handleMessage
		// parses each payload it receives as a complete JSON object.
		return true;
	}

	/**
	 * 增加在线数
	 * 
	 * @return
	 */
	private int addOnlineCount() {
		return onlineCount.incrementAndGet();
	}

	/**
	 * 减少在线数
	 * 
	 * @return
	 */
	private int subOnlineCount() {
		// Keeps the counter from going below zero: at 0 it returns 0 rather than -1.
		if (onlineCount.get() != 0) {
			return onlineCount.decrementAndGet();
		} else {
			return onlineCount.get();
		}
	}

	/**
	 * 根据session定位未登录前的记录
	 * 
	 * @param session
	 * @return
	 */
	private WebSocketSessionRecordBO findUnloginWebSocketSessionRecordBO(WebSocketSession session) {
		// Linear scan matching on session equality; returns null when the session has no pending
		// record.
		for (WebSocketSessionRecordBO webSocketSessionRecordBO : unLoginSessionRecord) {
			if (webSocketSessionRecordBO.getWebSocketSession().equals(session)) {
				return webSocketSessionRecordBO;
			}
		}
		return null;
	}

	/**
	 * Runs 5 seconds after the previous run ends. A record created at t=0 and seen at t=25,000 ms
	 * exceeds the 20,000 ms limit and is closed.
	 */
	@Scheduled(fixedDelay = 5000)
	public void closeUnLoginSession() {
		List<WebSocketSessionRecordBO> delList = new ArrayList<>();
		for (WebSocketSessionRecordBO webSocketSessionRecordBO : unLoginSessionRecord) {
			long createTime = webSocketSessionRecordBO.getCreateTime();
			long curTime = System.currentTimeMillis();
			if (curTime - createTime > 20 * 1000L) {
				try {
					logger.info("start to close webSocketSessionRecordBO:" + webSocketSessionRecordBO);
					webSocketSessionRecordBO.getWebSocketSession().close();
					delList.add(webSocketSessionRecordBO);
				} catch (Exception e) {
					logger.error("deleteUnLoginSession have one exception", e);
				}

			}
		}
		// Removal happens after the loop. A record whose close threw was never added to delList,
		// so it stays and is retried on the next sweep.
		deleteUnLoginSession(delList);
	}

	private void deleteUnLoginSession(List<WebSocketSessionRecordBO> delList) {
		try {
			for (WebSocketSessionRecordBO webSocketSessionRecordBO : delList) {
				unLoginSessionRecord.remove(webSocketSessionRecordBO);
			}
		} catch (Exception e) {
			logger.error("deleteUnLoginSession have one exception", e);
		}

	}

	/**
	 * 存一份用户的webSocketSession相关信息
	 * 
	 * @param sessionId
	 * @param accountIp
	 * @param session
	 */
	private synchronized void saveUserSession(String sessionId, String accountIp, WebSocketSession session) {
		// Synchronized on this instance, as are removeUserSession and the lookup block in
		// sendMegToUserSession, so the two maps are changed together.
		if (!userSession.containsKey(sessionId)) {
			userSession.put(sessionId, accountIp);
			webSocketSessionMap.put(sessionId, session);
		}
	}

	private synchronized void removeUserSession(String sessionId) {
		if (userSession.containsKey(sessionId)) {
			userSession.remove(sessionId);
			webSocketSessionMap.remove(sessionId);
		}
	}

	public void sendMegToUserSession(String userName, TextMessage message) {
		// Uses the IP of the current user from UserSessionUtils to pick the target connection.
		String currUserIp = userSessionUtils.getCurrUserIp();
		sendMegToUserSession(userName, currUserIp, message);
	}

	public void sendMegToUserSession(String userName, String ip, TextMessage message) {
		// Every session whose value equals "userName_ip" exactly receives the message, so several
		// connections for the same account and IP all get it.
		for (Map.Entry<String, String> entry : userSession.entrySet()) {
			if (entry.getValue().equals(userName + "_" + ip)) {
				String sessionId = entry.getKey();
				// 全局控制只有单线程可进入此处
				synchronized (this) {
					WebSocketSession session = webSocketSessionMap.get(sessionId);
					// A session removed between the scan and this lookup yields null and is
					// skipped.
					if (session != null) {
						try {
							session.sendMessage(message);
						} catch (IOException e) {
							logger.error("send message :[{}] to user : [{}] error", message.toString(), userName);
							e.printStackTrace();
						}
					}
				}
			}
		}
	}

}
