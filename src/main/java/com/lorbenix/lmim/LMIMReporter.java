/*
 * Receives the IM SDK's diagnostic reports; LMIMPlugin assigns this singleton to
 * IMDebuger.mReportListener. For connection-state reports it flattens the IMReportConnState fields
 * into a string map keyed by short report names, with some entries fixed at constant values. For
 * message-state reports it copies a fixed set of keys out of the SDK's map into a new one. It
 * keeps no state beyond its lazily created singleton.
 */
package com.lorbenix.lmim;

import android.text.TextUtils;

import com.im.imcore.IMBridger;
import com.im.imhttp.IMHttpRequest;
import com.im.imlogic.LVIMSDK;
import com.im.imtools.IMDebuger;
import com.im.imtools.IMPingTest;

import java.util.HashMap;
import java.util.Map;

public final class LMIMReporter implements IMBridger.IMReportListener, IMDebuger.IMDebugReportListener {
    private static volatile LMIMReporter mSingleton;
    private LMIMReporter() {}
    /**
     * Same double-checked locking as the other singletons: the volatile field lets the unlocked
     * first read see a fully built instance.
     */
    public static LMIMReporter sharedInstance() {
        if (mSingleton == null) {
            synchronized (LMIMReporter.class) {
                if (mSingleton == null) {
                    mSingleton = new LMIMReporter();
                }
            }
        }
        return mSingleton;
    }

    // 连接状态变化的回调
    @Override
    public void onIMReportConnectState(final IMBridger.IMReportConnState state) {
        // A null state, or no logged-in user id from the SDK, ends the report before any field is
        // read, so no map is built without a uid.
        if (state == null) return;
        final String uid = LVIMSDK.sharedInstance().getUserID();
        if (TextUtils.isEmpty(uid)) return;

        final Map<String, String> params = new HashMap();
        // Every value is turned into text with "" + x, so numbers become decimal text and a null
        // reference field becomes the text "null".
        params.put("uid", "" + uid);
        params.put("x", "0");
        params.put("y", "0");
        // Divided by 1000 to turn a millisecond stamp into seconds; for an integer field the
        // remainder is dropped, e.g. 5,999 gives "5".
        params.put("timestamp", "" + state.timestamp / 1000); // 进行了这个domain的探测时间
        params.put("conntype", "" + state.conntype);
        params.put("connstate", "" + state.connstate);
        params.put("nettype", "" + state.nettype);
        params.put("netchangecount", "" + state.netchangecount);
        params.put("netchangedelay", "" + state.netchangedelay);
        params.put("netchangetype", "" + state.netchangetype);
        params.put("host", "" + state.host);
        params.put("dnsip", "" + state.dnsip);
        params.put("port", "" + state.port);
        params.put("parsedelay", "" + state.parse_delay);
        params.put("connectdelay", "" + state.connect_delay);
        params.put("senddelay", "" + state.send_delay);
        params.put("recvdelay", "" + state.recv_delay);
        params.put("fulldelay", "" + state.full_delay); // 这里仅仅是dns连接到tls连接的时间
        params.put("reportnumber", "" + state.report_number);
        params.put("localdns_new", "" + state.localDns);
        params.put("httpdnstype", "0"); // 0 其他dns库，1 集团的全局dns，2 自建的httpdns
        params.put("httpdnsname", "");
        params.put("httpdnsurl", "");  // (此项为httpdnstype=1有效值)
        // Only the magnitude is sent: -12 and 12 both become "12", so the sign the SDK sets does
        // not reach the report.
        params.put("nwsb", "" + Math.abs(state.wifiStrengths)); // wifi的震荡攻击值，该值的绝对值，负值表示震荡攻击
        // The event counts for both networks are fixed at "0" rather than read from state.
        params.put("nwse", "0");   // wifi强度变化检测到震荡攻击的次数
        params.put("nmsb", "" + Math.abs(state.mobileStrengths));  // 移动网络强度震荡攻击值，负值表示震荡攻击，绝对值表示攻击的强度
        params.put("nmse", "0");   // 移动网络周期检测到震荡攻击的次数
        
    }
    // 消息状态的回调
    @Override
    public void onIMReportMessageState(final Map<String, String> params) {
        // A null or empty map is dropped before any copying.
        if (params == null || params.isEmpty()) return;

        // 组织消息
        final Map<String, String> obj = new HashMap();
        // Keys are copied one by one; a key absent from params becomes the text "null" rather than
        // a missing entry, because "" + null concatenates that text.
        obj.put("imtype", "" + params.get("imtype"));
        obj.put("rid", "" + params.get("rid"));
        obj.put("rname", "" + params.get("rname"));
        obj.put("appid", "" + params.get("appid"));
        obj.put("cuid", "" + params.get("cuid"));
        // 消息的状态参数
        obj.put("oid", "" + params.get("oid"));
        obj.put("fid", "" + params.get("fid"));
        obj.put("tid", "" + params.get("tid"));
        obj.put("msgtype", "" + params.get("msgtype"));
        obj.put("diytype", "" + params.get("diytype"));
        obj.put("cmdtype", "" + params.get("cmdtype"));
        obj.put("subtype", "" + params.get("subtype"));
        obj.put("ackcmdtype", "" + params.get("ackcmdtype"));
        obj.put("acksubtype", "" + params.get("acksubtype"));
        obj.put("action", "" + params.get("action"));    // 0: 向服务器发请求(如果这个字段为0，则表示失败)，1: 本地删除/撤回。
        // 重试参数
        obj.put("rinterval", "" + params.get("rinterval"));
        obj.put("rmsginterval", "" + params.get("rmsginterval"));
        obj.put("rpolicy", "" + params.get("rpolicy"));
        obj.put("rswitch", "" + params.get("rswitch"));
        obj.put("rmax", "" + params.get("rmax"));
        obj.put("rcount", "" + params.get("rcount"));
        obj.put("rclear", "" + params.get("rclear"));
        // 统计参数
        obj.put("atotal_request", "" + params.get("atotal_request"));
        obj.put("atotal_response", "" + params.get("atotal_response"));
        obj.put("atotal_received", "" + params.get("atotal_received"));
        obj.put("atotal_distinct_received", "" + params.get("atotal_distinct_received"));
        obj.put("atimeout_request", "" + params.get("atimeout_request"));
        obj.put("atimeout_response", "" + params.get("atimeout_response"));
        obj.put("acancel_request", "" + params.get("acancel_request"));
        obj.put("acancel_response", "" + params.get("acancel_response"));
        obj.put("afailed_request", "" + params.get("afailed_request"));
        obj.put("afailed_response", "" + params.get("afailed_response"));
        obj.put("asuccessed_request", "" + params.get("asuccessed_request"));
        obj.put("asuccessed_response", "" + params.get("asuccessed_response"));
        // 重要时间
        obj.put("monitor_begin_time", "" + params.get("monitor_begin_time"));
        obj.put("monitor_end_time", "" + params.get("monitor_end_time"));
        obj.put("monitor_delay", "" + params.get("monitor_delay"));
        obj.put("first_monitor_begin_time", "" + params.get("first_monitor_begin_time"));
        obj.put("first_monitor_end_time", "" + params.get("first_monitor_end_time"));
        obj.put("first_monitor_delay", "" + params.get("first_monitor_delay"));
    }
    @Override
    public void onIMReportDnsResult(final boolean isQuest, final IMDebuger.IMDebugContext dbgContext, final String domain, final String ipType, final String dnsIP, final String[] ips, final long costTime) {
        // 本地dns的解析状态
        // request/response
    }
    // Http请求的探测结果
    @Override
    public void onIMReportHttpRequest(final boolean isQuest, final IMDebuger.IMDebugContext dbgContext, final IMHttpRequest.CMHttpMonitorData monitorData) {
    }
    // 域名/IP的PING探测结果
    @Override
    public void onIMReportPingResult(final boolean isQuest, final IMDebuger.IMDebugContext dbgContext, final IMPingTest.CMPingContext pingContext) {
        // request/response
        // dbgContext 返回时不要修改已有的相关值
        // pingContext 返回时不要修改已有的相关值
    }
}
