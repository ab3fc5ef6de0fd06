/*
 * Static handlers behind the plugin's Dart method calls. Each pulls named arguments out of the
 * MethodCall, calls the LMIMClient singleton and replies through Result. init, login and logout
 * reply at once with the client's return value. sendMessage converts the Dart map to an IMMsg and
 * replies from the SDK's send callback when the send is accepted, or immediately with the error
 * code when it is refused.
 */
package com.lorbenix.lmim;

import android.app.Application;

import com.im.imcore.IMBridger;
import com.im.imlogic.IMMsg;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;

public final class LMIMPluginHandler {
    private LMIMPluginHandler () {}
    /**
     * Codes are stored as decimal strings, e.g. (-2, 0) gives {ecode:"-2", rcode:"0"}, the same
     * shape sendMessage replies with.
     */
    public static Map<String, Object> buildCommonResult (int inECode, int inRCode) {
        Map<String, Object> result = new HashMap();
        result.put("ecode", "" + inECode);
        result.put("rcode", "" + inRCode);
        return result;
    }
    // 初始化
    //    参数: appId，String类型
    //    参数: appKey，String类型
    //    参数: deviceId，String类型
    //    参数: appHostDebug，String类型
    //    参数: appHostRelease，String类型
    //    参数: sdkHostDebug，String类型
    //    参数: sdkHostRelease，String类型
    //    参数: debugMode，布尔类型（true:调试模式，false:发布模式）
    //    Map<String, Object> { String, String } appId, appKey, deviceId, appHostDebug, appHostRelease, sdkHostDebug, sdkHostRelease, Boolean debugMode = false
    public static void initIMSdk (Application application, MethodCall call, MethodChannel.Result result) {
        final String appId          = (String)call.argument("appId");
        final String appKey         = (String)call.argument("appKey");
        final String deviceId       = (String)call.argument("deviceId");
        final String appHostDebug   = (String)call.argument("appHostDebug");
        final String appHostRelease = (String)call.argument("appHostRelease");
        final String sdkHostDebug   = (String)call.argument("sdkHostDebug");
        final String sdkHostRelease = (String)call.argument("sdkHostRelease");
        // Boolean.TRUE.equals turns a missing or non-boolean debugMode into false without
        // throwing; the String casts above instead throw ClassCastException on a non-string value
        // and yield null for a missing key.
        final boolean debugMode     = Boolean.TRUE.equals(call.argument("debugMode"));

        // The app host pair goes to the event processor, while only the SDK host pair reaches
        // LMIMClient.init.
        LMIMEventProcessor.sharedInstance().setHostName(appHostDebug, appHostRelease);
        result.success(LMIMClient.sharedInstance().init(application, deviceId, appId, appKey, sdkHostDebug, sdkHostRelease, debugMode));
    }
    // 登录
    //    参数: uid，String类型
    //    参数: token，String类型
    //    参数: country，String类型
    //    Map<String, Object> { String, String } uid, token, country
    public static void login (Application application, MethodCall call, MethodChannel.Result result) {
        final String uid = (String)call.argument("uid");
        final String token = (String)call.argument("token");
        final String country = (String)call.argument("country");         // 国家和地区

        result.success(LMIMClient.sharedInstance().login(uid, token, country));
    }
    // 退出
    public static void logout (Application application, MethodCall call, MethodChannel.Result result) {
        result.success(LMIMClient.sharedInstance().logout());
    }
    // 主动发送消息
    //    参数: msg，MAP字典结构
    //    Map<String, Object> msg
    public static void sendMessage (Application application, MethodCall call, MethodChannel.Result result) {
        // The whole argument payload is the message map, not a keyed argument, so Dart must pass
        // the map itself as the call's arguments.
        final Map<String, Object> msg = (Map)call.arguments;
        final IMMsg imsg = LMIMClient.mapToMsg(msg);
        final int ret = LMIMClient.sharedInstance().sendMessage(imsg, null, new IMBridger.IMSendMessageListener() {
            @Override
            public void onIMSendMessageCallback(final int ecode, final int rcode, final String desc, final IMMsg fixmsg, final Object lparam) {
                Map<String, Object> data = new HashMap();
                data.put("ecode", "" + ecode);
                data.put("rcode", "" + rcode);            
                final Map<String, Object> msg = LMIMClient.msgToMap(fixmsg);
                data.put("msg", msg);
                result.success(data);
            }
        });
        // A zero return means the send was accepted and the callback above will deliver the reply;
        // replying here as well would answer the call twice, which Flutter rejects.
        if (ret == 0) return; // 等到回调
        // 发送出错，直接返回错误
        Map<String, Object> data = new HashMap();
        data.put("ecode", "" + ret);
        // rcode is fixed at "0" because a send refused locally has no server response; the unsent
        // imsg is echoed back so Dart can match the failure to its message.
        data.put("rcode", "0");       
        final Map<String, Object> tmpMsg = LMIMClient.msgToMap(imsg);
        data.put("msg", tmpMsg);
        result.success(data);
    }
}
