/*
 * Caches the device's ANDROID_ID in a static field, reading it from secure settings once per
 * process under a class lock; LMIMClient.init uses it when no device id is given.
 */
package com.lorbenix.lmim;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

public final class LMIMDevice {
    private volatile static String mAppDeviceID = null;

    private LMIMDevice() {

    }

    public static String getAndroidId(Context application) {
        if (TextUtils.isEmpty(mAppDeviceID)) {
            synchronized (LMIMDevice.class) {
                if (mAppDeviceID == null) {
                    mAppDeviceID = Settings.Secure.getString(application.getContentResolver(), Settings.Secure.ANDROID_ID);
                }
            }
        }
        return mAppDeviceID;
    }
}
