/*
 * Handles IM module events and fetches an IM token when the SDK asks for one. onQueryIMToken first
 * tries the per-user cache in LMIMFastStore, otherwise posts the app user token to the configured
 * host's getimtoken endpoint, and on success caches the result and hands it to IMCore. An
 * AtomicBoolean marks a query in flight, and under the instance lock the last query time and
 * failure count set a backoff that grows after each failure; LMIMClient resets both through
 * clearQueryState. A token expiry, or an auth failure flagged as one, drops the cached token so
 * the next query goes to the server.
 */
package com.lorbenix.lmim;

import android.os.SystemClock;
import android.text.TextUtils;

import com.im.imcore.IMBridger;
import com.im.imcore.IMCore;
import com.im.imhttp.IMHttpClient;
import com.im.imhttp.IMHttpHelper;
import com.im.imhttp.IMHttpRequest;
import com.im.imhttp.IMHttpResponse;
import com.im.imlogic.IMConfig;
import com.im.imlogic.LVIMSDK;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

public final class LMIMEventProcessor implements IMBridger.IMModuleEventListener, IMBridger.IMUploadLogFilterListener {
    private static volatile LMIMEventProcessor mSingleton = null;
    /**
     * Set when a query is claimed and cleared by the success or failure path of the HTTP listener;
     * checked before the lock as a fast exit and again inside it.
     */
    private final AtomicBoolean mIsQueryingIMToken = new AtomicBoolean(false);
    private String mAppHostDebug;                   // debug模式的服务器
    private String mAppHostRelease;                 // release模式的服务器
    /**
     * Time of the last call that passed the one-second throttle, kept apart from the backoff
     * timer.
     */
    private volatile long mCheckIMTokenTime;        // 检查IMTOKEN的时间计时
    /**
     * Each failure adds 5 s to the wait before the next server query; reset by success and by
     * clearQueryState.
     */
    private volatile long mQueryIMTokenFailedCount; // 查询IMTOKEN失败的次数
    /**
     * Stamped when a query starts and again when it ends; clearQueryState sets it to 0, which lets
     * the next query run once the device has been up longer than the base wait.
     */
    private volatile long mQueryIMTokenTime;        // 查询IMTOKEN的时间计时

    private LMIMEventProcessor() {

    }

    public static LMIMEventProcessor sharedInstance() {
        if (mSingleton == null) {
            synchronized (LMIMEventProcessor.class) {
                if (mSingleton == null) {
                    mSingleton = new LMIMEventProcessor();
                }
            }
        }
        return mSingleton;
    }

    /**
     * Uses the same monitor as the query claim and the HTTP callbacks; the in-flight flag is left
     * alone, so a running query still finishes.
     */
    public void clearQueryState() {
        synchronized (this) {
            mQueryIMTokenTime = 0;
            mQueryIMTokenFailedCount = 0;
        }
    }

    @Override
    public void onIMAuthFailed(String userID, String token, int status, int code, boolean isAuthFail) {
        // Only failures flagged as auth failures drop the cached token.
        if (isAuthFail) {
            onIMTokenExpired(userID, token);
        }
    }

    @Override
    public void onIMAuthSucceed(String userID, String token, long type) {

    }

    @Override
    public void onIMConnected(Object userID) {

    }

    @Override
    public void onIMLosted() {

    }

    @Override
    public void onIMTokenExpired(String userID, String token) {
        // With the cache emptied, the next onQueryIMToken skips the cache and asks the server.
        LMIMFastStore.sharedInstance().removeIMTokenCache();
    }

    @Override
    public void onIMUserKicked(String userID, int status) {

    }

    /**
     * Both log filter callbacks return a new empty map on every call.
     */
    public Map<String, String> onIMUploadLogFilterDirectory(String path) {
        Map<String, String> map = new HashMap<>();
        return map;
    }

    public Map<String, String> onIMUploadLogFilterFile(String filePath) {
        Map<String, String> map = new HashMap<>();
        return map;
    }

    @Override
    public void onQueryIMToken() {
        // 判断是否是重复的查询
        if (mIsQueryingIMToken.get()) {
            return;
        }

        // 调整查询的间隔不能小于1秒,避免频繁查询问题
        long currentTime = SystemClock.elapsedRealtime();
        // The stamp is updated before the later checks, so calls are throttled even when they end
        // without a query; for example calls at 5000 ms and 5600 ms, and the second returns here.
        if (Math.abs(currentTime - mCheckIMTokenTime) < 1 * 1000) {
            return;
        }
        mCheckIMTokenTime = currentTime;

        // IMTOKEN
        String uid = LVIMSDK.sharedInstance().getUserID();
        if (uid == null || uid.isEmpty()) {
            return; //用户非登录状态，不需要查询
        }

        // 先从缓存中获取IMTOKEN
        String imToken = LMIMFastStore.sharedInstance().loadCMIMTokenFromCache(uid);
        // A cache hit applies the token directly and leaves the backoff state untouched.
        if (!TextUtils.isEmpty(imToken)) {
            IMCore.writeLogContent(true, "CMIM_LOAD_TOKEN_FROM_CACHE UID(" + uid + ")");
            IMCore.setIMToken(uid, imToken);
            return;
        }

        // 获取应用的配置，用于判断查询的环境：DEBUG还是RELEASE
        IMConfig config = LVIMSDK.sharedInstance().getConfig();
        if (config == null) {
            return;
        }
        if (config.invalid()) {
            return;
        }

        // 读取查询URL
        String urlWithoutMethod = null;
        // The debug host is used only in debug mode and only if non-empty; otherwise the release
        // host, and with neither set no query happens.
        if (config.mIsDebugMode) {
            urlWithoutMethod = mAppHostDebug;
        }
        if (TextUtils.isEmpty(urlWithoutMethod)) {
            urlWithoutMethod = mAppHostRelease;
        }
        if (TextUtils.isEmpty(urlWithoutMethod)) {
            return;
        }

        // 读取当前登录用户的Token
        LMIMClient client = LMIMClient.sharedInstance();
        String userToken = client.getLoginUserToken();
        // Without the app user token stored by LMIMClient.login there is nothing to exchange.
        if (TextUtils.isEmpty(userToken)) {
            return;
        }

        // 同步锁执行
        synchronized (this) {
            // 判断是否是重复的查询
            if (mIsQueryingIMToken.get()) {
                return;
            }

            // 调整查询计时,仅需要记录查询时间跟多次查询的失败次数,不需要记录请求数据
            currentTime = SystemClock.elapsedRealtime();
            // Wait is 10 s plus 5 s per failure, capped at 3 minutes; for example 3 failures give
            // 25 s, and from 34 failures on the wait stays at 180 s.
            long triggerTime = 10 * 1000;
            if (mQueryIMTokenFailedCount > 0) {
                triggerTime += 5 * 1000 * mQueryIMTokenFailedCount;
                if (triggerTime > 3 * 60 * 1000) {
                    triggerTime = 3 * 60 * 1000;
                }
            }
            if (Math.abs(currentTime - mQueryIMTokenTime) < triggerTime) {
                return;
            }

            // 设置即将查询
            if (!mIsQueryingIMToken.compareAndSet(false, true)) {
                return;
            }

            // 设置新的查询时间
            mQueryIMTokenTime = currentTime;
        }

        // 打印日志
        IMCore.writeLogContent(true, "CMIM_QUERYING_TOKEN(" + uid + ")");

        // 请求服务器
        HashMap params = new HashMap<>();
        params.put("tuid", uid);
        params.put("token", userToken);
        params.put("appKey", LVIMSDK.sharedInstance().getAppKEY() + "");
        params.put("appId", LVIMSDK.sharedInstance().getAppID() + "");
        params.put("appDevId", config.mAppDeviceID + "");
        params.put("appDevType", "2");
        String urlWithMethod = urlWithoutMethod + "/serverapi/getimtoken";
        IMHttpClient.CMHttpEventListener httpListener = new IMHttpClient.CMHttpEventListener() {
            // Counts the failure, restarts the backoff timer from now and releases the in-flight
            // flag, all under the lock used for the claim.
            private void onFailed(int errCode, int bizCode, String bizMessage) {
                IMCore.writeLogContent(true, "CMIM_QUERY_TOKEN_FAILED(" + errCode + "/" + bizCode + ") " + bizMessage);
                synchronized (LMIMEventProcessor.this) {
                    mQueryIMTokenFailedCount += 1;
                    mQueryIMTokenTime = SystemClock.elapsedRealtime(); // 设置新的查询时间
                    mIsQueryingIMToken.set(false);
                }
            }

            @Override
            public void onCMHttpEventFailed(IMHttpRequest request, IMHttpResponse response) {
                // A null response reports -100 for both codes; this is also the path taken when
                // easyPOST refuses the request.
                if (response != null) {
                    onFailed(response.mErrorCode, -100, "HTTP_ERROR " + response.mErrorMsg);
                } else {
                    onFailed(-100, -100, "HTTP_ERROR");
                }
            }

            @Override
            public void onCMHttpEventSuccessed(IMHttpRequest request, IMHttpResponse response) {
                try {
                    int status = 0;
                    int code = 0;
                    JSONObject data = null;
                    String content = response.getStringContent();
                    // An empty body leaves data null and status 0, so it fails as
                    // DATA_OR_STATUS_ERROR; success needs status 200 and a data object with code
                    // 200, a user id and a token.
                    if (content != null && !content.isEmpty()) {
                        JSONObject object = new JSONObject(content);
                        data = object.optJSONObject("data");
                        status = object.optInt("status", 0);
                    }
                    if (data == null || 200 != status) {
                        onFailed(response.mErrorCode, status, "DATA_OR_STATUS_ERROR");
                        return;
                    }

                    //判断响应结果
                    code = data.optInt("code", 0);
                    String responseCMIMUID = data.optString("userId");
                    // optString gives an empty string for a missing key, so the lowercase userid
                    // key is tried when userId is absent or empty.
                    if (responseCMIMUID == null || responseCMIMUID.isEmpty()) {
                        responseCMIMUID = data.optString("userid");
                    }
                    String responseCMIMToken = data.optString("token");
                    if (TextUtils.isEmpty(responseCMIMUID) || TextUtils.isEmpty(responseCMIMToken) || 200 != code) {
                        onFailed(response.mErrorCode, status, "CMIM_DATA_OR_CODE_ERROR(" + code + ")");
                        return;
                    }
                    // A token whose user id differs from the queried uid is rejected, so it is
                    // never applied to another user.
                    if (!responseCMIMUID.contentEquals(uid)) {
                        onFailed(response.mErrorCode, status, "CMIM_DIFFERENT_CURRENT_UID(" + responseCMIMUID + "/" + uid + ")");
                        return;
                    }

                    // 写入到本地缓存
                    IMCore.writeLogContent(true, "CMIM_QUERY_TOKEN_SUCCESSED UID(" + responseCMIMUID + ")");
                    // Cached before being handed to IMCore so later queries are served from the
                    // cache.
                    LMIMFastStore.sharedInstance().saveIMTokenToCache(responseCMIMUID, responseCMIMToken);
                    IMCore.setIMToken(responseCMIMUID, responseCMIMToken);

                    // 状态重置
                    synchronized (LMIMEventProcessor.this) {
                        // Success clears the failure count but still restamps the time, so the
                        // next server query waits the base 10 s.
                        mQueryIMTokenFailedCount = 0;
                        mQueryIMTokenTime = SystemClock.elapsedRealtime(); // 设置新的查询时间
                        mIsQueryingIMToken.set(false);
                    }
                    return;
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                // Reached only when parsing or handling throws; counted as a failure with code
                // -10.
                onFailed(response.mErrorCode, -10, "EXCEPTION");
            }
        };

        // 发送
        if (!IMHttpHelper.easyPOST(urlWithMethod, params, httpListener)) {
            httpListener.onCMHttpEventFailed(null, null);
        }
    }

    /**
     * Either host may be empty; the debug host falls back to the release host at query time.
     */
    public void setHostName(String debug, String release) {
        mAppHostDebug = debug;
        mAppHostRelease = release;
    }
}
