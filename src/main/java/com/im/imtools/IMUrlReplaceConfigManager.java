/*
 * Loads a remote JSON config that maps original URLs to backup URLs and the HTTP methods each may
 * use, then picks the entry for the device's current network. queryConfig fetches and parses the
 * config once. Listeners that call while it is missing are queued, and all of them are answered
 * when the fetch ends. Parsing turns the shared "olds", "news", "wraps" and "methods" tables into
 * one CMUrlReplaceConfigData per "cfgs" key. Lookups turn wifi country, SIM mcc/mnc or IMSI into a
 * "nets" or "countrys" key that names one of those entries.
 */
package com.im.imtools;

import android.annotation.SuppressLint;
import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Pair;

import com.im.imhttp.IMHttpClient;
import com.im.imhttp.IMHttpHelper;
import com.im.imhttp.IMHttpRequest;
import com.im.imhttp.IMHttpResponse;
import com.im.imlogic.IMBaseHelper;
import com.im.imlogic.IMConfig;
import com.im.imlogic.IMNetworkHelper;
import com.im.imlogic.LVIMSDK;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IMUrlReplaceConfigManager {
	/**
	 * volatile so the double-checked locking in sharedInstance never hands out a half-built
	 * instance.
	 */
	private static volatile IMUrlReplaceConfigManager _singleton = null;
	
	/**
	 * True while a config fetch is running; compareAndSet lets only one caller start it.
	 */
	private final AtomicBoolean mIsPending = new AtomicBoolean(false);
	/**
	 * Listeners waiting for the fetch, guarded by the instance lock and drained by
	 * onConfigQueryCompleted.
	 */
	private final List<CMUrlReplaceConfigQueryListener> mPendingListeners = new ArrayList<CMUrlReplaceConfigQueryListener>();
	
	private IMUrlReplaceConfigManager() {
		
	}
	
	/**
	 * Stays null until initialize succeeds; queryConfig uses null to decide whether to queue and
	 * fetch.
	 */
	String mContent = null;
	long mTimestamp = 0;
	JSONArray mFormatVersions = null;
	JSONArray mConfigUrls = null;
	
	JSONObject mNets = null;
	JSONObject mCountrys = null;
	JSONObject mWraps = null;
	JSONObject mConfigs = null;
	JSONObject mOlds = null;
	JSONObject mNews = null;
	JSONObject mMethods = null;
	
	CMUrlReplaceConfigData mDefault = null;
	
	/**
	 * Parsed entries keyed by their "cfgs" key; values in "nets" and "countrys" name keys in this
	 * map.
	 */
	Map<String, CMUrlReplaceConfigData> mConfigTable = null;
	
	@SuppressLint("MissingPermission")
	private boolean getConfigReal(Context context, CMUrlReplaceConfigQueryListener listener) {
		// Returns false without a listener, since the result can only be delivered through it.
		if(listener == null) {
			return false;
		}
		
		int network_type = IMBaseHelper.getInstance().getNetworkType();
		
		String country = null;
		String mcc = null;
		String mnc = null;
		
		TelephonyManager manager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		if(manager != null) {
			country = manager.getSimCountryIso();
			
			String v = null;
			try {
				v = manager.getSubscriberId();
			} catch (SecurityException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			// The first three IMSI digits are taken as mcc and the next two as mnc, e.g.
			// "46001..." gives mcc "460", mnc "01".
			if(!TextUtils.isEmpty(v)) {
				mcc = v.substring(0, 3);
				mnc = v.substring(3, 5);
			}
		}
		
		// Falls back to the SIM's mcc/mnc string when the IMSI gave nothing.
		if(TextUtils.isEmpty(mcc) || TextUtils.isEmpty(mnc)) {
			IMBaseHelper.IMSimCardInfo sim_card_info = new IMBaseHelper.IMSimCardInfo(true);
			if(!sim_card_info.invalid()) {
				String v = sim_card_info.sim_mcc_mnc[0];
				if(!TextUtils.isEmpty(v)) {
					mcc = v.substring(0, 3);
					mnc = v.substring(3, 5);
				}
			}
		}
		
		// IM_NETWORK_WIFI and any value of 1000 or more take the wifi path. Other positive values
		// take the mobile path. Zero or negative means no network and ends with error -40000.
		if(IMNetworkHelper.IM_NETWORK_WIFI == network_type || network_type >= 1000) {// wifi
			CMUrlReplaceConfigData data = getWrapUrlDataByWifi(country);
			
			// Retries with the "W_?" catch-all only when a country was tried first; with no
			// country the first call already used it.
			if (data == null && !TextUtils.isEmpty(country)) {
				data = getWrapUrlDataByWifi(null);
			}
			
			listener.onCMUrlReplaceConfigQueryResult(0, true, country, mcc, mnc, data);
			
			return true;
		}
		
		if(network_type > IMNetworkHelper.IM_NETWORK_NONE) {// mobile
			CMUrlReplaceConfigData data = getWrapUrlDataByMobile(mcc, mnc);
			if(data != null) {
				listener.onCMUrlReplaceConfigQueryResult(0, false, country, mcc, mnc, data);
				return true;
			}
			
			// Falls back to the "W_?" entry, so error 0 can still come with null data when neither
			// key matches.
			data = getWrapUrlDataByMobile(null, null);
			listener.onCMUrlReplaceConfigQueryResult(0, false, country, mcc, mnc, data);
			
			return true;
		}
		
		listener.onCMUrlReplaceConfigQueryResult(-40000, false, country, mcc, mnc, null);
		
		return false;
	}
	
	/**
	 * error 0 means the config was loaded; data can still be null when no network key matched.
	 */
	public static interface CMUrlReplaceConfigQueryListener {
		public void onCMUrlReplaceConfigQueryResult(int error, boolean is_wifi
				, String country, String mcc, String mnc
				, CMUrlReplaceConfigData data);
	}
	
	private int initialize(String content) {
		if(TextUtils.isEmpty(content)) {
			return -1;
		}
		
		JSONObject o = null;
		try {
			o = new JSONObject(content);
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		if(o == null) {
			return -2;
		}
		
		// optLong yields 0 when "tm" is missing.
		this.mTimestamp = o.optLong("tm");
		
		this.mFormatVersions = o.optJSONArray("fvers");
		if(this.mFormatVersions == null || this.mFormatVersions.length() <= 0) {// fvers 格式版本号
			return -3;
		}
		
		boolean is_valid_format_version = false;
		
		// Any entry equal to "1" accepts the document, whatever else the list holds.
		for(int i = 0; i < this.mFormatVersions.length(); i++) {
			String v = this.mFormatVersions.optString(i);
			if(v == null) {
				continue;
			}
			
			if(v.contentEquals("1")) {
				is_valid_format_version = true;
				break;
			}
		}
		
		if(!is_valid_format_version) {
			return -4;
		}
		
		this.mConfigUrls = o.optJSONArray("urls");
		
		this.mOlds = o.optJSONObject("olds");// 所有原始url key-value表
		this.mNews = o.optJSONObject("news");// 所有备用域名 key-value表
		this.mWraps = o.optJSONObject("wraps");// 所有原始url key, 到所有备用域名key的映射表
		this.mMethods = o.optJSONObject("methods");// 所有url的可用访问方式 key-value表
		
		this.mConfigs = o.optJSONObject("cfgs");// 所有配置列表
		this.mCountrys = o.optJSONObject("countrys");// 所有国家列表
		this.mNets = o.optJSONObject("nets");// 所有网络换信息列表 Wifi, Mobile(mcc/mnc)
		
		// A "def" entry in "methods" overrides this value; a non-numeric one is ignored and 2
		// stays.
		long default_methods = 2;// POST
		if(this.mMethods != null && this.mMethods.length() > 0) {
			String if_cfg = this.mMethods.optString("def");// default method
			if(!TextUtils.isEmpty(if_cfg)) {
				try {
					default_methods = Long.parseLong(if_cfg);
				} catch (NumberFormatException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		
		if(this.mConfigs != null && this.mConfigs.length() > 0) {
			this.mConfigTable = new HashMap<String, CMUrlReplaceConfigData>();
			
			Iterator<String> iterator = this.mConfigs.keys();
			while (iterator.hasNext()) {
				String key = iterator.next();
				JSONObject v = this.mConfigs.optJSONObject(key);
				if(v == null || v.length() <= 0) {
					continue;
				}
				
				// Each entry resolves its wraps against the shared tables. The first entry that
				// fails stops the loop, so later keys stay out of the table while earlier ones
				// remain.
				CMUrlReplaceConfigData data = new CMUrlReplaceConfigData();
				if(data.initialize(v
						, default_methods
						, this.mMethods
						, this.mOlds
						, this.mNews
						, this.mWraps) != 0) {
					break;
				}
				
				this.mConfigTable.put(key, data);
			}
		}
		
		// Set only after every check passes, so a result of -1 to -4 leaves mContent null and the
		// next query fetches again.
		this.mContent = content;
		
		return 0;
	}
	
	private void onConfigQueryCompleted(Context context, int error) {
		// The list is copied and cleared under the lock so listeners are called outside it and a
		// listener that queries again does not see itself queued.
		List<CMUrlReplaceConfigQueryListener> temp_listeners = new ArrayList<CMUrlReplaceConfigQueryListener>();
		synchronized (this) {
			temp_listeners.addAll(this.mPendingListeners);
			this.mPendingListeners.clear();
		}
		
		for(int i = 0; i < temp_listeners.size(); i++) {
			CMUrlReplaceConfigQueryListener listener = temp_listeners.get(i);
			
			if(error != 0) {
				listener.onCMUrlReplaceConfigQueryResult(error, false, null, null, null, null);
			} else {
				getConfigReal(context, listener);
			}
		}
	}
	
	/**
	 * Answers listener with the config for the current network. The first call fetches the config
	 * from the SDK host; calls made while that fetch runs wait for it, and every waiting listener
	 * is answered when it ends. -1 to -4 are initialize's codes, -20000 means no config was
	 * fetched.
	 */
	public void queryConfig(final Context context, CMUrlReplaceConfigQueryListener listener) {
		if(listener == null) {
			return;
		}
		
		synchronized (this) {
			if(this.mContent == null) {
				this.mPendingListeners.add(listener);
				// Nulling the local marks the listener as queued, so it is answered only through
				// onConfigQueryCompleted.
				listener = null;
			}
		}
		
		if(listener != null) {
			getConfigReal(context, listener);
			return;
		}
		
		// Callers that lose the race just wait in the queue for the fetch already running.
		if(!this.mIsPending.compareAndSet(false, true)) {
			return;
		}
		
		IMConfig config = LVIMSDK.sharedInstance().getConfig();
		String url = config.mIsDebugMode ? config.mIMUrlReplaceConfigURL_DEBUG : config.mIMUrlReplaceConfigURL;
		boolean posted = IMHttpHelper.easyGET(url, new HashMap<String, String>(), new IMHttpClient.CMHttpEventListener() {
			@Override
			public void onCMHttpEventSuccessed(IMHttpRequest request, IMHttpResponse response) {
				int error;
				synchronized (IMUrlReplaceConfigManager.this) {
					// Parsing runs under the same lock that queueing uses, so a concurrent query
					// sees mContent either null or fully set.
					error = initialize(response.getStringContent());
				}
				// Cleared before the listeners are answered, so a failed parse lets a later query
				// start a new fetch.
				mIsPending.set(false);
				onConfigQueryCompleted(context, error);
			}
			
			@Override
			public void onCMHttpEventFailed(IMHttpRequest request, IMHttpResponse response) {
				mIsPending.set(false);
				onConfigQueryCompleted(context, -20000);
			}
		});
		// When the request isn't posted, waiting listeners get -20000 at once and the flag is
		// reset for a retry.
		if(!posted) {
			mIsPending.set(false);
			onConfigQueryCompleted(context, -20000);
		}
	}
	
	public static class CMUrlReplaceUrlData {
		// bit: 0 GET
		// bit: 1 POST
		public long mMethods = 0;
		public List<String> mBackupUrls = null;
		
		/**
		 * Only exactly 1 or 3 count; e.g. 2 (POST only) reports false here and true in
		 * isEnablePost.
		 */
		public boolean isEnableGet() {
			return (1 == this.mMethods || 3 == this.mMethods);
		}
		public boolean isEnablePost() {
			return (2 == this.mMethods || 3 == this.mMethods);
		}
	}
	public static class CMUrlReplaceConfigData {
		public String mCheck = null;
		public String mSwitch = null;
		public List<Pair<String, CMUrlReplaceUrlData>> mReplaces = null;
		
		/**
		 * optString in initialize gives "" for a missing "check", which reads as false.
		 */
		public boolean isNeedCheck() {
			if (TextUtils.isEmpty(this.mCheck)) {
				return false;
			}
			return "1".contentEquals(this.mCheck);
		}
		
		public boolean isNeedSwitch() {
			if (TextUtils.isEmpty(this.mSwitch)) {
				return false;
			}
			return "1".contentEquals(this.mSwitch);
		}

		/**
		 * Builds mReplaces as (original URL, backup data) pairs. For wrap "w1" = {"o1":
		 * ["n1","n2"]}, "o1" resolves through config_olds and each of "n1", "n2" through
		 * config_news, giving one pair whose backups keep that order. Returns -1 to -4 when json
		 * or a shared table is missing or empty.
		 */
		public int initialize(JSONObject json
				, long default_methods
				, JSONObject config_methods, JSONObject config_olds, JSONObject config_news, JSONObject config_wraps) {
			if(json == null) {
				return -1;
			}
			
			if(config_olds == null || config_olds.length() <= 0) {
				return -2;
			}
			
			if(config_news == null || config_news.length() <= 0) {
				return -3;
			}
			
			if(config_wraps == null || config_wraps.length() <= 0) {
				return -4;
			}
			
			this.mCheck = json.optString("check");
			this.mSwitch = json.optString("switch");
			
			// Without "wraps" the entry still loads, with mReplaces left null.
			JSONArray ja_wraps = json.optJSONArray("wraps");
			if(ja_wraps == null) {
				return 0;
			}
			
			for(int i = 0; i < ja_wraps.length(); i++) {
				String ts_make_wrap = ja_wraps.optString(i);
				if(TextUtils.isEmpty(ts_make_wrap)) {
					continue;
				}
				
				JSONObject jo_wrap = config_wraps.optJSONObject(ts_make_wrap);
				if(jo_wrap == null || jo_wrap.length() <= 0) {
					continue;
				}
				
				Iterator<String> iterator = jo_wrap.keys();
				while (iterator.hasNext()) {
					String old_key = iterator.next();
					
					String old_url = config_olds.optString(old_key);
					// Old keys with no URL in "olds" are skipped; new keys with no URL in "news"
					// are dropped one by one below.
					if(TextUtils.isEmpty(old_url)) {
						continue;
					}
					
					JSONArray news_json = jo_wrap.optJSONArray(old_key);
					
					final List<String> urls = new ArrayList<String>();
					if(news_json != null) {
						for(int j = 0; j < news_json.length(); j++) {
							String new_key = news_json.optString(j);
							if(TextUtils.isEmpty(new_key)) {
								continue;
							}
							
							String new_url = config_news.optString(new_key);
							if(TextUtils.isEmpty(new_url)) {
								continue;
							}
							
							urls.add(new_url);
						}
					}
					
					// The list is created once an old key resolves, so mReplaces can end up empty
					// but non-null when no backups resolve.
					if(this.mReplaces == null) {
						this.mReplaces = new ArrayList<Pair<String, CMUrlReplaceUrlData>>();
					}
					
					if(!urls.isEmpty()) {
						final CMUrlReplaceUrlData data = new CMUrlReplaceUrlData();
						
						data.mMethods = default_methods;
						data.mBackupUrls = urls;
						
						// A per-URL entry in "methods", keyed by the old key, overrides the
						// default.
						if(config_methods != null && config_methods.length() > 0) {
							String if_cfg = config_methods.optString(old_key);
							if(!TextUtils.isEmpty(if_cfg)) {
								try {
									data.mMethods = Long.parseLong(if_cfg);
								} catch (NumberFormatException e) {
									e.printStackTrace();
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}
						
						this.mReplaces.add(new Pair<String, CMUrlReplaceUrlData>(old_url, data));
					}
				}
			}
			
			return 0;
		}
	}
	
	public static IMUrlReplaceConfigManager sharedInstance() {
		if(_singleton == null) {
			synchronized (IMUrlReplaceConfigManager.class) {
				if(_singleton == null) {
					_singleton = new IMUrlReplaceConfigManager();
				}
			}
		}
		
		return _singleton;
	}
	
	public long getConfigTimestamp() {
		return this.mTimestamp;
	}
	
	/**
	 * Returns the "urls" array as strings in order, or null when it is absent or empty.
	 */
	public String[] getConfigWrapUrls() {
		if(this.mConfigUrls == null || this.mConfigUrls.length() <= 0) {
			return null;
		}
		
		String[] array = new String[this.mConfigUrls.length()];
		for(int i = 0; i < this.mConfigUrls.length(); i++) {
			array[i] = this.mConfigUrls.optString(i);
		}
		
		return array;
	}

	public CMUrlReplaceConfigData getWrapUrlDataByCountry(String country) {
		if(this.mCountrys == null || this.mCountrys.length() <= 0 || this.mConfigTable == null || this.mConfigTable.isEmpty()) {
			return null;
		}
		
		// A country made only of digits, such as "460", is looked up as "?".
		country = TextUtils.isDigitsOnly(country) ? "?" : country;
		
		String key = this.mCountrys.optString(country.toUpperCase());
		if(TextUtils.isEmpty(key)) {
			return null;
		}
		
		CMUrlReplaceConfigData data = this.mConfigTable.get(key);
		if(data == null) {
			return null;
		}
		
		return data;
	}
	
	public CMUrlReplaceConfigData getWrapUrlDataByMobile(String mcc, String mnc) {
		if(this.mNets == null || this.mNets.length() <= 0 || this.mConfigTable == null || this.mConfigTable.isEmpty()) {
			return null;
		}
		
		// With both mcc and mnc the key is e.g. "W_46001"; otherwise the "W_?" catch-all is used.
		String ts_make_net = "W_?";// W_?, I_?
		if(!TextUtils.isEmpty(mcc) && !(TextUtils.isEmpty(mnc))) {
			ts_make_net = "W_" + mcc;
			ts_make_net += mnc;
		}
		
		String key = this.mNets.optString(ts_make_net.toUpperCase());
		if(TextUtils.isEmpty(key)) {
			return null;
		}
		
		CMUrlReplaceConfigData data = this.mConfigTable.get(key);
		if(data == null) {
			return null;
		}
		
		return data;
	}
	
	public CMUrlReplaceConfigData getWrapUrlDataByMobileIMSI(String imsi) {
		if(this.mNets == null || this.mNets.length() <= 0 || this.mConfigTable == null || this.mConfigTable.isEmpty()) {
			return null;
		}
		
		String ts_make_net = "I_?";// W_?, I_?
		if(!TextUtils.isEmpty(imsi)) {
			// e.g. IMSI "46001..." is looked up as "I_46001..."; with none the key is "I_?".
			ts_make_net = "I_" + imsi;
		}
		
		String key = this.mNets.optString(ts_make_net.toUpperCase());
		if(TextUtils.isEmpty(key)) {
			return null;
		}
		
		CMUrlReplaceConfigData data = this.mConfigTable.get(key);
		if(data == null) {
			return null;
		}
		
		return data;
	}
	
	public CMUrlReplaceConfigData getWrapUrlDataByWifi(String country) {
		if(this.mNets == null || this.mNets.length() <= 0 || this.mConfigTable == null || this.mConfigTable.isEmpty()) {
			return null;
		}
		
		String ts_make_net = "W_?";// W_?, I_?
		if(!TextUtils.isEmpty(country)) {
			// e.g. country "cn" becomes key "W_CN"; null or empty uses "W_?".
			ts_make_net = "W_" + country.toUpperCase();
		}
		
		String key = this.mNets.optString(ts_make_net.toUpperCase());
		if(TextUtils.isEmpty(key)) {
			return null;
		}
		
		CMUrlReplaceConfigData data = this.mConfigTable.get(key);
		if(data == null) {
			return null;
		}
		
		return data;
	}
	
	/**
	 * Caches the "def" entry in mDefault after the first hit; release clears the cache.
	 */
	public CMUrlReplaceConfigData getWrapUrlDataDefault() {
		if(this.mDefault != null) {
			return this.mDefault;
		}
		
		if(this.mConfigTable == null || this.mConfigTable.isEmpty()) {
			return null;
		}
		
		this.mDefault = this.mConfigTable.get("def");
		
		return this.mDefault;
	}
	
	/**
	 * With mContent null again, the next queryConfig fetches and parses the config anew.
	 */
	public void release() {
		this.mContent = null;
		this.mTimestamp = 0;
		
		this.mConfigUrls = null;
		this.mNets = null;
		this.mCountrys = null;
		this.mConfigs = null;
		this.mWraps = null;
		this.mOlds = null;
		this.mNews = null;
		
		this.mDefault = null;
		
		this.mConfigTable = null;
	}
}
