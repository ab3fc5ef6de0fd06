/*
 * Classifies the current connection for the SDK by asking the platform's ConnectivityManager,
 * through the Application held by IMBaseHelper. Every fresh query overwrites one shared cached
 * answer. A caller can ask for that answer to skip the system call, and it is replaced only by a
 * later uncached call.
 */
package com.im.imlogic;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The active network as the SDK sees it: type IM_NETWORK_NONE (0), IM_NETWORK_WIFI (1, also
 * ethernet) or IM_NETWORK_MOBILE (2, any other connected network).
 */
public final class IMNetworkHelper {
    public static final int IM_NETWORK_NONE   = 0;
    public static final int IM_NETWORK_WIFI   = 1;
    public static final int IM_NETWORK_MOBILE = 2;

    public static class IMNetworkInfo {
        public int type = IM_NETWORK_NONE;

        public boolean isAvailable() {
            return type > IM_NETWORK_NONE;
        }
    }

    /**
     * volatile, so a result stored by one thread is seen by another; fresh queries that run at the
     * same time simply overwrite each other.
     */
    private static volatile IMNetworkInfo mLastInfo;

    private IMNetworkHelper() {}

    /**
     * Reads the active network from the ConnectivityManager of IMBaseHelper's Application (type 0
     * without one). With useCache the last answer is returned when there is one.
     */
    @SuppressWarnings("deprecation")
    public static IMNetworkInfo getCurrentNetworkInfo(boolean useCache) {
        // Read once into a local, so the null check and the return see the same object.
        IMNetworkInfo last = mLastInfo;
        if (useCache && last != null) {
            return last;
        }
        IMNetworkInfo info = new IMNetworkInfo();
        Application app = IMBaseHelper.getInstance().getApplication();
        try {
            ConnectivityManager manager = app == null ? null : (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo active = manager == null ? null : manager.getActiveNetworkInfo();
            if (active != null && active.isConnected()) {
                int type = active.getType();
                // Any other connected type, such as TYPE_MOBILE or TYPE_VPN, maps to
                // IM_NETWORK_MOBILE.
                info.type = (type == ConnectivityManager.TYPE_WIFI || type == ConnectivityManager.TYPE_ETHERNET) ? IM_NETWORK_WIFI : IM_NETWORK_MOBILE;
            }
        } catch (RuntimeException e) { // SecurityException without ACCESS_NETWORK_STATE
            e.printStackTrace();
        }
        // Failed lookups are cached too, as type NONE.
        mLastInfo = info;
        return info;
    }
}
