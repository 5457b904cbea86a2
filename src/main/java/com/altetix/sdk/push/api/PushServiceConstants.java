package com.altetix.sdk.push.api;

/**
 * Marks the classes of the push service's side: SmartPush and SmartPushService.
 */
public interface PushServiceConstants {
}
