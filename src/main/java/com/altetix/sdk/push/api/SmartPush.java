/*
 * Static entry point of a push and analytics SDK. registerService installs a crash handler, then
 * starts the push service and binds to it. On connection a Messenger is handed to the service,
 * which sends back push payloads and device tokens. These are passed to the single IMsgReceiver
 * set through registerReceiver, while the record methods delegate to DataRecorder or GameInfo.
 */
package com.altetix.sdk.push.api;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import cn.obvotor.module.collect.util.error.NGDSCrashHandler;

import unnamed.DataRecorder;
import unnamed.GameInfo;
import unnamed.LogLevel;
import unnamed.PushLog;

public class SmartPush implements PushServiceConstants {
	/**
	 * Guards registerService so that only its first call in the process has any effect.
	 */
	private static boolean firstRegistration = true;
	/**
	 * Holds at most one receiver; registering again replaces it, and messages that arrive while it
	 * is null are dropped.
	 */
	private static IMsgReceiver receiver;
	private static MasterServiceConnection serviceConnection = new MasterServiceConnection();

	static class MasterServiceConnection implements ServiceConnection {
		private static Messenger serviceMessenger;

		private MasterServiceConnection() {
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			Log.i("PUSH", "master service connected");
			serviceMessenger = new Messenger(service);
			try {
				// Sends message code 1 with replyTo set to a Messenger for a new
				// PushMessageHandler, giving the service a channel back; that handler uses the
				// looper of the thread running this callback, the main thread for service
				// connections.
				Message msg = Message.obtain(null, 1);
				msg.replyTo = new Messenger(new PushMessageHandler());
				serviceMessenger.send(msg);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			Log.i("PUSH", "master service disconnected");
			// Clearing the messenger stops nothing else; no rebinding is attempted here.
			serviceMessenger = null;
		}
	}

	static class PushMessageHandler extends Handler {
		private PushMessageHandler() {
		}

		@Override
		public void handleMessage(Message msg) {

			// Code 3 carries a push payload and code 5 a device token, both as the string under
			// "key_data" in the message data; other codes go to the default Handler.
			switch (msg.what) {
			case 3:
				dispatchPushMessage(msg);
				break;
			case 5:
				dispatchDeviceToken(msg);
				break;
			default:
				super.handleMessage(msg);
				break;
			}
		}

		private void dispatchPushMessage(Message msg) {
			String jsonStr = msg.getData().getString("key_data");
			if (receiver != null) {
				receiver.onMessage(jsonStr);
			}
		}

		private void dispatchDeviceToken(Message msg) {
			String deviceToken = msg.getData().getString("key_data");
			if (receiver != null) {
				receiver.onDeviceToken(deviceToken);
			}
		}

	}

	public static final void registerReceiver(IMsgReceiver receiver) {
		SmartPush.receiver = receiver;
	}

	public static final void unRegisterReceiver() {
		SmartPush.receiver = null;
	}

	public static final void registerService(Context context) {
		if (!firstRegistration)
			return;
		firstRegistration = false;

		// The application context is used so the crash handler and the binding do not hold on to
		// an activity.
		final Context appContext = context.getApplicationContext();
		// Crashes are reported from now on, then handed to the handler that was there before.
		Thread.setDefaultUncaughtExceptionHandler(new NGDSCrashHandler(appContext,
				Thread.getDefaultUncaughtExceptionHandler()));

		// Starting the service as well as binding keeps it running after the binding goes away.
		Intent serviceIntent = new Intent(appContext, SmartPushService.class);
		appContext.startService(serviceIntent);

		Intent bindIntent = new Intent(appContext, SmartPushService.class);
		appContext.bindService(bindIntent, serviceConnection, Context.BIND_AUTO_CREATE);
	}

	public static void bindDevice(Context context, String deviceToken, String playerId) {
		// Both values must be non-empty; the intent then carries action code 1 and the player id
		// under "key_playerid".
		if (TextUtils.isEmpty(playerId) || TextUtils.isEmpty(deviceToken)) {
			PushLog.info("SmartPushApi", "Illegal argument");
			return;
		}

		Context appContext = context.getApplicationContext();
		Intent serviceIntent = new Intent(appContext, SmartPushService.class);
		serviceIntent.putExtra("key_action", 1);
		serviceIntent.putExtra("key_playerid", playerId);
		appContext.startService(serviceIntent);
		
		Intent bindIntent = new Intent(appContext, SmartPushService.class);
		// Binds with the same shared connection object that registerService uses.
		appContext.bindService(bindIntent, serviceConnection, Context.BIND_AUTO_CREATE);
	}

	public static void setDebugMode(boolean isDebugable) {
		// Debug mode logs at level V; otherwise the level is NONE.
		if (isDebugable) {
			PushLog.setLevel(LogLevel.V);
		} else {
			PushLog.setLevel(LogLevel.NONE);
		}
	}

	public static void onActivityPause(Context context) {
		DataRecorder.recordPause(context);
	}

	public static void onActivityResume(Context context) {
		DataRecorder.recordResume(context);
	}

	public static void recordLogin(Context context, String playerId) {
		DataRecorder.recordLogin(context, playerId);
	}

	public static void recordLogout(Context context) {
		DataRecorder.recordLogout(context);
	}

	/**
	 * Server and channel values are stored on GameInfo and need no context.
	 */
	public static void recordServer(String serverId, String serverName) {
		GameInfo.setServerId(serverId);
		GameInfo.setServerName(serverName);
	}

	public static void recordChannel(String channelId, String channelName) {
		GameInfo.setChannelId(channelId);
		GameInfo.setChannelName(channelName);
	}

	public static void recordPay(Context context, String playerId, float amount, String paymentChannel, String currency, int coinAmount, String orderId, int level) {
		DataRecorder.recordPayment(context, playerId, amount, paymentChannel, currency, coinAmount, orderId, level);
	}

	public static void recordPlayerStartTime(Context context, String playerId, int playerLevel) {
		DataRecorder.recordLevelJoin(context, playerId, playerLevel);
	}

	public static void recordPlayerEndTime(Context context, String playerId, int playerLevel) {
		DataRecorder.recordLevelLeave(context, playerId, playerLevel);
	}

	public static void recordMissionStartTime(Context context, String playerId, String missionId, String missionName) {
		DataRecorder.recordMissionStart(context, playerId, missionId, missionName);
	}

	public static void recordMissionEndTime(Context context, String playerId, String missionId, String missionName) {
		DataRecorder.recordMissionEnd(context, playerId, missionId, missionName);
	}

	public static void recordConsumption(Context context, String playerId, String itemId, String itemName, int itemAmount, int coinAmount) {
		DataRecorder.recordConsumption(context, playerId, itemId, itemName, itemAmount, coinAmount);
	}

	public static void recordCoinAmount(Context context, String playerId, int coinAmount) {
		DataRecorder.recordCoin(context, playerId, coinAmount);
	}

}
