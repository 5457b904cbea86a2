package com.altetix.sdk.push.api;

/**
 * What the game registers with SmartPush.registerReceiver to get pushed messages and the device
 * token (as a hex string). Both are called on the main thread.
 */
public interface IMsgReceiver {
    void onMessage(String message);

    void onDeviceToken(String deviceToken);
}
