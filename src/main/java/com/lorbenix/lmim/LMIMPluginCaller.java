/*
 * Holds the plugin's MethodChannel and pushes received IM messages to Dart as
 * "onIMMessageReceived", always from the main thread.
 */
package com.lorbenix.lmim;

import android.os.Handler;
import android.os.Looper;

import io.flutter.plugin.common.MethodChannel;

import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

public final class LMIMPluginCaller {
    private final static Handler                                 mMainHandler = new Handler(Looper.getMainLooper()); // 强制所有的回调在UI线程被调用
    private final static AtomicReference<MethodChannel>          mMethodChannel      = new AtomicReference<>(null);
    private LMIMPluginCaller () {}

    // inMap: 消息
    // return: 错误码
    public static int callMethodIMMessageReceived(final Map<String, Object> inMap) {
        if (inMap == null || inMap.isEmpty()) {
            return -1; // 非法参数
        }
        final MethodChannel channel = getMethodChannel();
        if (channel == null) {
            return -2; // 内部错误
        }
        // Flutter requires channel calls on the platform main thread and callers may be on any
        // thread; 0 only means the call was queued.
        mMainHandler.post(() -> {
            channel.invokeMethod("onIMMessageReceived", inMap);
        });
        return 0;
    }

    public final static MethodChannel getMethodChannel() {
        return mMethodChannel.get();
    }
    public final static void setMethodChannel(final MethodChannel chan) {
        // First channel wins: once one is set, later channels are ignored, so every message goes
        // to the engine that attached first.
        if (getMethodChannel() != null) return;
        mMethodChannel.set(chan);
    }

}
