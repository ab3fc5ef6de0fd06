/*
 * Caches one IM user's login token in the app-private SharedPreferences file "cmim", reached
 * through the Application that LVIMSDK holds, so the token can be reused later. saveIMTokenToCache
 * writes uid, token and the current time in milliseconds as "expire". loadCMIMTokenFromCache
 * returns the token only while that stamp is under a week old and the stored uid matches.
 * removeIMTokenCache wipes the file. Failures come back as null or negative codes, and every
 * method needs LVIMSDK to already hold an Application.
 */
package com.lorbenix.lmim;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.im.imlogic.LVIMSDK;

public final class LMIMFastStore {
    private static volatile LMIMFastStore mSingleton;
    private LMIMFastStore() {}
    /**
     * Double-checked locking: the volatile field lets the unlocked first read see a fully built
     * instance, and the lock makes two racing callers share one instance.
     */
    public static LMIMFastStore sharedInstance() {
        if (mSingleton == null) {
            synchronized (LMIMFastStore.class) {
                if (mSingleton == null) {
                    mSingleton = new LMIMFastStore();
                }
            }
        }
        return mSingleton;
    }

    public String loadCMIMTokenFromCache(final String inUid) {
        if (inUid == null || inUid.isEmpty()) {
            return null;
        }
        Context context = LVIMSDK.sharedInstance().getApplication();
        if (context == null) {
            return null;
        }
        final SharedPreferences prefs = context.getSharedPreferences("cmim", Context.MODE_PRIVATE);
        if (prefs == null) {
            return null;
        }
        final String expireTime = prefs.getString("expire", null);
        if (expireTime != null && !expireTime.isEmpty()) {
            // A stored stamp that is not a decimal number makes parseLong throw
            // NumberFormatException out of this method; an absent or empty stamp skips the age
            // check entirely.
            final long time = Long.parseLong(expireTime);
            final long now = System.currentTimeMillis();
            // Taking the absolute value treats a stamp in the future, for example after the device
            // clock is set back, the same as one in the past.
            final long elapsedMillis = Math.abs(now - time); // 相差的毫秒数
            // 7·24·60·60·1000 = 604,800,000, which fits in int before it is widened to long; a
            // stamp saved 8 days ago (691,200,000 ms) is rejected.
            final long MILLISECONDS_WEEK = 7 * 24 * 60 * 60 * 1000; // token失效的毫秒时间
            if (elapsedMillis > MILLISECONDS_WEEK) {
                return null;
            }
        }
        final String uid = prefs.getString("uid", null);
        // The cache holds one user at a time, so asking for a different uid misses instead of
        // returning another user's token.
        if (uid == null || !uid.contentEquals(inUid)) {
            return null;
        }
        final String token = prefs.getString("token", null);
        if (token == null || token.isEmpty()) {
            return null;
        }
        return token;
    }
    /**
     * Clears every key in "cmim", not only the token; apply() writes asynchronously, so 0 means
     * the change was queued, not yet on disk.
     */
    public int removeIMTokenCache() {
        final Context context = LVIMSDK.sharedInstance().getApplication();
        if (context == null) {
            return -1; // 环境没有初始化
        }
        final SharedPreferences sharedPreferences = context.getSharedPreferences("cmim", Context.MODE_PRIVATE);
        if (sharedPreferences == null) {
            return -10; // 环境没有初始化
        }
        final SharedPreferences.Editor editor = sharedPreferences.edit();
        if (editor == null) {
            return -20; // 环境没有初始化
        }
        editor.clear();
        editor.apply();
        return 0;
    }
    public int saveIMTokenToCache(final String uid, final String token) {
        if (TextUtils.isEmpty(uid)) {
            return -1;
        }
        if (TextUtils.isEmpty(token)) {
            return -2; 
        }
        final Context context = LVIMSDK.sharedInstance().getApplication();
        if (context == null) {
            return -3; // 环境没有初始化
        }
        final SharedPreferences sharedPreferences = context.getSharedPreferences("cmim", Context.MODE_PRIVATE);
        if (sharedPreferences == null) {
            return -10; // 环境没有初始化
        }
        final SharedPreferences.Editor editor = sharedPreferences.edit();
        if (editor == null) {
            return -20; // 环境没有初始化
        }
        editor.putString("uid", uid);
        editor.putString("token", token);
        editor.putString("expire", "" + System.currentTimeMillis());
        editor.apply();
        return 0;
    }
}
