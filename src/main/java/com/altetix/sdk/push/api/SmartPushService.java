/*
 * Keeps a push connection open and passes device tokens and push messages to one bound client.
 * onCreate starts the shared IO loop, registers as a SmartPushReceiver observer, configures the
 * PushClient and schedules a repeating alarm; onDestroy undoes these steps. A client binds, then
 * sends what 1 with a replyTo messenger; the service keeps that messenger and sends tokens to it
 * as what 5 and data messages as what 3. Token and result callbacks are reposted to handler before
 * reaching the client. Start commands with key_action 1 or 2 register a player through
 * DeviceBindTask.
 */
package com.altetix.sdk.push.api;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.PowerManager;
import android.os.RemoteException;
import android.text.TextUtils;

import com.altetix.sdk.push.ui.SmartPushNotification;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AppConfig;
import unnamed.DeviceBindTask;
import unnamed.HexUtil;
import unnamed.IoLoop;
import unnamed.NetWorkUtil;
import unnamed.PushClient;
import unnamed.PushConfig;
import unnamed.PushDeviceInfo;
import unnamed.PushInfo;
import unnamed.PushLog;
import unnamed.PushProtocol;
import unnamed.TokenListener;

public class SmartPushService extends Service implements TokenListener, PushServiceConstants, SmartPushReceiver.Listener {
	/**
	 * Binder handed out by onBind; messages that clients send through it are dispatched to
	 * IncomingHandler.
	 */
	final Messenger messenger = new Messenger(new IncomingHandler());
	final FallbackHandler handler = new FallbackHandler();
	/**
	 * Reply channel of the last client that sent what 1, or null before that and after what 2. A
	 * later registration replaces the earlier one, and every send is skipped while this is null.
	 */
	Messenger clientMessenger;
	/**
	 * Set by onCreate and cancelled by onDestroy.
	 */
	private static PendingIntent alarmIntent;

	class IncomingHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Registers the client and sends any stored token at once, so a client that binds
			// after the token arrived still receives it.
			case 1:
				clientMessenger = msg.replyTo;
				sendDeviceToken();
				break;
			case 2:
				clientMessenger = null;
				break;
			default:
				super.handleMessage(msg);
			}
		}
	}

	private void sendDeviceToken() {
		byte[] deviceToken = PushDeviceInfo.getInstance(this)
				.getDeviceTokenBytes();
		// A null or empty token sends nothing; the client then gets the token later through
		// onTokenReceived.
		if (deviceToken != null && deviceToken.length > 0) {
			String deviceTokenStr = HexUtil.toHexString(deviceToken);
			sendTokenToClient(deviceTokenStr);
		}
	}

	/**
	 * Handles no message types of its own; it only runs the Runnables that the token and result
	 * callbacks post.
	 */
	class FallbackHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			default:
				super.handleMessage(msg);
			}
		}
	}

	PushClient pushClient;

	@Override
	public IBinder onBind(Intent intent) {
		return messenger.getBinder();
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes the system call onRebind when clients bind again after all of them
		// unbound.
		return true;
	}

	@Override
	public void onRebind(Intent intent) {
		super.onRebind(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		PushLog.init(this);
		try {
			IoLoop loop = IoLoop.getInstance();
			// The loop is a shared singleton, so a recreated service reuses a loop that is still
			// running instead of preparing it again.
			if (!loop.isAlive()) {
				loop.prepare();
				loop.start();
			}
		} catch (IOException e) {
			e.printStackTrace();
			PushLog.info("PushSv", "registerService io loop fail");
			// Returning here skips the observer registration, the PushClient setup and the alarm.
			return;
		}
		// Refreshes network state before initPushClient checks isConnected.
		NetWorkUtil.updateNetworkInfo(this);
		SmartPushReceiver.addObserver(this);
		initPushClient();
		alarmIntent = scheduleAlarm(this);
	}

	private void initPushClient() {
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		PowerManager.WakeLock wakelock = pm.newWakeLock(
				PowerManager.PARTIAL_WAKE_LOCK, "master service");
		// Not reference counted, so one release frees the lock however many times it was acquired.
		wakelock.setReferenceCounted(false);
		pushClient = new PushClient(this, wakelock);
		byte[] deviceToken = PushDeviceInfo.getInstance(this)
				.getDeviceTokenBytes();
		// Without a stored token the client starts without one; a token received later is stored
		// by onTokenReceived.
		if (null != deviceToken) {
			pushClient.setToken(deviceToken);
			PushLog.info("PushSv", "token:" + HexUtil.toSpacedHex(deviceToken));
		}
		pushClient.setProtocol(PushConfig.PROTOCOL_3);
		pushClient.setPort(6225);
		String appid = AppConfig.getAppId(this);
		String appkey = AppConfig.getAppKey(this);
		// A non-numeric or null app id makes Long.parseLong throw NumberFormatException, which is
		// not caught here.
		pushClient.setAppId(Long.parseLong(appid));
		pushClient.setAppKey(appkey);
		// While offline no connection is attempted; refreshConnection connects once it is called
		// with the network up.
		if (NetWorkUtil.isConnected()) {
			pushClient.connect();
		}
	}

	// 定时器
	private static PendingIntent scheduleAlarm(Context appContext) {
		// Sends a repeating broadcast with a custom action to SmartPushReceiver, first at the
		// current time and then about every 360000 ms (6 minutes). The repeat is inexact, so the
		// system may shift it. A second call with the same intent and request code 0 yields an
		// equal PendingIntent, which replaces the earlier alarm.
		AlarmManager alarmMgr = (AlarmManager) appContext
				.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(appContext, SmartPushReceiver.class);
		intent.setAction("cn.obvotor.android.intent.alarm");
		PendingIntent alarmIntent = PendingIntent.getBroadcast(appContext, 0,
				intent, 0);

		Calendar calendar = Calendar.getInstance();

		alarmMgr.setInexactRepeating(AlarmManager.RTC_WAKEUP,
				calendar.getTimeInMillis(), 360000L, alarmIntent);
		return alarmIntent;
	}

	private static void cancelAlarm(Context appContext, PendingIntent alarm) {
		AlarmManager alarmMgr = (AlarmManager) appContext
				.getSystemService(Context.ALARM_SERVICE);
		// AlarmManager matches the alarm by PendingIntent equality, so the intent must match the
		// one used in scheduleAlarm.
		alarmMgr.cancel(alarm);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		PushLog.info("PushSv", "on registerService command");
		// The system restarts a sticky service with a null intent, which carries no action to
		// handle.
		if (intent == null)
			return START_STICKY;
		// A missing extra gives 0, which falls to the default branch.
		int action = intent.getIntExtra("key_action", 0);
		switch (action) {
		case 1:
			handlePlayerIntent(intent);
			break;
		case 2:
			// Reuses the player id stored by an earlier action 1, then makes each IO loop wakeup
			// flush the push client.
			registerPlayer(PushDeviceInfo.getInstance(this).getPlayerIdOnBind());
			IoLoop.getInstance().setWakeupListener(new IoLoop.WakeupListener() {

				@Override
				public void onWakeup() {
					PushLog.info("PushSv", "ioloop thread wakeup");
					pushClient.flush();
				}
			});
			break;
		default:
			return START_STICKY;
		}
		return START_STICKY;
	}

	private void handlePlayerIntent(Intent intent) {
		String playerId = intent.getStringExtra("key_playerid");
		// Stores the id before registering, even when it is empty, so a later action 2 reads this
		// value.
		PushDeviceInfo.getInstance(this).setPlayerIdOnBind(playerId);
		registerPlayer(playerId);
	}

	private void registerPlayer(String playerId) {
		if (TextUtils.isEmpty(playerId)) {
			PushLog.error("bind", "playerId is null");
			return;
		}
		// Uploads only when PushDeviceInfo reports that the binding still needs it.
		if (PushDeviceInfo.getInstance(this).needsUpload()) {
			new DeviceBindTask(this, playerId).execute();
		}
	}

	@Override
	public void refreshConnection() {
		// Disconnects before reconnecting so that an old connection is dropped; without a network
		// it only disconnects.
		if (NetWorkUtil.isConnected()) {
			pushClient.disconnect();
			pushClient.connect();
		} else {
			pushClient.disconnect();
		}

	}

	@Override
	public void onTokenReceived(final byte[] deviceToken) {
		// Saves the token right away; only the send to the client waits on handler.
		PushDeviceInfo.getInstance(this).setDeviceToken(deviceToken);
		handler.post(new Runnable() {
			@Override
			public void run() {
				sendTokenToClient(HexUtil.toHexString(deviceToken));
			}
		});
	}

	private void sendTokenToClient(String deviceToken) {
		if (null != clientMessenger) {
			// What 5 carries the hex token under key_data, while sendMessageToClient uses what 3
			// with the same key.
			Message m = Message.obtain(null, 5);
			m.getData().putString("key_data", deviceToken);
			try {
				clientMessenger.send(m);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	private void sendMessageToClient(String jsonMsg) {
		if (null != clientMessenger) {
			Message m = Message.obtain(null, 3);
			m.getData().putString("key_data", jsonMsg);
			try {
				clientMessenger.send(m);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	public void handleNotification(PushProtocol.TokenResult result) {
		String json;
		try {
			json = new String(result.payload, Charset.forName("UTF-8"));
			JSONObject jsonObject = new JSONObject(json);
			PushInfo pushInfo = new PushInfo(jsonObject);
			PushLog.info("PushSv", "receive notification:" + pushInfo.getContent());
			if (pushInfo.getType() == 5) {
				sendMessageToClient(pushInfo.getContent());
			} else {
				new SmartPushNotification(this).showNotification(pushInfo);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onResult(final PushProtocol.TokenResult result) {
		// Parsing and showing the notification run on handler's thread, not on the thread that
		// delivered the result.
		handler.post(new Runnable() {
			@Override
			public void run() {
				handleNotification(result);
			}
		});
	}

	@Override
	public void onDestroy() {
		PushLog.info("PushSv", "master service destroy");
		// Both are null when onCreate stopped after the IO loop failed to prepare.
		if (null != pushClient) {
			pushClient.disconnect();
		}
		SmartPushReceiver.removeObserver(this);
		if (null != alarmIntent) {
			cancelAlarm(this, alarmIntent);
		}
		super.onDestroy();
	}
}
