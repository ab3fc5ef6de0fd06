/*
 * Flutter plugin entry point that bridges the Dart channel "lmim_plugin" to the native IM SDK.
 * Constructing the plugin wires the SDK's report, message, event and log-filter listeners to this
 * package's singletons. Attaching to an engine opens the channel, keeps the Application for the
 * handlers and hands the channel to LMIMPluginCaller for native-to-Dart calls. onMethodCall routes
 * each Dart method name to a static LMIMPluginHandler method, which answers through the given
 * Result.
 */
package com.lorbenix.lmim;

import android.app.Application;
import android.os.Build;

import com.im.imlogic.LVIMSDK;
import com.im.imtools.IMDebuger;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public class LMIMPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler {
    /// 配置消息通道
    private MethodChannel                   mChannel;
    private Application mApplication;
    public LMIMPlugin() {
        configIMSdk();
    }
    /**
     * Static, so once it is set, later plugin instances in the same process skip re-registering
     * the listeners.
     */
    private static volatile boolean mIsIMSDKConfiged = false;
    private static int configIMSdk() { // return：错误码
        if (mIsIMSDKConfiged) return 0;

        IMDebuger.mReportListener = LMIMReporter.sharedInstance();
        LVIMSDK.sharedInstance().setGlobalReceiveMessageListener(LMIMDispatcher.sharedInstance());
        LVIMSDK.sharedInstance().setEventListener(LMIMEventProcessor.sharedInstance());
        LVIMSDK.sharedInstance().setUploadLogFilterListener(LMIMEventProcessor.sharedInstance());

        mIsIMSDKConfiged = true;

        return 0;
    }
    @Override
    public void onAttachedToEngine(FlutterPlugin.FlutterPluginBinding flutterPluginBinding) {
        mChannel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "lmim_plugin");
        mChannel.setMethodCallHandler(this);
        mApplication = (Application) flutterPluginBinding.getApplicationContext();

        // 设置好方法调用返回的管理接口
        LMIMPluginCaller.setMethodChannel(mChannel);
    }

    @Override
    public void onDetachedFromEngine(FlutterPlugin.FlutterPluginBinding binding) {
        // Only incoming calls are cut off here; LMIMPluginCaller keeps the channel it was given.
        mChannel.setMethodCallHandler(null);
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        if (call.method.equals("getPlatformVersion")) {
            result.success("Android " + Build.VERSION.RELEASE);
        } else if(call.method.equals("init")){
            LMIMPluginHandler.initIMSdk(mApplication, call, result);
        } else if(call.method.equals("login")){
            LMIMPluginHandler.login(this.mApplication, call, result);
        } else if(call.method.equals("logout")){
            LMIMPluginHandler.logout(this.mApplication, call, result);
        }  else if(call.method.equals("sendMessage")){
            LMIMPluginHandler.sendMessage(this.mApplication, call, result);
        } else {
            // Names other than the five above get notImplemented, which surfaces as
            // MissingPluginException on the Dart side.
            result.notImplemented();
        }
    }
}
