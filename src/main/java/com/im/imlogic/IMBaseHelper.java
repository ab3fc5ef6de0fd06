/*
 * Acts as the process-wide helper behind the IM layer: it resolves app identity (package, version,
 * signing SHA-1, keys), builds cache, log and media paths under an IM folder in the app's cache
 * directory, and sends the config, message-monitor, session, unread-message, push-report and
 * user-log HTTP requests. Most request maps start from getHttpCommonParams, which signs the app
 * id, key, a timestamp and a random nonce. The config and monitor queries each keep a pending
 * flag, a failure counter and a last-attempt time, all guarded by the instance lock, so at most
 * one request of a kind is in flight and retries back off. setApplication and setIMAppIDKey are
 * needed first, since the context and key getters return null without them. User-log upload zips
 * the logs on a worker thread, uploads the zip, then reports the download URL to a report
 * endpoint.
 */
package com.im.imlogic;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;

import com.google.gson.Gson;

import com.im.imcore.IMBridger;
import com.im.imcore.IMCore;
import com.im.imhttp.IMHttpClient;
import com.im.imhttp.IMHttpHelper;
import com.im.imhttp.IMHttpRequest;
import com.im.imhttp.IMHttpResponse;
import com.im.imlogic.uploader.IMUploadListener;
import com.im.imlogic.uploader.IMUploadTokenModel;
import com.im.imlogic.uploader.IMUploaderContext;
import com.im.imlogic.uploader.IMUploaderHelper;
import com.im.imlogic.utils.LvImLogs;
import com.im.libimcore.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton reached through getInstance; all instance state lives in this one object shared by
 * every caller, and the query bookkeeping fields are changed under this object's monitor.
 */
public final class IMBaseHelper {
    private static final String TAG = "IMBaseHelper";
    
    /**
     * Held weakly, so getApplication yields null both before setApplication and after the
     * Application has been collected; every context-dependent getter checks for that and returns
     * null or 0.
     */
    private WeakReference<Application> mApp;
    /**
     * Per-process counter appended to each media file name by getCacheMediaFileName;
     * incrementAndGet keeps names distinct even when two calls share a millisecond and the same
     * random part.
     */
    private final AtomicInteger mMediaFileIndex = new AtomicInteger(0);
    
    // cache files dir
    private String mCachePath;
    
    // meta data
    private String mMetaAppID;
    /**
     * Each of the three keys is written once by setIMAppIDKey and never reset; getAppKEY picks
     * between the debug and release key according to the SDK config.
     */
    private String mMetaAppDebugKEY;
    private String mMetaAppReleaseKEY;
    
    // private data
    private String mAppPackageName;
    /**
     * Zero means not yet read; getAppVersionCode caches only a positive value, so a version code
     * of 0 is looked up again on each call.
     */
    private long mAppVersionCode;
    private String mAppVersionName;
    /**
     * Uppercase hex SHA-1 of the first signing certificate, filled lazily by getAppSignSHA1 and
     * written under the instance lock.
     */
    private String mAppSignSHA1;
    private String mOSVersion;
    
    // query config
    private int mQueryIMConfigFailedCount = 0;
    /**
     * True from the moment queryIMConfig starts a request until its listener reports success or
     * failure; while it is true, further queryIMConfig calls return -10.
     */
    private boolean mQueryIMConfigPending = false;
    /**
     * Time of the last started config query, or of the last resetQueryState; the back-off window
     * in queryIMConfig is measured from here.
     */
    private long mQueryIMConfigTime = 0;
    /**
     * Base wait between config queries; each recorded failure adds one second, with the total
     * capped at 180000 ms.
     */
    private final long mQueryIMConfigInterval = 3000;//milliseconds
    
    // query message monitor
    private int mQueryIMMessageMonitorFailedCount = 0;
    /**
     * Monitor-query counterpart of mQueryIMConfigPending; set by queryMessageMonitorConfig and
     * cleared by its listener or when the GET cannot be started.
     */
    private boolean mQueryIMMessageMonitorPending = false;
    private long mQueryIMMessageMonitorTime = 0;
    /**
     * Base wait between monitor queries; each recorded failure adds five seconds, with the same
     * 180000 ms cap as the config query.
     */
    private final long mQueryIMMessageMonitorInterval = 15000;//milliseconds
    
    // upload user log
    private long mUploadUserLogTime;
    /**
     * Set while a user-log upload is in progress; the uploader callbacks and the early-failure
     * paths in uploadUserLog clear it again.
     */
    private boolean mUploadingUserLogState;
    
    // IM request listener
    public interface IMRequestStatListener {
        /**
         * Called once per finished config, monitor, session or unread-message request, with the
         * success flag, the response timestamp minus the request timestamp as delay, and on
         * failure a request/response dump as message plus the monitor exception.
         */
        public void onIMRequest(String url, boolean success, long delay, long requestTime, long responseTime,
                                int errorCode, String message, Throwable throwable);
    }
    /**
     * Caller-supplied sink set by setIMRequestStatListener; may be null, in which case statistics
     * are dropped.
     */
    private IMRequestStatListener mIMRequestStatListener;
    /**
     * Every query listener reports to this fixed forwarder rather than to mIMRequestStatListener
     * directly, so the sink can be swapped or cleared at any time without touching requests in
     * flight.
     */
    private IMRequestStatListener defaultIMRequestStatListener = new IMRequestStatListener() {
        @Override
        public void onIMRequest(String url, boolean success, long delay, long requestTime, long responseTime,
                                int errorCode, String message, Throwable throwable) {
            // Copying the field into a local first means a concurrent
            // setIMRequestStatListener(null) between the null check and the call cannot cause a
            // NullPointerException.
            IMRequestStatListener requestStatListener = mIMRequestStatListener;
            if(requestStatListener != null) {
                requestStatListener.onIMRequest(url, success, delay, requestTime, responseTime, errorCode, message, throwable);
            }
        }
    };
    
    // private constructor
    private IMBaseHelper() {
        mUploadingUserLogState = false;
        mUploadUserLogTime = 0;
        mIMRequestStatListener = null;
    }
    
    // single instance
    private static volatile IMBaseHelper _instance = null;
    /**
     * Double-checked locking: the volatile field lets the unsynchronized first check see a fully
     * built instance, and the lock makes sure only one instance is ever created.
     */
    public static IMBaseHelper getInstance() {
        if(_instance == null) {
            synchronized(IMBaseHelper.class) {
                if(_instance == null) {
                    _instance = new IMBaseHelper();
                }
            }
        }
        return _instance;
    }
    
    /**
     * Delete a file or a directory tree
     */
    public boolean DeleteFolder(String sPath) {
        // Returns false for a missing path; otherwise dispatches to deleteFile for a regular file
        // or to the recursive deleteDirectory, and passes that result back.
        boolean flag = false;
        File file = new File(sPath);
        if (!file.exists()) {
            return flag;
        }
        if (file.isFile()) {
            return deleteFile(sPath);
        }
        else {
            return deleteDirectory(sPath);
        }
    }

    /**
     * delete file
     * 
     * @param sPath
     * @return
     */
    public boolean deleteFile(String sPath) {
        boolean flag = false;
        File file = new File(sPath);
        // Only regular files are deleted here; a directory path returns false without touching
        // anything.
        if (file.isFile() && file.exists()) {
            flag = file.delete();
        }
        return flag;
    }
    
    /**
     * delete directory
     * 
     * @param sPath
     * @return
     */
    public boolean deleteDirectory(String sPath) {
        if (!sPath.endsWith(File.separator)) {
            sPath = sPath + File.separator;
        }
        
        File dirFile = new File(sPath);
        
        if (!dirFile.exists() || !dirFile.isDirectory()) {
            return false;
        }
        
        // Children are removed depth first; the first file or subdirectory that cannot be deleted
        // stops the walk and the method returns false, so entries already removed stay gone and
        // the rest remain in place.
        boolean flag = true;
        File[] files = dirFile.listFiles();
        
        for (int i = 0; i < files.length; i++) {
            if (files[i].isFile()) {
                flag = deleteFile(files[i].getAbsolutePath());
                if (!flag) {
                    break;
                }
            }
            else {
                flag = deleteDirectory(files[i].getAbsolutePath());
                if (!flag) {
                    break;
                }
            }
        }
        if (!flag) {
            return false;
        }
        // The directory itself is deleted only after all children succeeded, since File.delete
        // fails on a non-empty directory.
        if (dirFile.delete()) {
            return true;
        }
        else {
            return false;
        }
    }
    
    /**
     * remove file
     * @param fname
     * @return
     */
    public static int removeFile(String fname) {
        // Return codes: 0 when the file was deleted or did not exist, -1 for a null or empty name,
        // -2 when the path is not a regular file such as a directory, -3 when delete fails.
        int ret = 0;
        
        // The do { } while(false) block lets each check break straight to the single return below.
        do
        {
            if(TextUtils.isEmpty(fname)) {
                ret = -1;
                break;
            }
            
            File file = new File(fname);
            if(!file.exists()) {
                ret = 0;
                break;
            }
            
            if(!file.isFile()) {
                ret = -2;
                break;
            }
            
            if(!file.delete()) {
                ret = -3;
                break;
            }
        } while(false);
        
        return ret;
    }
    
    /**Read the file content */
    public static byte[] readFileBuffer(String fname, int MaxLength) {
        // Returns the whole file as a byte array, or null when the name is empty, the file is
        // missing or not a regular file, it cannot be opened, its size is 0 or not below
        // MaxLength, or fewer bytes than expected could be read.
        byte[] buf = null;
        FileInputStream file_stream = null;
           
        do
        {
            if(TextUtils.isEmpty(fname)) {
                break;
            }
            
            File file = new File(fname);
            if(!file.exists()) {
                break;
            }
            
            if(!file.isFile()) {
                break;
            }
            
            int read_count = 0;
            try {
                file_stream = new FileInputStream(file);
                // available() on a freshly opened file stream serves as the file size, and the
                // buffer below is sized from it.
                read_count = file_stream.available();
                
            } catch (FileNotFoundException e1) {
                e1.printStackTrace();
            } catch (Exception e2) {
                e2.printStackTrace();
            } catch (Throwable thr) {
                thr.printStackTrace();
            }
            if(file_stream == null) {
                break;
            }
             
            // Example: with MaxLength 1024 a 1023-byte file is read, while a 1024-byte file
            // returns null; an empty file also returns null.
            if(read_count <= 0 || read_count >= MaxLength) {//limit max read buffer size
                break;
            }
            
            try {
                buf = new byte[read_count];
            } catch (Exception e) {  
                e.printStackTrace();  
            } catch (Throwable thr) {
                thr.printStackTrace();
            }
            
            if(buf == null) {
                break;
            }
            
            int buf_offset = 0;
            // A read may return fewer bytes than asked, so the loop fills the buffer from
            // buf_offset. A zero-length read waits 10 ms before retrying; a read error ends the loop.
            do
            {
                int read_try_count = read_count - buf_offset;
                try {
                    int nSize = file_stream.read(buf, buf_offset, read_try_count);
                    
                    if(-1 == nSize) {//EOF
                        break;
                    } else if(nSize > 0) {
                        buf_offset += nSize;
                    } else {
                        Thread.sleep(10);
                    }
                    
                } catch (IOException e) {
                    e.printStackTrace();
                    break;
                } catch (Exception e) {
                    e.printStackTrace();
                } catch (Throwable thr) {
                    thr.printStackTrace();
                }
                
            }while(buf_offset < read_count);
            
            // An early EOF or an I/O error leaves buf_offset short of read_count, so a partly
            // filled buffer is never returned.
            if(buf_offset < read_count) {
                buf = null;
                break;
            }
        } while(false);
        
        // The stream is closed on every path that opened it, including the early breaks for size
        // and allocation.
        if(file_stream != null) {
            try {
                file_stream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        
        return buf;
    }
    
    /**Write the file content */
    public static int writeFileBuffer(String fname, byte[] buf, int offset, int len, boolean append) {
        // Return codes: 0 on success, -1 empty name, -2 null or empty buffer, -3 offset outside
        // the buffer, -4 bad length, -10 the file could not be opened, -20 to -22 the write threw
        // an I/O error, another exception or another throwable.
        int errcode = 0;
        
        do
        {
            if(TextUtils.isEmpty(fname)) {
                errcode = -1;
                break;
            }
            
            if(buf == null || buf.length <= 0) {
                errcode = -2;
                break;
            }
            
            if(offset < 0 || offset >= buf.length) {
                errcode = -3;
                break;
            }
            
            // The slice must lie inside buf: with a 10-byte buffer, offset 8 and len 2 pass, while
            // offset 8 and len 3 give -4.
            if(len <= 0 || (offset + len) > buf.length) {
                errcode = -4;
                break;
            }
            
            File file = new File(fname);
            // When not appending, an existing file is deleted before a fresh stream is opened, so
            // the result holds only this slice.
            if(!append && file.exists()) {
                file.delete();
            }
            
            FileOutputStream out_stream = null;
            try {
                out_stream = new FileOutputStream(file, append);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (Exception e2) {
                e2.printStackTrace();
            } catch (Throwable thr) {
                thr.printStackTrace();
            }
            if(out_stream == null) {
                errcode = -10;
                break;
            }
            
            do
            {
                try {
                    out_stream.write(buf, offset, len);
                } catch (IOException e) {
                    e.printStackTrace();
                    errcode = -20;
                    break;
                } catch (Exception e2) {
                    e2.printStackTrace();
                    errcode = -21;
                    break;
                } catch (Throwable thr) {
                    thr.printStackTrace();
                    errcode = -22;
                    break;
                }
            } while(false);
            
            // The stream is closed even after a failed write; the error code set by the write is
            // kept.
            try {
                out_stream.close();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            } catch (Throwable thr) {
                thr.printStackTrace();
            }
        } while(false);
        
        return errcode;
    }
    
    /**Remove all directory files */
    public static int removeDirectory(String path, boolean delete) {
        // Returns -1 for a null or empty path; otherwise the result of the File overload on that
        // path.
        int errcode = -1;
        
        do
        {
            if(path == null || path.isEmpty()) {
                break;
            }
            
            File folder = new File(path);
            errcode = removeDirectory(folder, delete);
        } while(false);
        
        return errcode;
    }
    
    /**Remove all direcotry files */
    public static int removeDirectory(File folder, boolean delete) {
        // Return codes: -1 for a null folder, 0 when it is missing, not a directory or emptied
        // successfully, -10 when an empty folder could not be deleted, -20 when a child file
        // remains, -30 when a subdirectory fails, -40 when the folder itself remains.
        int errcode = -1;
        
        do
        {
            if(folder == null) {
                break;
            }
            
            if(!folder.exists()) {
                errcode = 0;
                break;
            }
            
            if(!folder.isDirectory()) {
                errcode = 0;
                break;
            }
                
            File[] files = folder.listFiles();
            if(files == null || files.length <= 0) {
                if(delete && !folder.delete()) {
                    errcode = -10;
                    break;
                }
                
                errcode = 0;
                break;
            }
                
            do
            {
                boolean fail_exit = false;
                for (int i = 0; i < files.length; i++) {
                    if(files[i].isFile()) {
                        // A failed delete counts only if the file still exists afterwards, so a
                        // file removed by someone else in the meantime is not an error.
                        if(!files[i].delete() && files[i].exists()) {
                            errcode = -20;
                            fail_exit = true;
                            break;
                        }
                    } else if(files[i].isDirectory()) {
                        // Subdirectories are always removed whole, since the recursion passes
                        // true; the delete flag only decides whether the top folder itself
                        // survives, which is how removeCacheMediaFile empties a tree but keeps its
                        // root.
                        errcode = removeDirectory(files[i], true);
                        if(errcode != 0) {
                            errcode = -30;
                            fail_exit = true;
                            break;
                        }
                    }
                }
                
                if(fail_exit) {
                    break;
                }
                
                if(delete && !folder.delete() && folder.exists()) {
                    errcode = -40;
                    break;
                }
                
                errcode = 0;
            } while(false);
        } while(false);
        
        return errcode;
    }
    
    /** Set IM AppID, releaseKey, debugKey, only allow call once */
    public void setIMAppIDKey(String appId, String releaseKey, String debugKey) {
        // All three arguments are validated before any field is set, so a rejected call changes
        // nothing.
        if (TextUtils.isEmpty(appId)) {
            throw new IllegalArgumentException("appId is empty!");
        }

        if (TextUtils.isEmpty(releaseKey)) {
            throw new IllegalArgumentException("releaseKey is empty!");
        }

        if (TextUtils.isEmpty(debugKey)) {
            throw new IllegalArgumentException("debugKey is empty!");
        }

        // Once a call has succeeded every later call throws here, because these fields are never
        // cleared.
        if (!TextUtils.isEmpty(mMetaAppID)) {
            throw new IllegalArgumentException("appId is already set!");
        }

        if (!TextUtils.isEmpty(mMetaAppReleaseKEY)) {
            throw new IllegalArgumentException("releaseKey is already set!");
        }

        if (!TextUtils.isEmpty(mMetaAppDebugKEY)) {
            throw new IllegalArgumentException("debugKey is already set!");
        }
            
        mMetaAppID = appId;
        mMetaAppDebugKEY = debugKey;
        mMetaAppReleaseKEY = releaseKey;
    }
    
    /** Get IM AppID */
    public String getAppID() {
        return mMetaAppID;
    }
    
    /**Get IM AppKEY */
    public String getAppKEY() {
        // The release key is returned when no config exists yet; the debug key only when a config
        // exists and its mIsDebugMode is set.
        IMConfig config = LVIMSDK.sharedInstance().getConfig();
        if (config == null) {
            return mMetaAppReleaseKEY;
        }

        if (config.mIsDebugMode) {
            return mMetaAppDebugKEY;
        } else {
            return mMetaAppReleaseKEY;
        }
    }
    
    /** Get IM Device Type */
    public int getDeviceType() {
        // Fixed device type value, sent as devType by getHttpCommonParams.
        return 2;
    }
    
    /** Get IM App Package Name */
    public String getAppPackage() {
        // Cached after the first successful lookup; until then each call asks PackageManager for
        // this app's own package, and a missing Application or PackageManager yields null without
        // caching anything.
        String appPackageName = mAppPackageName;
        if(appPackageName != null && !appPackageName.isEmpty()) {
            return mAppPackageName;
        }
        
        Context app = getApplication();
        if(app == null) {
            return null;
        }
        
        try {
            PackageManager pm = app.getPackageManager();
            if(pm == null) {
                return null;
            }
            
            PackageInfo pi = pm.getPackageInfo(app.getPackageName(), 0);
            if (pi != null) {
                mAppPackageName = pi.packageName;
            }
            
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Throwable thr) {
            thr.printStackTrace();
        }
        
        return mAppPackageName;
    }
    
    /** Get IM App Version Name */
    public String getAppVersionName() {
        // Same lazy pattern as getAppPackage, caching PackageInfo.versionName after the first
        // successful lookup.
        String appVersionName = mAppVersionName;
        if(appVersionName != null && !appVersionName.isEmpty()) {
            return mAppVersionName;
        }
        
        Context app = getApplication();
        if(app == null) {
            return null;
        }
        
        try {
            PackageManager pm = app.getPackageManager();
            if(pm == null) {
                return null;
            }
            
            PackageInfo pi = pm.getPackageInfo(app.getPackageName(), 0);
            if (pi != null) {
                mAppVersionName = pi.versionName;
            }
            
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Throwable thr) {
            thr.printStackTrace();
        }
        
        return mAppVersionName;
    }
    
    /** Get IM App Version Code */
    public long getAppVersionCode() {
        // Same lazy pattern, except that only a positive version code counts as cached; 0 is
        // returned when no Application is set.
        long appVersionCode = mAppVersionCode;
        if(appVersionCode > 0) {
            return mAppVersionCode;
        }
        
        Context app = getApplication();
        if(app == null) {
            return 0;
        }
        
        try {
            PackageManager pm = app.getPackageManager();
            if(pm == null) {
                return 0;
            }
            
            PackageInfo pi = pm.getPackageInfo(app.getPackageName(), 0);
            if (pi != null) {
                // PackageInfo.versionCode is an int and is widened to long here.
                mAppVersionCode = pi.versionCode;
            }
            
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Throwable thr) {
            thr.printStackTrace();
        }
        
        return mAppVersionCode;
    }
    
    /** Get IM App signature sha1 */
    public String getAppSignSHA1() {
        // A cached value wins; otherwise the first signature from GET_SIGNATURES is hashed with
        // getSHA1(byte[]), which yields lowercase hex, and the result is uppercased below so it
        // matches the uppercase output of getSHA1(String).
        String signSHA1 = mAppSignSHA1;
        if(signSHA1 != null && signSHA1.length() > 0) {
            return mAppSignSHA1;
        }
        signSHA1 = null;
        
        Context app = getApplication();
        if(app == null) {
            return null;
        }
        
        PackageManager pm = app.getPackageManager();
        if(pm == null) {
            return null;
        }
        
        try {
            PackageInfo info = pm.getPackageInfo(app.getPackageName(), PackageManager.GET_SIGNATURES);
            Signature[] signs = info.signatures;
            // Only the first entry of the signatures array is hashed; any further signers do not
            // affect the value.
            byte[] publicKey = signs[0].toByteArray();
            
            String sha1 = IMBaseHelper.getSHA1(publicKey);
            
            signSHA1 = sha1;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Throwable thr) {
            thr.printStackTrace();
        }
        
        if(signSHA1 != null && signSHA1.length() > 0) {
            signSHA1 = signSHA1.toUpperCase();
        }
        
        // The field is written under the lock and only while still empty, so when two threads
        // compute it at once the first non-empty value stored is kept; each caller still receives
        // its own local result.
        synchronized(this) {
            if(null == this.mAppSignSHA1 || this.mAppSignSHA1.isEmpty()) {
                this.mAppSignSHA1 = signSHA1;
            }
        }
       
        return signSHA1;
    }
    
    /**Get Application */
    public Application getApplication() {
        if(mApp == null) {
            return null;
        }
        
        return mApp.get();
    }
    
    /**Set Application */
    public void setApplication(Application application) {
        // Replaces any earlier reference; the cached package, version and signature values are not
        // cleared when the Application changes.
        mApp = new WeakReference<Application>(application);
    }
    
    /**Get OS Version */
    public String getOSVersion() {
        // Returns Build.VERSION.RELEASE and caches it, but only after a package lookup for this
        // app succeeds; without an Application, PackageManager or package info it returns null,
        // and getHttpCommonParams then sends the text null as osVersion.
        if (!TextUtils.isEmpty(mOSVersion))
            return mOSVersion;
        
        Application app = getApplication();
        if (null == app)
            return null;
        
        try {
            PackageManager pm = app.getPackageManager();
            if(null == pm) {
                return null;
            }
            
            PackageInfo pi = pm.getPackageInfo(app.getPackageName(), 0);
            if (pi != null) {
                return mOSVersion = Build.VERSION.RELEASE;
            }
            
        } catch (Exception e1) {
            e1.printStackTrace();
        } catch (Throwable thr1) {
            thr1.getStackTrace();
        }
        
        return null;
    }
    
    /** Get System Version */
    public String getSystemVersion(){
        // Unlike getOSVersion, reads the release string directly, needs no Application and caches
        // nothing.
        return Build.VERSION.RELEASE;
    }
    
    /**Get System API Veersion */
    public int getSystemAPIVersion() {
        return Build.VERSION.SDK_INT;
    }
    
    /**Get System Language */
    public String getSystemLanguage() {
        // Language code of the default Locale at call time, such as en, so it follows later
        // changes to the default locale.
        return Locale.getDefault().getLanguage();
    }
    
    /** Get Cache Path */
    public String getCachePath() {
        // Returns the cached base path if set; otherwise getDiskBasePath both computes and stores
        // it, so the first call may create the IM directory.
        String cachePath = mCachePath;
        if(cachePath != null && !cachePath.isEmpty()) {
            return mCachePath;
        }
        
        cachePath = getDiskBasePath();
        return cachePath;
    }
    
    /**Get File Base path */
    public String getFileBasePath(String fileName) {
        // Builds the IM base path plus /fileName and makes sure it exists as a directory: a plain
        // file at that path is deleted first, then mkdirs creates it with any missing parents.
        // null means the base is unavailable or a delete or mkdirs failed.
        String base = getDiskBasePath();
        if (null == base)
            return null;
        
        if (base.isEmpty()) {
            return null;
        }
        
        // For fileName img the result is the IM base path followed by /img, with no check that
        // fileName itself holds no separators.
        base += "/";
        base += fileName;
        
        do 
        {
            File db = new File(base);
            if(db.exists() && !db.isDirectory()){ 
                if(!db.delete()) {
                    base = null;
                    break;
                }
            }
            
            if(!db.exists()) {
                if(!db.mkdirs()) {
                    base = null;
                    break;
                }
            }
            
        } while(false);
        
        return base;
    }
    
    /**Cache Database file Base path */
    public String getCacheDataBasePath() {
        // Same steps as getFileBasePath with the fixed child name dbs, so database files live in
        // the dbs folder under the IM base directory.
        String db_path = getDiskBasePath();
        if(null == db_path)
            return null;
        
        if(db_path.isEmpty()) {
            return null;
        }
        
        db_path += "/dbs";
        
        do 
        {
            File db = new File(db_path);
            if(db.exists() && !db.isDirectory()){ 
                if(!db.delete()) {
                    db_path = null;
                    break;
                }
            }
            
            if(!db.exists()) {
                if(!db.mkdirs()) {
                    db_path = null;
                    break;
                }
            }
            
        } while(false);

        return db_path;
    }
    
    /**Get Base path */
    public String getDiskBasePath() {
        // Appends /IM to the cache directory from getDiskCachePath and makes sure it is a
        // directory; mkdir suffices because getDiskCachePath only returns directories that already
        // exist.
        String targetPath = getDiskCachePath();
        if(targetPath != null && !targetPath.isEmpty()) {
            targetPath += "/IM";
            do
            {
                File bs = new File(targetPath);
                
                if(bs.exists() && bs.isFile()){ 
                    if(!bs.delete()) {
                        targetPath = null;
                        break;
                    }
                }
                
                if(!bs.exists()) {
                    if(!bs.mkdir()) {
                        targetPath = null;
                        break;
                    }
                }
                
            } while(false);
        }
        
        // The result, null included, overwrites mCachePath on every call, so a later failure
        // clears the cached path that getCachePath returns.
        mCachePath = targetPath;
        return targetPath;
    }
    
    /**
     * Picks the external app cache directory when external storage is mounted and not removable
     * and that directory exists; otherwise falls back to the internal cache directory. Returns
     * null when there is no Application or the chosen directory does not exist.
     */
    public String getDiskCachePath() {
        Application app = getApplication();
        if(null == app)
            return null;
        
        String cacheDiskPath = null;
        do { 
            if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) && !Environment.isExternalStorageRemovable()) {  
                File externalCacheDir = app.getExternalCacheDir();
                cacheDiskPath = (externalCacheDir != null ? externalCacheDir.getPath() : null);
                
                if(null == cacheDiskPath || cacheDiskPath.isEmpty()) {
                    break;
                }
                
                File dir = new File(cacheDiskPath);
                if(!dir.exists()) {
                    cacheDiskPath = null;    
                }
            }
        } while(false);
        
        if (null == cacheDiskPath || cacheDiskPath.isEmpty()) {
            File cacheInnerPath = app.getCacheDir();
            if(cacheInnerPath != null) {
                cacheDiskPath = cacheInnerPath.getPath();
            }
            // A null or empty internal path is returned as is, skipping the existence check below.
            if(null == cacheDiskPath || cacheDiskPath.isEmpty()) {
                return cacheDiskPath;
            }
        
            File dir = new File(cacheDiskPath);
            if(!dir.exists()) {
                cacheDiskPath = null;
            }
        }
        
        return cacheDiskPath;
    }
    
    /**Get IM log path */
    public String getLogPath() {
        // Shortcut for the normal log type.
        return getLogPath(LvImLogs.CM_LogTypes_Nomarl);
    }
    
    /**Get IM log path */
    public String getLogPath(int logType) {
        String logPath = getDiskBasePath();
        if(logPath == null || logPath.isEmpty()) {
            return null;
        }
        
        // The normal type maps to the logs folder under the IM base path, any other type to logs_
        // followed by the type value; for a type value of 3 the path ends in /IM/logs_3.
        if(LvImLogs.CM_LogTypes_Nomarl == logType)
            logPath += "/logs";
        else
            logPath = logPath + "/logs_" + logType;
        
        File fl = new File(logPath);
        // A plain file at the log path is removed and the directory created, but neither result is
        // checked and the path is returned anyway.
        if(fl.exists() && !fl.isDirectory()) {
            fl.delete();
        }
        if(!fl.exists()) {
            fl.mkdirs();
        }
        
        return logPath;
    }
    
    /**Get Cache Media File Name */
    public String getCacheMediaFileName(boolean isRemote, int msgType, String from, String to,  String ext) {
        // msgType must be in 1..8 because it indexes IMConfig.IM_MEDIA_FILE_DIRECTORY_NAMES
        // directly; values outside that range return null instead of throwing.
        if(msgType <= 0) {
            return null;
        }
            
        if(msgType >= 9) {
            return null;
        }
        
        String base_path = getCachePath();
        if(base_path == null || base_path.isEmpty()) {
            return null;
        }
    
        String todayString = getTodayString('\0');
        String mediaTypeDirectory = IMConfig.IM_MEDIA_FILE_DIRECTORY_NAMES[msgType];
        
        // The directory becomes IM/remote or IM/local, then the type folder, then a yyyyMMdd
        // folder, so media is grouped per side, per type and per day.
        String media_sub_path = "";
        media_sub_path += (isRemote ? "remote" : "local");
        media_sub_path += "/";
        media_sub_path += mediaTypeDirectory;
        media_sub_path += "/";
        media_sub_path += todayString;
        
        int random_part = (int) (Math.random() * 10000);
        String file_index = "" + mMediaFileIndex.incrementAndGet();
        
        long time_stamp = System.currentTimeMillis();
        // Name layout is timestamp.random.counter.ext: with timestamp T, random part 42, counter 7
        // and ext jpg the name is T.42.7.jpg; random_part lies in 0..9999.
        String mediaFileName = "" + time_stamp + "." + random_part + "." + file_index + "." + ext;
        
        do
        {
            String mediaFilePath = getCachePath() + "/" + media_sub_path;
            File db = new File(mediaFilePath);
            if(db.exists() && !db.isDirectory()){ 
                db.delete();
            }
            
            // Only the directory is created; the file itself is left for the caller to write. null
            // is returned when mkdirs fails.
            if(!db.exists()) {
                if(!db.mkdirs()) {
                    break;
                }
            }
            
            mediaFilePath += "/";
            mediaFilePath += mediaFileName;
            return mediaFilePath;
            
        } while(false);
        
        return null;
    }
    
    /**
     * Empties the remote or local media tree with removeDirectory(path, false), so the top folder
     * stays while all dated subfolders and files go; the result code is discarded.
     */
    public void removeCacheMediaFile(boolean isRemote) {
        String media_sub_dir = "";
        media_sub_dir += (isRemote ? "remote" : "local");
        
        String media_file_path = getCachePath() + "/" + media_sub_dir;
        removeDirectory(media_file_path, false);
    }
    
    /**
     * Reads year, month and day from the default Calendar and pads month and day to two digits, so
     * month 3 becomes 03 and day 9 becomes 09. A connector of '\0' means no separator, giving the
     * eight-character form used for media folders; any other char is inserted between the parts.
     */
    public static String getTodayString(char connector) {
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH) + 1;
        int date = calendar.get(Calendar.DATE);
        
        StringBuilder sb = new StringBuilder();
        sb.append("" + year);
        if(connector != '\0') {
            sb.append(connector);
        }
        if(month < 10) {
            sb.append('0');
        }
        sb.append("" + month);
        if(connector != '\0') {
            sb.append(connector);
        }
        if(date < 10) {
            sb.append('0');
        }
        sb.append("" + date);
        
        return sb.toString();
    }
    
    
    /**Get Local DNS  */
    public String getLocalDns() {
        // Runs getprop, keeps each output line that contains dns or DNS, and returns them joined
        // by newlines and trimmed; no match gives an empty string, and a process that cannot start
        // gives null.
        String localDns = "";
        Process process = executeShellCommand("getprop");
        if(null == process)
            return null;
        
        InputStream is = process.getInputStream();
        if(is == null) {
            destroyProcess(process);
            return null;
        }
        
        InputStreamReader isr = null;
        BufferedReader br = null;
        
        try {
            isr = new InputStreamReader(is);
            br = new BufferedReader(isr);
       
        } catch(Exception e1) {
            e1.printStackTrace();    
        } catch (Throwable thr1) {
            thr1.printStackTrace();
        }
        
        StringBuilder sbDns = new StringBuilder();
        if(br != null) {
            String line;
            do 
            {
                try {
                    line = br.readLine();
                } catch (IOException e) {
                    e.printStackTrace();
                    break;
                } catch (Exception e1) {
                    e1.printStackTrace();
                    break;
                } catch (Throwable thr) {
                    thr.printStackTrace();
                    break;
                }
                
                // end of output
                if (line == null) {
                    break;
                }
                
                if(line.contains("dns") || line.contains("DNS")) {
                    sbDns.append(line).append('\n');
                }
                
              // An empty output line also ends the scan, so lines printed after a blank line are
              // not examined.
              if (line.isEmpty()) {
                  break;
              }
                    
            } while(true);   
            
            try {
                br.close();
            } catch (IOException e2) {
                e2.printStackTrace();
            } catch (Exception e3) {
                e3.printStackTrace();
            } catch (Throwable thr2) {
                thr2.printStackTrace();
            }
            
        }
        
        // Closing order is reader, stream reader, raw stream, and then the process is destroyed,
        // so no pipe stays open after the call.
        if(isr != null) {
            try {
                isr.close();
            } catch (IOException e2) {
                e2.printStackTrace();
            } catch (Exception e3) {
                e3.printStackTrace();
            } catch (Throwable thr2) {
                thr2.printStackTrace();
            }
        }
        
        closeInputStream(is);
        destroyProcess(process);
        
        localDns = sbDns.toString().trim();
        return localDns;
    }
    
    /**
     * Starts a getprop process through Runtime.exec; returns null when cmd is null or empty or
     * when exec throws. The caller owns the returned process and must destroy it.
     */
    private Process executeShellCommand(String cmd) {
        Process pro = null;
        do 
        {
            if(cmd == null || cmd.isEmpty()) {
                break;
            }
            
            try {
                pro = Runtime.getRuntime().exec("getprop");    
            }  
            catch (IOException e) {
                e.printStackTrace();
            }  
            catch (Exception e1) {
                e1.printStackTrace();
            } 
            catch (Throwable thr1) {
                thr1.printStackTrace();
            }
            
        } while(false);
        
        return pro;
    }
    
    /**
     * Closes a stream while swallowing any error, so cleanup cannot throw; null is ignored.
     */
    private void closeInputStream(InputStream is) {
        if(is == null) {
            return ;
        }
        
        try {
            is.close();
        } catch (IOException e2) {
            e2.printStackTrace();
        } catch (Exception e3) {
            e3.printStackTrace();
        } catch (Throwable thr2) {
            thr2.printStackTrace();
        }
    }
    
    /**
     * Destroys the process while swallowing any error; null is ignored.
     */
    private void destroyProcess(Process process) {
        if(process == null) {
            return ;
        }
        
        try {
            process.destroy();
        } catch (Exception e3) {
            e3.printStackTrace();
        } catch (Throwable thr2) {
            thr2.printStackTrace();
        }
    }
    
    /**SIM Card Info */
    public static class IMSimCardInfo {
        /**
         * Each array holds the comma-separated values of one system property, one element per
         * reported slot; an array is null when its property is empty.
         */
        public String[] iso_mcc_mnc;
        public String[] iso_country;
        public String[] iso_roaming;
        
        public String[] sim_mcc_mnc;
        public String[] sim_country;
        
        public IMSimCardInfo(){
        }
        
        /**
         * Passing true reads the properties at once; the no-argument constructor leaves all arrays
         * null until refresh is called.
         */
        public IMSimCardInfo(boolean getNow) {
            if(getNow) {
                refresh();
            }
        }
        
        /**
         * Re-reads all five properties through IMCore.getSystemProperty; every array is replaced,
         * not merged with earlier values.
         */
        public void refresh() {
            iso_mcc_mnc = getItem("gsm.operator.numeric");
            iso_country = getItem("gsm.operator.iso-country");
            iso_roaming = getItem("gsm.operator.isroaming");
            
            sim_mcc_mnc = getItem("gsm.sim.operator.numeric");
            sim_country = getItem("gsm.sim.operator.iso-country");
        }
        
        /** Check early with refresh
         */
        public boolean invalid() {
            // Only the SIM numeric property decides validity; the operator arrays may still be
            // null when this returns false.
            if(sim_mcc_mnc == null || sim_mcc_mnc.length <= 0) {
                return true;
            }

            return false;
        }
        
        private String[] getItem(String name) {
            if(TextUtils.isEmpty(name)) {
                return null;
            }
            
            String value = IMCore.getSystemProperty(name, null);
            if(TextUtils.isEmpty(value)) {
                return null;
            }
            
            // String.split keeps empty elements between commas but drops trailing empty ones, so
            // a,,b gives three elements and a, gives one.
            String[] items = value.split(",");
            return items;
        }
        
        /** json sim info map
         */
        private static Map _simCardMap = null;
        private String getSimCardName(String mnc, String mcc) {
            if(mnc == null || mcc == null) {
                return "";
            }
            
            // The raw JSON resource is parsed once into a static map from MCC to a map from MNC to
            // name; a failed load, including a missing Application, leaves it null so the next
            // call tries again.
            if(_simCardMap == null) {
                do {
                    try {
                        String jsonText = StreamUtils.get(IMBaseHelper.getInstance().getApplication().getApplicationContext(), R.raw.sim_info_simple);
                        _simCardMap = new Gson().fromJson(jsonText, Map.class);
                    } catch(Exception e) {
                        break;
                    }
                } while(false);
            }
            
            if(_simCardMap == null) {
                return "";
            }
            
            do {
                try {
                    // Lookup is two-level: the MCC selects an inner map and the MNC selects the
                    // name; a missing level, an empty name or a cast failure yields an empty
                    // string.
                    Map simNameMap = (Map)_simCardMap.get(mcc);
                    if(simNameMap == null) {
                        break;
                    }
                    
                    String simName = (String)simNameMap.get(mnc);
                    if(simName == null || simName.isEmpty()) {
                        break;
                    }
                    
                    return simName;
                } catch(Exception e) {
                }
            } while(false);
            
            return "";
        }
        
        /**
         * Translates each SIM numeric entry to a name and joins the known names with commas;
         * unknown or malformed entries are skipped, and an invalid info yields an empty string.
         */
        public String getSimNames() {
            if(invalid()) {
                return "";
            }
            
            String mcc, mnc;
            StringBuilder simNames = new StringBuilder();
            for(int i = 0; i < sim_mcc_mnc.length; ++i) {
                String sim_mcc_mnci = sim_mcc_mnc[i];
                mcc = "";
                mnc = "";
                // The first three characters are the MCC and the next two the MNC: 12345 gives MCC
                // 123 and MNC 45, and only two MNC characters are taken even from a six-character
                // entry. Entries shorter than five characters get empty codes and never match.
                if(!TextUtils.isEmpty(sim_mcc_mnci) && sim_mcc_mnci.length() >= 5) {
                    mcc = sim_mcc_mnci.substring(0, 3);
                    mnc = sim_mcc_mnci.substring(3, 5);
                }
                
                String simName = getSimCardName(mnc, mcc);
                if(simName == null || simName.isEmpty()) {
                    continue;
                }
                
                if(simNames.length() > 0) {
                    simNames.append(",");
                }
                
                simNames.append(simName);
            }
            
            return simNames.toString();
        }
    }
    
    /**Get IM Query Config URL */
    public String getQueryIMConfigURL() {
        // In debug mode only the _DEBUG URL is used, with no fallback to the release URL; an empty
        // choice or a missing config yields null.
        IMConfig config = LVIMSDK.sharedInstance().getConfig();
        if (config == null) {
            return null;
        }

        String requestURL = config.mIMQueryConfigURL;
        if (config.mIsDebugMode) {
            requestURL = config.mIMQueryConfigURL_DEBUG;
        }

        if (requestURL == null || requestURL.isEmpty()) {
            return null;
        }

        return requestURL;
    }
    
    /**Get IM Query Upload token URL */
    public String getQueryUploadTokenS3URL() {
        // Same debug or release selection as getQueryIMConfigURL, applied to the upload token URL.
        IMConfig config = LVIMSDK.sharedInstance().getConfig();
        if (config == null) {
            return null;
        }

        String requestURL = config.mIMQueryUploadTokenURL;
        if (config.mIsDebugMode) {
            requestURL = config.mIMQueryUploadTokenURL_DEBUG;
        }

        if (requestURL == null || requestURL.isEmpty()) {
            return null;
        }

        return requestURL;
    }
    
    /**Get IM New Query Upload token URL */
    public String getNewQueryUploadTokenS3URL() {
        // Same debug or release selection, applied to the new upload token URL.
        IMConfig config = LVIMSDK.sharedInstance().getConfig();
        if (config == null) {
            return null;
        }

        String requestURL = config.mIMNewQueryUploadTokenURL;
        if (config.mIsDebugMode) {
            requestURL = config.mIMNewQueryUploadTokenURL_DEBUG;
        }

        if (requestURL == null || requestURL.isEmpty()) {
            return null;
        }

        return requestURL;
    }
    
    /**Get IM Upload File URL */
    public String getIMUploadFileURL() {
        // Same debug or release selection, applied to the file upload URL.
        IMConfig config = LVIMSDK.sharedInstance().getConfig();
        if (config == null) {
            return null;
        }

        String resultURL = config.mIMUploadFileURL;
        if (config.mIsDebugMode) {
            resultURL = config.mIMUploadFileURL_DEBUG;
        }

        if (resultURL == null || resultURL.isEmpty()) {
            return null;
        }

        return resultURL;
    }
    
    /**
     * Same debug or release selection, then the configured user id is appended as the ulUid query
     * parameter with no encoding; a null user id appears as the text null.
     */
    public String getIMNewQueryUploadReportURL() {
        IMConfig config = LVIMSDK.sharedInstance().getConfig();
        if (config == null) {
            return null;
        }

        String requestURL = config.mIMNewQueryUploadReportURL;
        if (config.mIsDebugMode) {
            requestURL = config.mIMNewQueryUploadReportURL_DEBUG;
        }

        if (requestURL == null || requestURL.isEmpty()) {
            return null;
        }
        return requestURL + "?ulUid=" + LVIMSDK.sharedInstance().getConfig().mAppUserID;
    }
    
    /**Get Network State */
    public int getNetworkType() {
        // Reads the current network info and maps a missing or unavailable network to
        // IM_NETWORK_NONE; otherwise the info's own type is returned.
        IMNetworkHelper.IMNetworkInfo netInfo = IMNetworkHelper.getCurrentNetworkInfo(false);
        if(netInfo == null) {
            return IMNetworkHelper.IM_NETWORK_NONE;
        }
        
        if(!netInfo.isAvailable()) {
            return IMNetworkHelper.IM_NETWORK_NONE;
        }
        
        // IM_NETWORK_NONE means no usable network, and the query methods return early on it.
        return netInfo.type;
    }
    
    /** Get Query IMSession List
     */
    public String getQueryIMSessionListURL() {
        // Same debug or release selection, applied to the session list URL used by
        // querySessionList.
        IMConfig config = LVIMSDK.sharedInstance().getConfig();
        if (config == null) {
            return null;
        }

        String sessionListURL = config.mIMQuerySessionListURL;
        if (config.mIsDebugMode) {
            sessionListURL = config.mIMQuerySessionListURL_DEBUG;
        }

        if (sessionListURL == null || sessionListURL.isEmpty()) {
            return null;
        }

        return sessionListURL;
    }
    /** Get Query IMSession Message
     */
    public String getQueryIMSessionMessageURL() {
        // Same debug or release selection, applied to the session message URL used by
        // querySessionMessage.
        IMConfig config = LVIMSDK.sharedInstance().getConfig();
        if (config == null) {
            return null;
        }

        String sessionMessageURL = config.mIMQuerySessionMessageURL;
        if (config.mIsDebugMode) {
            sessionMessageURL = config.mIMQuerySessionMessageURL_DEBUG;
        }

        if (sessionMessageURL == null || sessionMessageURL.isEmpty()) {
            return null;
        }

        return sessionMessageURL;
    }
    /** Get Query IMSession UnReadMessage
    */
    public String getQueryIMUnReadMessageURL() {
        // Same debug or release selection, applied to the unread message URL used by
        // queryUnReadMessage.
        IMConfig config = LVIMSDK.sharedInstance().getConfig();
        if (config == null) {
            return null;
        }

        String unReadMessageURL = config.mIMQueryUnReadMessageURL;
        if (config.mIsDebugMode) {
            unReadMessageURL = config.mIMQueryUnReadMessageURL_DEBUG;
        }

        if (unReadMessageURL == null || unReadMessageURL.isEmpty()) {
            return null;
        }

        return unReadMessageURL;
    }
    /**Upload User Log Files to S3 */
    public int uploadUserLogToS3(String fname, String ulUrl, String dlUrl, String rpUrl, int type) {
        // Returns -1 when no zip file name is given, 0 when the upload was handed to
        // IMUploaderHelper, and the helper's non-zero code shifted down by 10000 otherwise, so -3
        // from the helper becomes -10003. The outcome arrives later through the listener.
        int errcode = 0;
        
        do
        {
            if(fname == null || fname.isEmpty()) {
                errcode = -1;
                break;
            }
            
            // Start time captured here; both callbacks subtract it from their finish time to log
            // the upload delay.
            long ul_begin_time = System.currentTimeMillis();
            // The last argument is true for connect and send-ack logs, the same types whose files
            // are deleted after a successful upload.
            errcode = IMUploaderHelper.uploadUserLogToAS3(fname, new IMUploadListener() {

                @Override
                public void onIMUploadFailed(IMUploaderContext uploadContext, int errorCode, String errorMessage, int resultCode, String resultMessage) {
                    /* mUploadingUserLogState */
                    mUploadingUserLogState = false;
                    /* log */
                    long ul_finished_time = System.currentTimeMillis();
                    // Failure only logs codes, delay and report URL; nothing is sent to rpUrl on
                    // this path and connect logs are kept.
                    long ul_delay = ul_finished_time - ul_begin_time;
                    IMCore.writeLogContent(true, "IM_USER_LOG_UPLOAD_TO_S3_FAILED ECODE(" + errorCode + ") RCODE(" + resultCode + ") ULDELAY(" + ul_delay + ") EMSG(" + errorMessage + ") RMSG(" + resultMessage + ") RPURL(" + rpUrl + ")");
                }

                @Override
                public void onIMUploadSuccessed(IMUploaderContext uploadContext) {
                    /* mUploadingUserLogState */
                    mUploadingUserLogState = false;
                    
                    /* context info */
                    boolean contextInfo = true;
                    // The walk below checks context, model, data and the fdl download URL in turn;
                    // any missing piece sets contextInfo to false, which is then reported as ecode
                    // -1 instead of 0.
                    String downloadURL = null;       
                    do
                    {
                        if(contextInfo) {
                            if(uploadContext == null || uploadContext.invalid()) {
                                contextInfo = false;
                            }
                        }
                        
                        if(contextInfo) {
                            IMUploadTokenModel uploadModel = uploadContext.mUploadModel;
                            if(null == uploadModel) {
                                contextInfo = false;
                            }
                        }
                        
                        if(contextInfo) {
                            IMUploadTokenModel.IMUploadTokenDataModel uploadData = uploadContext.mUploadModel.data;
                            if(null == uploadData) {
                                contextInfo = false;
                            }
                        }
                        
                        if(contextInfo) {
                            downloadURL = uploadContext.mUploadModel.data.fdl;
                            if(downloadURL == null || downloadURL.isEmpty()) {
                                contextInfo = false;
                            }
                        }
                        
                    } while(false);
                    
                    /* log */
                    long ul_finished_time = System.currentTimeMillis();
                    long ul_delay = ul_finished_time - ul_begin_time;
                    // After logging, the result is reported to rpUrl with rcode 200 and logType 1
                    // for connect logs or 0 for any other type.
                    IMCore.writeLogContent(true, "IM_USER_LOG_UPLOAD_TO_S3_RESPONSE(" + contextInfo + ") ULDELAY(" + ul_delay + ") RPURL(" + rpUrl + ") DLURL(" + downloadURL + ")");
                    
                    /* report user log */
                    reportUploadUserLog((contextInfo ? 0 : -1), 200, rpUrl, downloadURL, ul_delay, type == LvImLogs.CM_LogTypes_Connect ? 1 : 0);
                    
                    /* connect or send-ack logs: delete after upload */
                    if(type == LvImLogs.CM_LogTypes_Connect 
                        || type == LvImLogs.CM_LogTypes_SendAck)
                    {
                        // Connect and send-ack logs are removed after upload: the whole log
                        // directory for that type, then the zip, then IMCore resets that logger;
                        // other types keep their files.
                        String fullPath = getLogPath(type);
                        try{
                            DeleteFolder(fullPath);
                            DeleteFolder(fname);
                            IMCore.resetLogger(type);
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                        
                }

                @Override
                public void onIMUploadProgress(IMUploaderContext uploadContext) {
                }
                
            },  type == LvImLogs.CM_LogTypes_Connect || type == LvImLogs.CM_LogTypes_SendAck);
            
            if(errcode != 0) {
                errcode -= 10000;
            }
            else{
            	errcode = 0;
            }
            
        } while(false);
        
        return errcode;
    }
    
    /**Report User Log Act*/
    public int reportUploadUserLog(int ecode, int rcode, String rpurl, String dlurl, long uldelay, int logType) {
        // Posts the upload result to rpurl using the common parameters plus ecode, rcode, dlUrl,
        // ulDelay, logType and countrycode; an empty rpurl sends nothing. The return value stays 0
        // on every path, and the POST outcome is only written to the log.
        int curErrCode = 0;
        
        do 
        {
            if(rpurl == null || rpurl.isEmpty()) {
                break;
            }
            
            Map<String, String> parameters = getHttpCommonParams();
            parameters.put("ecode", "" + ecode);
            parameters.put("rcode", "" + rcode);
            // Concatenating with an empty string turns a null download URL into the text null.
            parameters.put("dlUrl", "" + dlurl);
            parameters.put("ulDelay", "" + uldelay);
            
            //add device country code
            IMConfig imConfig = LVIMSDK.sharedInstance().getConfig();
            // The common parameters already carry countryCode; this adds a second key,
            // countrycode, using an empty string instead of null when no country is known.
            String countryCode = (imConfig != null ? imConfig.mAppUserCountry : null);
            if(null == countryCode)
                countryCode = "";
            final String finalCountryCode = countryCode;
            
            //add log type, 0 normal log, 1 connect log
            parameters.put("logType", "" + logType);
            //add country code
            parameters.put("countrycode", finalCountryCode);
            
            boolean bPosting = IMHttpHelper.easyPOST(rpurl, parameters, new IMHttpClient.CMHttpEventListener() {

                @Override
                public void onCMHttpEventSuccessed(IMHttpRequest request, IMHttpResponse response) {
                    IMCore.writeLogContent(true, "IM_USER_LOG_REPORT_RESPONSE ECODE(" + (response != null ? response.mErrorCode : 0) + ") RCODE(" + (response != null ? response.mResponseCode : 0) + ") ULDELAY(" + uldelay + ") RPURL(" + rpurl + ") COUNTRYCODE(" + finalCountryCode + ") DLURL(" + dlurl + ")");
                }

                @Override
                public void onCMHttpEventFailed(IMHttpRequest request, IMHttpResponse response) {
                    IMCore.writeLogContent(true, "IM_USER_LOG_REPORT_FAILED ECODE(" + (response != null ? response.mErrorCode : 0) + ") RCODE(" + (response != null ? response.mResponseCode : 0) + ") ULDELAY(" + uldelay + ") RPURL(" + rpurl + ") DLURL(" + dlurl + ") COUNTRYCODE(" + finalCountryCode + ") RMSG(" + (response != null ? response.mResponseMessage : "") + ")");
                }
                
            });
            
            // Logs whether the POST was queued; the listener logs the later response or failure.
            IMCore.writeLogContent(true, "IM_USER_LOG_REPORTING(" + bPosting + ") ECODE(" + ecode + ") RCODE(" + rcode + ") ULDELAY(" + uldelay + ") RPURL(" + rpurl + ") COUNTRYCODE(" + finalCountryCode + ") DLURL(" + dlurl + ")");
            
        } while(false);
        
        return curErrCode;
    }
    
    /**System init query state */
    public void resetQueryState() {
        // Resets both query kinds and stamps both last-attempt times with now, so the next config
        // query must wait 3000 ms and the next monitor query 15000 ms from this call.
        long current_time = System.currentTimeMillis();
        synchronized(this) {
            
            mQueryIMConfigFailedCount = 0;
            mQueryIMConfigTime = current_time;
            mQueryIMConfigPending = false;
            
            mQueryIMMessageMonitorFailedCount = 0;
            mQueryIMMessageMonitorTime = current_time;
            mQueryIMMessageMonitorPending = false;
            
        }
    }
    
    /**Check query config pending state*/
    public boolean isQueryIMConfigPending() {
        // Reflects the flag set by queryIMConfig and cleared by its listener or by its failure
        // path.
        return mQueryIMConfigPending;
    }
    
    /**Query IM Config Action */
    public int queryIMConfig(String userID, String token) {
    	// Return codes: -1 empty user id, -2 empty token, -3 no network, -10 a config query
    	// already pending, -11 called before the back-off window passed, -30 the request could not
    	// be started, 0 request started.
    	if(userID == null || userID.isEmpty()) {
    		return -1;
    	}
    	
    	
        // The loop body always returns or breaks on its first pass; break reaches the final return
        // -2.
        do 
        {
        	if(token == null || token.isEmpty()) {
        		break;
        	}
        	
        	final String final_userID = userID;
        	final String final_token = token;
        	
        	if(getNetworkType() == IMNetworkHelper.IM_NETWORK_NONE) {
        		return -3;
        	}
            
	        synchronized(this) {
	
		        if(mQueryIMConfigPending) {
		            return -10;
		        }
		
		        // Back-off is 3000 ms plus 1000 ms per recorded failure, capped at 180000 ms:
		        // after 5 failures the wait is 8000 ms, and from 177 failures on it stays at the
		        // cap.
		        long delay = mQueryIMConfigInterval + (mQueryIMConfigFailedCount * 1000);
		        if(delay > 180000) {
		            delay = 180000;
		        }
		
		        long current_time = System.currentTimeMillis();
		        long delta_time = current_time - mQueryIMConfigTime;
		        // Math.abs makes a clock set backwards count as elapsed time instead of blocking
		        // queries until the clock catches up.
		        delta_time = Math.abs(delta_time);
		
		        if(delta_time < delay) {
		            return -11;
		        }
		           
		        // The pending flag and timestamp are set in the same locked block as the checks,
		        // so two threads cannot both start a query.
		        mQueryIMConfigPending = true;
		        mQueryIMConfigTime = current_time;
	        }
	        
	        IMCore.setIMServerConfig(null);
	        if(!realQueryIMConfig(final_userID, final_token)) {
	            synchronized(this) {
	                // realQueryIMConfig returns false either before any request when there is no
	                // config, or after running its failure listener, which already counted a
	                // failure; resetting the count to 0 here means such local failures do not
	                // lengthen the back-off.
	                mQueryIMConfigFailedCount = 0;
	                mQueryIMConfigPending = false;
	            }
	            
	            return -30;
	        }
	        
	        return 0;
       
        } while(true);
        
        return -2;
    }
    
    /**Query Config Action */
    private boolean realQueryIMConfig(String user, String token) {
        // Builds and posts the config request; returns true once the POST is queued and false when
        // there is no config or the POST cannot start. The listener decides success and updates
        // the shared query state.
        final String userID = user;
        Map<String, String> parameters = getHttpCommonParams();
        if (LVIMSDK.sharedInstance().getConfig() == null) {
            return false;
        }
        
        /* IMReportMessageState */
        final IMBridger.IMReportMessageState mReportMessageState = new IMBridger.IMReportMessageState();

        IMHttpClient.CMHttpEventListener httpEventListener = new IMHttpClient.CMHttpEventListener() {
            // Shared failure exit for every path in this listener: logs the codes, counts a
            // failure and clears the pending flag so a later queryIMConfig can retry after the
            // longer back-off.
            public void onFailed(int errCode, int rspCode, String rspState) {
                IMCore.writeLogContent(true, "IM_QUERY_CONFIG_FAILED(" + errCode + "/" + rspCode + ") " + rspState);
                synchronized(IMBaseHelper.this) {
                    mQueryIMConfigFailedCount++;
                    mQueryIMConfigPending = false;
                }
            }

            @Override
            public void onCMHttpEventSuccessed(IMHttpRequest request, IMHttpResponse response) {
                do
                {
                    IMConfig config = LVIMSDK.sharedInstance().getConfig();
                    if(config == null || config.invalid()) {
                        onFailed(0, 11001, "INVALID_SDK_CONFIG");
                        break;
                    }
                    
                    String aUserID = config.mAppUserID;
                    // The user captured at request time must still be the configured user; a reply
                    // that arrives after the user changed is dropped as a failure.
                    if(aUserID == null || !userID.contentEquals(aUserID)) {
                        onFailed(0, 11002, "DIFF_SDK_USERID");
                        break;
                    }
                    
                    /* catch all exception errors */
                    try {
                        /* request monitor */
                        if(request != null && response != null) {
                            URL url = request.getUrl();
                            if(url != null)
                            {
                                String url_string = url.toString();
                                long responseTime = response.mResponseTimestamp;
                                long requestTime = request.mRequestTimestamp;
                                long delay = responseTime - requestTime;
                                defaultIMRequestStatListener.onIMRequest(url_string, true, delay, requestTime, responseTime,
                                        response.mErrorCode, response.mErrorMsg, null);
                            }
                        }
                        /* request monitor */
                        
                        /* check response */
                        String content = response.getStringContent();
                        // The body must be a JSON object holding a data object and a numeric
                        // status; status defaults to 0 when absent.
                        JSONObject jsonContent = null;
                        int nStatus = 0;
                        if(content != null && !content.isEmpty()) {
                            JSONObject jo = new JSONObject(content);
                            jsonContent = jo.optJSONObject("data");
                            nStatus = jo.optInt("status", 0);
                        }
                        
                        if(jsonContent == null) {
                            onFailed(response.mErrorCode, nStatus, "DATA_ERROR");
                            break;
                        }

                        content = jsonContent.toString();
                        if(content == null || content.isEmpty()) {
                            onFailed(response.mErrorCode, nStatus, "JSON_DATA_ERROR");
                            break;
                        }

                        /* token expired */
                        if(10001 == nStatus) {
                            IMBridger.IMModuleEventListener listener = IMBridger.mEventListener;
                            if(listener != null) {
                                listener.onIMTokenExpired(userID, token);
                            }
                            IMCore.clearCache(true, true, true, true);
                            IMCore.disconnect(false);
                            onFailed(0, 10001, "IM_QUERY_CONFIG_TOKEN_EXPIRED");
                            break;
                        }

                        // Any status other than 200 fails, so only status 200 with a data object
                        // stores a config.
                        if(200 != nStatus) {
                            onFailed(response.mErrorCode, nStatus, "STATUS_ERROR");
                            break;
                        }
                        /* check response */
                        
                        /* write log */
                        IMCore.writeLogContent(true, "IM_QUERY_CONFIG_SUCCESSED");
                        LvImLogs.d(IMBaseHelper.this, "realQueryConfig content = " + content);
                        // Only the data object, serialized back to a string, is handed to IMCore
                        // as the server config.
                        IMCore.setIMServerConfig(content);
                        /* update query message state */
                        mReportMessageState.end(response.mErrorCode, nStatus, 0, true);
                        
                        /* clear to success */
                        synchronized(IMBaseHelper.this) {
                            mQueryIMConfigFailedCount = 0;
                            mQueryIMConfigPending = false;
                        }
                        // This break leaves the do-block directly, so the EXCEPTION failure below
                        // runs only when parsing or a callback threw.
                        break;

                    } catch(JSONException e) {
                        e.printStackTrace();
                    } catch(Exception e) {
                        e.printStackTrace();
                    }
                    catch(Throwable e) {
                        e.printStackTrace();
                    }
                    
                    /* failed */
                    onFailed(response.mErrorCode, -10, "EXCEPTION");
                    
                } while(false);
            }

            @Override
            public void onCMHttpEventFailed(IMHttpRequest request, IMHttpResponse response) {
                if(request != null && response != null) {
                    URL url = request.getUrl();
                    if(url != null)
                    {
                        String url_string = url.toString();
                        long responseTime = response.mResponseTimestamp;
                        long requestTime = request.mRequestTimestamp;
                        long delay = responseTime - requestTime;
                        defaultIMRequestStatListener.onIMRequest(url_string, false, delay, requestTime, responseTime,
                                response.mErrorCode, getRequestLog(request, response), request.mMonitorData.exception);
                    }
                }
                
                // A null response also covers the call made by realQueryIMConfig itself when the
                // POST could not be queued.
                if(response != null) {
                    onFailed(response.mErrorCode, -100, "HTTP_ERROR " + response.mErrorMsg);
                    /* update query message state */
                    mReportMessageState.end(response.mErrorCode, 0, -100, true);
                } else {
                    onFailed(-100, -101, "HTTP_ERROR");
                    /* update query message state */
                    mReportMessageState.end(-100, 0, -100, false);
                }
            }
            
		};
        
		// begin is called before posting so that the end call in whichever listener branch runs
		// closes this same record.
		String requestURL = getQueryIMConfigURL();
		
        /* request monitor */
        mReportMessageState.begin("QUERY_IM_CONFIG", requestURL);
        
        boolean bPosting = IMHttpHelper.easyPOST(requestURL, parameters, httpEventListener);
        // When the POST is not queued the failure listener is run directly, so the pending flag
        // and count are handled as for an HTTP failure.
        if(!bPosting) {
            httpEventListener.onCMHttpEventFailed(null, null);
            return false;
        }
        
        IMCore.writeLogContent(true, "IM_QUERY_CONFIG_PENDING");
        return true;
    }
    
    /**Message Monitor Query */
    public int queryMessageMonitorConfig(String requestURL) {
        // Return codes: -1 empty URL, -2 no network, -10 already pending or the GET could not
        // start, -11 called before the back-off window passed, 0 request started.
        do 
        {
            if(requestURL == null || requestURL.isEmpty()) {
                break;
            }
            
           if(getNetworkType() == IMNetworkHelper.IM_NETWORK_NONE) {
               return -2;
           }
            
           synchronized(this) {
               
                if(mQueryIMMessageMonitorPending) {
                    return -10;
                }
                
                // Back-off is 15000 ms plus 5000 ms per failure, capped at 180000 ms: 3 failures
                // give 30000 ms and 33 failures reach the cap.
                long delay = mQueryIMMessageMonitorInterval + (mQueryIMMessageMonitorFailedCount * 5000);
                if(delay > 180000) {
                    delay = 180000;
                }

                long current_time = System.currentTimeMillis();
                long delta_time = current_time - mQueryIMMessageMonitorTime;
                delta_time = Math.abs(delta_time);

                if(delta_time < delay) {
                    return -11;
                }
                
                mQueryIMMessageMonitorPending = true;
                mQueryIMMessageMonitorTime = current_time;
            }
            
            Map<String, String> parameters = new HashMap<String, String>();
            final IMBridger.IMReportMessageState mReportMessageState = new IMBridger.IMReportMessageState();
            IMHttpClient.CMHttpEventListener httpEventListener = new IMHttpClient.CMHttpEventListener() {
                @Override
                public void onCMHttpEventSuccessed(IMHttpRequest request, IMHttpResponse response) {
                    /* request monitor */
                    if(request != null && response != null) {
                        URL url = request.getUrl();
                        if(url != null)
                        {
                            String url_string = url.toString();
                            long responseTime = response.mResponseTimestamp;
                            long requestTime = request.mRequestTimestamp;
                            long delay = responseTime - requestTime;
                            defaultIMRequestStatListener.onIMRequest(url_string, true, delay, requestTime, responseTime,
                                    response.mErrorCode, response.mErrorMsg, null);
                        }
                    }
                    /* request monitor */
                    
                    /* obtain content */
                    String content = null;
                    int errcode = 0;
                    if(response != null) {
                    	content = response.getStringContent();
                    	errcode = response.mErrorCode;
                    	/* update query message state */
                    	mReportMessageState.end(response.mResponseCode, 0, errcode, true);
                    }
                    else {
                    	/* update query message state */
                    	mReportMessageState.end(0, 0, 0, true);
                    }
                    
                    /* set config after parse config is available */
                    if(IMCore.applyMessageMonitorConfig(content) == 0) {
                        IMCore.setIMMonitorConfig(content);
                    }
                    
                    /* clear query state */
                    synchronized(IMBaseHelper.this) {
                    	// Any HTTP success resets the failure count, even when IMCore rejects the
                    	// content and nothing is stored.
                    	mQueryIMMessageMonitorFailedCount = 0;
                    	mQueryIMMessageMonitorPending = false;
                    }
                }

                @Override
                public void onCMHttpEventFailed(IMHttpRequest request, IMHttpResponse response) {
                    /* request monitor */
                    if(request != null && response != null) {
                        URL url = request.getUrl();
                        if(url != null)
                        {
                            String url_string = url.toString();
                            long responseTime = response.mResponseTimestamp;
                            long requestTime = request.mRequestTimestamp;
                            long delay = responseTime - requestTime;
                            defaultIMRequestStatListener.onIMRequest(url_string, false, delay, requestTime, responseTime,
                                    response.mErrorCode, getRequestLog(request, response), request.mMonitorData.exception);
                        }
                    }
                    /* request monitor */
                    
                    if(response != null) {
                    	/* update query message state */
                    	mReportMessageState.end(response.mResponseCode, -100, response.mErrorCode, true);
                    }
                    else {
                    	/* update query message state */
                    	mReportMessageState.end(-100, -100, -100, false);
                    }
                	
                	synchronized(IMBaseHelper.this) {
                        mQueryIMMessageMonitorFailedCount++;
                        mQueryIMMessageMonitorPending = false;
                    }
                }
                
            };
            
            /* time bucket: year_month_day_hour_quarter */
            StringBuilder sb = new StringBuilder();
            
            // The dldt value buckets local time into quarter hours without zero padding: at hour
            // 14, minute 47 it ends with _14_3, so repeated queries within the same 15 minutes
            // send the same value.
            Calendar calendar = Calendar.getInstance();
            if(calendar != null) {
                sb.append("" + calendar.get(Calendar.YEAR) + "_");
                sb.append("" + (calendar.get(Calendar.MONTH) + 1) + "_");
                sb.append("" + calendar.get(Calendar.DATE) + "_");
                sb.append("" + calendar.get(Calendar.HOUR_OF_DAY) + "_");
                sb.append("" + (calendar.get(Calendar.MINUTE)/15) );
            } else {
                long timeStamp = System.currentTimeMillis()/1000;
                sb.append("" + timeStamp);
            }
            
            parameters.put("dldt", sb.toString());
            
            /* request monitor */
            mReportMessageState.begin("QUERY_IM_MESSAGE_MONITOR", requestURL);
            
            // Unlike the config query, a GET that cannot start does not run the listener; the
            // count and pending flag are updated here instead.
            boolean bPosting = IMHttpHelper.easyGET(requestURL, parameters, httpEventListener);
            if(!bPosting) {
            	synchronized(this) {
                    mQueryIMMessageMonitorFailedCount++;
                    mQueryIMMessageMonitorPending = false;
                }
            	return -10;
            }
            
            return 0;
            
        } while(true);
        
        return -1;
    }
    
    /** Query IMSession List
     * 
     * @param pageNum The current page number
     * @param pageSize Amount of data pages, the largest request for data in one page
     * @param listener There list back interface
     */
    public int querySessionList(int pageNum, int pageSize, IMBridger.IMQuerySessionListListener listener){
        do 
        {
            // Return codes: -1 negative page or non-positive size, -2 no listener, -3 no config,
            // -4 invalid config, -5 no URL, -30 POST not queued, 0 started; the do-block never
            // breaks, so every path returns.
            if(pageNum < 0 || pageSize <= 0)
                return -1;
            if(listener == null) {
                return -2;
            }
            
            IMConfig config = LVIMSDK.sharedInstance().getConfig();
            if(config == null) {
                return -3;
            }
            
            if(config.invalid()) {
                return -4;
            }
            
            final IMBridger.IMQuerySessionListListener final_listener = listener;
            String requestURL =getQueryIMSessionListURL();
            if(requestURL == null || requestURL.isEmpty()) 
            {
                return -5;
            }
            
            Map<String, String> parameters = getHttpCommonParams();
            parameters.put("pageNum", pageNum +"");
            parameters.put("pageSize", pageSize + "");
            
            /* IMReportMessageState */
            final IMBridger.IMReportMessageState mReportMessageState = new IMBridger.IMReportMessageState();
            
            // Callback codes: an HTTP failure passes the client error and response code, or -101
            // without a response; a non-200 reply gives -102, unparsable JSON -103, and a parsed
            // body gives 0 with the JSON status field and the whole object.
            IMHttpClient.CMHttpEventListener httpEventListener = new IMHttpClient.CMHttpEventListener() {
                @Override
                public void onCMHttpEventFailed(IMHttpRequest request, IMHttpResponse response) {
                    do
                    {
                        /* request monitor */
                        if(request != null && response != null) {
                            URL url = request.getUrl();
                            if(url != null)
                            {
                                String url_string = url.toString();
                                long responseTime = response.mResponseTimestamp;
                                long requestTime = request.mRequestTimestamp;
                                long delay = responseTime - requestTime;
                                defaultIMRequestStatListener.onIMRequest(url_string, false, delay, requestTime, responseTime,
                                        response.mErrorCode, getRequestLog(request, response), request.mMonitorData.exception);
                            }
                        }
                        /* request monitor */
                        
                        /* failed */
                        if(response != null) {
                            mReportMessageState.end(response.mErrorCode, -100, response.mErrorCode, true);
                            final_listener.onIMQuerySessionListCallback(response.mErrorCode, response.mResponseCode, 0, null);
                        }
                        else {
                            mReportMessageState.end(-100, -100, -100, false); 
                            final_listener.onIMQuerySessionListCallback(-101,0,0,null);
                        }
                        
                        
                        return;
                        
                    } while(false);
                }

                @Override
                public void onCMHttpEventSuccessed(IMHttpRequest request, IMHttpResponse response) {
                    /* request monitor */
                    if(request != null && response != null) {
                        URL url = request.getUrl();
                        if(url != null)
                        {
                            String url_string = url.toString();
                            long responseTime = response.mResponseTimestamp;
                            long requestTime = request.mRequestTimestamp;
                            long delay = responseTime - requestTime;
                            defaultIMRequestStatListener.onIMRequest(url_string, true, delay, requestTime, responseTime,
                                    response.mErrorCode, response.mErrorMsg, null);
                        }
                    }
                    /* request monitor */
                    
                    /* response */
                    String content = null;
                    int errcode = 0;
                    int statusCode = 0;
                    if(response != null) {
                    	content = response.getStringContent();
                    	errcode = response.mErrorCode;
                    	statusCode = response.mResponseCode;
                    }
                    // Non-200 HTTP codes become -102 before any parsing; the recorded state uses
                    // -200 for this case and -201 for a parse failure.
                    if(response == null || HttpURLConnection.HTTP_OK != response.mResponseCode) {
                        mReportMessageState.end(statusCode, -200, errcode, true);
                        final_listener.onIMQuerySessionListCallback(-102,statusCode,0,null);
                        return;
                    }
                    
                    JSONObject jo = null;
                    try {
                    	jo = new JSONObject(content);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    
                    if(jo == null) {
                        mReportMessageState.end(statusCode, -201, errcode, true);
                        final_listener.onIMQuerySessionListCallback(-103,statusCode,0,jo);
                        return;
                    }
                    
                    int status = jo.optInt("status");
                    mReportMessageState.end(response.mResponseCode, 0, response.mErrorCode, true);
                    final_listener.onIMQuerySessionListCallback(0, statusCode,status,jo);
                }
            };
            
            mReportMessageState.begin("IM_QUERY_SESSION_LIST", requestURL);
            
            boolean bPost = IMHttpHelper.easyPOST(requestURL, parameters, httpEventListener);
            if(!bPost) {
                return -30;
            }
            
            return 0;
            
        } while(false);
    }
    
    /** Query IMSession Message List
     * 
     * @param tuid The private chat object uid
     * @param sequence The start sequence num
     * @param count The count for query
     * @param type The query type
     * @param listener There list back interface
     */
    public int querySessionMessage(String tuid, long sequence, int count, int type, IMBridger.IMQuerySessionMessageListener listener){
        // Same return codes as querySessionList, with -1 for an empty tuid. The request names the
        // configured user as fuid and the peer as tuid.
        do 
        {
            if(tuid == null || tuid.isEmpty())
                return -1;
            if(listener == null) {
                return -2;
            }
            
            IMConfig config = LVIMSDK.sharedInstance().getConfig();
            if(config == null) {
                return -3;
            }
            
            if(config.invalid()) {
                return -4;
            }
            
            final IMBridger.IMQuerySessionMessageListener final_listener = listener;
            
            String requestURL = getQueryIMSessionMessageURL();
            if(requestURL == null || requestURL.isEmpty()) 
            {
                return -5;
            }
            
            Map<String, String> parameters = getHttpCommonParams();
            parameters.put("fuid", config.mAppUserID);
            parameters.put("tuid", tuid);
            parameters.put("sequence", sequence + "");
            parameters.put("count", count + "");
            parameters.put("type", type + "");
            
            /* IMReportMessageState */
            final IMBridger.IMReportMessageState mReportMessageState = new IMBridger.IMReportMessageState();
            
            IMHttpClient.CMHttpEventListener httpEventListener = new IMHttpClient.CMHttpEventListener() {
                @Override
                public void onCMHttpEventFailed(IMHttpRequest request, IMHttpResponse response) {
                    System.out.println("onCMHttpEventFailed" + response.toString());
                    do
                    {
                        /* request monitor */
                        if(request != null) {
                            URL url = request.getUrl();
                            if(url != null)
                            {
                                String url_string = url.toString();
                                long responseTime = response.mResponseTimestamp;
                                long requestTime = request.mRequestTimestamp;
                                long delay = responseTime - requestTime;
                                defaultIMRequestStatListener.onIMRequest(url_string, false, delay, requestTime, responseTime,
                                        response.mErrorCode, getRequestLog(request, response), request.mMonitorData.exception);
                            }
                        }
                        /* request monitor */
                        /* failed */
                        mReportMessageState.end(response.mErrorCode, -100, response.mErrorCode, true);
                        final_listener.onIMQuerySessionMessageCallback(response.mErrorCode, response.mResponseCode, 0, null);
                        
                        return;
                        
                    } while(false);
                }

                @Override
                public void onCMHttpEventSuccessed(IMHttpRequest request, IMHttpResponse response) {
                    /* request monitor */
                    if(request != null && response != null) {
                        URL url = request.getUrl();
                        if(url != null)
                        {
                            String url_string = url.toString();
                            long responseTime = response.mResponseTimestamp;
                            long requestTime = request.mRequestTimestamp;
                            long delay = responseTime - requestTime;
                            defaultIMRequestStatListener.onIMRequest(url_string, true, delay, requestTime, responseTime,
                                    response.mErrorCode, response.mErrorMsg, null);
                        }
                    }
                    /* request monitor */
                    
                    /* response */
                    String content = null;
                    int errcode = 0;
                    int statusCode = 0;
                    if(response != null) {
                        content = response.getStringContent();
                    }
                    LvImLogs.d(IMBaseHelper.this,"content = "+content);
                    JSONObject jo = null;
                    if(response != null){
                        errcode = response.mErrorCode;
                        statusCode = response.mResponseCode;
                    }
                    if(response == null || HttpURLConnection.HTTP_OK != response.mResponseCode) {
                        mReportMessageState.end(statusCode, -200, errcode, true);
                        final_listener.onIMQuerySessionMessageCallback(-102,statusCode,0,null);
                        return;
                    }
                    try {
                        jo = new JSONObject(content);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if(jo == null) {
                        mReportMessageState.end(statusCode, -201, errcode, true);
                        final_listener.onIMQuerySessionMessageCallback(-103,statusCode,0,jo);
                        return;
                    }
                    // The listener gets the body's code field here, where querySessionList passes
                    // status instead.
                    int code = jo.optInt("code");
                    mReportMessageState.end(response.mResponseCode, 0, response.mErrorCode, true);
                    final_listener.onIMQuerySessionMessageCallback(0, statusCode,code,jo);
                }
            };
            
            mReportMessageState.begin("IM_QUERY_SESSION_MESSAGE", requestURL);
            
            boolean bPost = IMHttpHelper.easyPOST(requestURL, parameters, httpEventListener);
            if(!bPost) {
                return -30;
            }
            
            return 0;
            
        } while(false);
    }
    
    /**Query IMSession UnReadMessage List
     * 
     * @param uid The current user id
     * @param type The message type: all, private, group, system or notify
     * @param cMsgId Client message id
     * @param msgId Message id
     * @param sequence The start sequence num
     * @param size The count for the read messages
     * @param listener There list back interface
     *  */
    public int queryUnReadMessage(String uid, String type,long cMsgId,long msgId, long sequence, int size, IMQueryUnReadMessageListListener listener){
        // Return codes: -1 empty uid, -2 empty type, -3 size not positive, -4 no network, -5 no
        // listener, -6 type not one of all, private, group, system or notify, -30 POST not queued,
        // 0 started.
        do 
        {
             if(TextUtils.isEmpty(uid)) return -1;
             if(TextUtils.isEmpty(type)) return -2;
             if(size <= 0) return - 3;
             if(getNetworkType() == IMNetworkHelper.IM_NETWORK_NONE)return -4;
             if(listener == null) return -5;
             if(!(("all".contentEquals(type)) || ("private".contentEquals(type)) || ("group".contentEquals(type)) ||("system".contentEquals(type))  || ("notify".contentEquals(type)))) return -6;
             
             final IMQueryUnReadMessageListListener final_listener = listener;
             String requestURL = getQueryIMUnReadMessageURL();
             Map<String, String> parameters = getHttpCommonParams();
             parameters.put("type", type);
             parameters.put("msgId", msgId + "");
             parameters.put("cMsgId", cMsgId + "");
             parameters.put("sequence", sequence + "");
             parameters.put("count", size + "");
             /* IMReportMessageState */
             final IMBridger.IMReportMessageState mReportMessageState = new IMBridger.IMReportMessageState();
             
             IMHttpClient.CMHttpEventListener httpEventListener = new IMHttpClient.CMHttpEventListener() {
                @Override
                public void onCMHttpEventFailed(IMHttpRequest request, IMHttpResponse response) {
                    do
                    {
                        /* request monitor */
                        if(request != null && response != null) {
                            URL url = request.getUrl();
                            if(url != null)
                            {
                                String url_string = url.toString();
                                long responseTime = response.mResponseTimestamp;
                                long requestTime = request.mRequestTimestamp;
                                long delay = responseTime - requestTime;
                                defaultIMRequestStatListener.onIMRequest(url_string, false, delay, requestTime, responseTime,
                                        response.mErrorCode, getRequestLog(request, response), request.mMonitorData.exception);
                            }
                        }
                        /* request monitor */
                        
                        /* failed */
                        if(response != null) {
                            mReportMessageState.end(response.mErrorCode, -100, response.mErrorCode, true);
                            final_listener.onIMQueryUnReadMessageListCallback(response.mErrorCode, response.mResponseCode, null);
                        }
                        else {
                            mReportMessageState.end(-100, -100, -100, false); 
                            final_listener.onIMQueryUnReadMessageListCallback(-101,0,null);
                        }
                        
                        return;
                        
                    } while(false);
                }

                @Override
                public void onCMHttpEventSuccessed(IMHttpRequest request, IMHttpResponse response) {
                    /* request monitor */
                    if(request != null && response != null) {
                        URL url = request.getUrl();
                        if(url != null)
                        {
                            String url_string = url.toString();
                            long responseTime = response.mResponseTimestamp;
                            long requestTime = request.mRequestTimestamp;
                            long delay = responseTime - requestTime;
                            defaultIMRequestStatListener.onIMRequest(url_string, true, delay, requestTime, responseTime,
                                    response.mErrorCode, response.mErrorMsg, null);
                        }
                    }
                    /* request monitor */
                    
                    /* response */
                    int errcode = 0;
                    int rcode = 0;
                    if(response != null) {
                        errcode = response.mErrorCode;
                        rcode = response.mResponseCode;
                    }
                    
                    // Before the HTTP code is looked at, the reply is dropped with -201 when the
                    // config is gone or invalid and with -202 when the configured user no longer
                    // matches uid.
                    IMConfig config = LVIMSDK.sharedInstance().getConfig();
                    /* check userid */
                    if (config == null || config.invalid()) {
                        mReportMessageState.end(response.mResponseCode, -201, response.mErrorCode, true); 
                        final_listener.onIMQueryUnReadMessageListCallback(-201, rcode, null);
                        return;
                    }
                    
                    String strUserid = config.mAppUserID;
                    if(strUserid == null || !uid.contentEquals(strUserid)) {
                        mReportMessageState.end(response.mResponseCode, -202, response.mErrorCode, true);
                        final_listener.onIMQueryUnReadMessageListCallback(-202, rcode, null);
                        return;
                    }
                    
                    if(response == null || HttpURLConnection.HTTP_OK != rcode) {
                        mReportMessageState.end(rcode, -200, errcode, true);
                        final_listener.onIMQueryUnReadMessageListCallback(-102,rcode,null);
                        return;
                    }
                    
                    /* response */
                    String content = response.getStringContent();
                    // An empty body on a 200 reply is reported as -102 like an HTTP error;
                    // otherwise the raw body string, not parsed JSON, is passed on with code 0.
                    if(content == null || content.length() <= 0) {
                        mReportMessageState.end(rcode, -200, errcode, true);
                        final_listener.onIMQueryUnReadMessageListCallback(-102,rcode,null);
                        return;
                    }
                    
                    mReportMessageState.end(response.mResponseCode, 0, response.mErrorCode, true);
                    final_listener.onIMQueryUnReadMessageListCallback(0,rcode,content);
                }
            };
             
             // The record name includes the type, so type private gives
             // IM_QUERY_PRIVATE_UNREAD_MESSAGE.
             mReportMessageState.begin("IM_QUERY_" + type.toUpperCase() + "_UNREAD_MESSAGE", requestURL);
             boolean bPost = IMHttpHelper.easyPOST(requestURL, parameters, httpEventListener);
             if(!bPost) {
                return -30;
             }
             
             return 0;
        } while(false);
    }
    /**
     * Receives 0 with the raw body on success, or a negative code or the HTTP client error with
     * null data.
     */
    public interface IMQueryUnReadMessageListListener {
        public void onIMQueryUnReadMessageListCallback(int code, int rcode, String data);
    }
    
    /**Report push action
     * 
     * sign = md5(action + aid + appid + openId + regId + timestamp + key)
     * 
     * @param openId The client open id
     * @param action The push action
     * @param regId The push registration id
     * @param httpEventListener Back interface*/
    public static void reportPushAction(String openId, int action, String regId, IMHttpClient.CMHttpEventListener httpEventListener) {
        // Returns silently without a config. The timestamp here is in seconds, unlike the
        // millisecond one in getHttpCommonParams, and the same ts value goes into both the signed
        // string and the timestamp parameter so the two agree.
        IMConfig config = LVIMSDK.sharedInstance().getConfig();
        if(config == null) {
            return;
        }
        
        String aid = config.mAppXAID;
        String appid = LVIMSDK.sharedInstance().getAppID();
        long ts = System.currentTimeMillis()/1000;
        String key = IMCore.getPushSignKey();
        
        // Values are joined with no separator; a null field appears as the text null in the signed
        // string while the map receives the null value itself.
        String signContent = "" + action + aid + appid + openId + regId + ts + key;
        /* sign = md5 */
        String sign = IMHttpHelper.getStringMD5(signContent);
        LvImLogs.d(TAG, "reportPushAction sign = " + sign);
        Map<String, String> parameters = new HashMap<String, String>();
        parameters.put("action", "" + action);
        parameters.put("aid", aid);
        parameters.put("appid", appid);
        parameters.put("openid", openId);
        parameters.put("regid", regId);
        parameters.put("timestamp", ts + "");
        parameters.put("sign", sign);
        IMHttpHelper.easyPOST(IMUrlConfig.getLinkVPushReportUrl(), parameters, httpEventListener);
    }
    
    /**
     * Builds the failure message passed to the stat listener from both objects' toString; empty
     * when either is null.
     */
    private static String getRequestLog(IMHttpRequest request, IMHttpResponse response) {
        if(request == null || response == null) {
            return "";
        }
        
        StringBuffer buffer = new StringBuffer();
        buffer.append("CMHttpRequest=");
        buffer.append(request.toString());
        
        buffer.append(", ");
        buffer.append("CMHttpResponse=");
        buffer.append(response.toString());
        
        return buffer.toString();
    }
    
    /**
     * Returns a new map on each call, so callers may add their own keys. Every value is built by
     * concatenating with an empty string, so a missing id, key, user or token is sent as the text
     * null rather than left out.
     */
    public Map<String, String> getHttpCommonParams() {
        Map<String, String> parameters = new HashMap<String, String>();
        String appID = "" + getAppID();
        String appKEY = "" + getAppKEY();
        String appPackage = "" + getAppPackage();
        String appVersionCode = "" + getAppVersionCode();
        String appSignSHA1 = "" + getAppSignSHA1();
        int devType = getDeviceType();
        
        String sdkUserId = null;
        String sdkCountryCode = "";
        String sdkToken = null;
        IMConfig config = LVIMSDK.sharedInstance().getConfig();
        if(config != null) {
            sdkUserId = config.mAppUserID;
            sdkCountryCode = config.mAppUserCountry;
            sdkToken = IMCore.getIMToken(sdkUserId);
        }
            
        parameters.put("appUid", "" + sdkUserId);
        parameters.put("appId", "" + appID);
        parameters.put("appKey", "" + appKEY);
        // The key is sent under both appKey and appkey with the same value.
        parameters.put("appkey", "" + appKEY);
        parameters.put("appPkg", "" + appPackage);
        parameters.put("appVer", "" + appVersionCode);
        parameters.put("appSign", "" + appSignSHA1);
        parameters.put("cmimToken", "" + sdkToken);
        /* optional */
        parameters.put("devType", "" + devType);
        parameters.put("osVersion", "" + getOSVersion());
        parameters.put("countryCode", "" + sdkCountryCode);
        
        // A millisecond timestamp and a fresh random UUID nonce make each call's sign differ even
        // when every other parameter is the same.
        long ts = System.currentTimeMillis();
        parameters.put("timestamp", "" + ts);
        
        UUID uuid=UUID.randomUUID();
        parameters.put("nonce", "" + uuid.toString());
        
        // 1. 将appId,appKey拼起来,分别为$appId $appKey， 拼成$appId|$appKey, 例如: xxx|yyy
        // 2. 取得当前的时间戳$timestamp, 并拼到1后面, 拼成$appId|$appKey|$timestamp,  例如: xxx|yyy|1422279799501
        // 3. 产生一个uuid作为nonce随机数$uuid, 并拼成$appId|$appKey|$timestamp|$uuid, 例如: xxx|yyy|1422279799501|x-y-z-w-a-b
        // 4. 拼完上面的字符串后, 用3来计算出对应的sha1
        // 5. 然后将4中的这个sha1作为参数, 也发送到服务器上
        String str = "" + appID + "|" + appKEY + "|" + ts + "|" + uuid.toString();
        String sign = IMBaseHelper.getSHA1(str);
        // getSHA1(String) already returns uppercase, so the result stays 40 uppercase hex
        // characters; a null sign is sent as the text null.
        if(sign != null) {
            sign = sign.toUpperCase();
        }
        
        parameters.put("sign", "" + sign);
        
        return parameters;
    }

    /**
     * Convert bytes to a lowercase hex string
     * @param buf
     */
    public static String byte2hex(byte[] buf) {
        // Each byte is masked to 0..255 and printed as two lowercase hex digits, padded with a
        // leading 0: bytes 0x0A and 0xFF give 0aff. Returns null for a null or empty array.
        if(buf == null || buf.length <= 0) {
            return null;
        }

        String strHex = "";
        int k = 0;
        do
        {
            String hex = Integer.toHexString(((int)buf[k]) & 0xFF);// [0, 255] == [00, FF]
            if (hex.length() == 1) {
                strHex += "0";
                strHex += hex;
            } else {
                strHex += hex;
            }

            if (k >= buf.length - 1) {
                break;
            }

            k++;
        } while (true);

        return strHex;
    }

    /**
     * Returns the SHA-1 of buf as 40 lowercase hex characters, or null for an empty buffer or when
     * the digest throws.
     */
    public static String getSHA1(byte[] buf) {
        String signature = null;
        do
        {
            if(buf == null || buf.length <= 0) {
                break;
            }

            MessageDigest digest = null;

            do
            {
                try {
                    digest = MessageDigest.getInstance("SHA-1");
                    digest.update(buf);
                    signature = byte2hex(digest.digest());
                } catch (NoSuchAlgorithmException e) {
                    e.printStackTrace();
                } catch (Exception e2) {
                    e2.printStackTrace();
                } catch (Throwable thr) {
                    thr.printStackTrace();
                }

            } while (false);

        } while (false);

        return signature;
    }

    /**
     * Hashes the UTF-8 bytes and uppercases the hex, so it differs in case from the byte[]
     * overload; null or empty content gives null.
     */
    public static String getSHA1(String content) {
        String sha1 = null;
        do
        {
            if(content == null || content.length() <= 0) {
                break;
            }

            byte[] buf = null;
            try {
                buf = content.getBytes("UTF-8");
            } catch (UnsupportedEncodingException e1) {
                e1.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            } catch (Throwable thr) {
                thr.printStackTrace();
            }

            sha1 = getSHA1(buf);
            if (sha1 != null && sha1.length() > 0) {
                sha1 = sha1.toUpperCase();
            }

        } while (false);

        return sha1;
    }
    
    /** CRC32 of the UTF-8 bytes of a string, 0 when empty */
    public static int getStringCRC32(String content) {
        if(content == null || content.length() <= 0) {
            return 0;
        }

        byte[] buf = null;
        try {
            buf = content.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Throwable thr) {
            thr.printStackTrace();
        }

        // An encoding failure also yields 0, so 0 does not tell an empty string from a failed
        // conversion.
        if(buf == null || buf.length <= 0) {
            return 0;
        }

        return IMCore.getBufferCRC32(buf, 0, buf.length);
    }

    /**Upload user zipped log files to server(s3 or ...)
     * 
     * @param ultype Upload type
     * @param ulurl  Upload url
     * @param dlurl  Download urll
     * @param paths  Files and directory absolute pathes array
     * @param files
     */
	public void uploadUserLog(String ultype, String ulurl, String dlurl, String rpurl, Map<String, String> paths, Map<String, String> files, int logType) {
        // Starts at most one upload per minute: the time check comes first, then the in-progress
        // flag is tested and set under the lock together with the start time. Only ultype s3, the
        // default when none is given, uploads anything; the flag is cleared at once for other
        // types and when uploadUserLogToS3 returns an error, otherwise the upload callbacks clear
        // it.
        int results = 0;
        
        do
        {
            // The window counts from the last started attempt, so a failed start also blocks
            // retries for 60000 ms.
            if(Math.abs(System.currentTimeMillis() - mUploadUserLogTime) < 60000) {//One minute at most send once
                break;
            }
            
            synchronized(this) {
                if(mUploadingUserLogState) {
                    break;
                }
                
                mUploadingUserLogState = true;
                mUploadUserLogTime = System.currentTimeMillis();
            }
            
            if(ultype == null || ultype.isEmpty()) {
                ultype = "s3";
            }
            
            if(ultype.contentEquals("s3")) {
                // When zipping fails the name is null, uploadUserLogToS3 returns -1, and the flag
                // is cleared below.
                String fullName = zipUserLog(paths, files, logType);
                results = uploadUserLogToS3(fullName, ulurl, dlurl, rpurl, logType);
            } else {
                mUploadingUserLogState = false;
            }
            
            if(results != 0) {
                mUploadingUserLogState = false;
            }
            
        } while(false);
        
    }
  
    /**Upload user log by params
     *
     * @param parameters Names of parameter
     * @param paths      The paths need to be packaged
     * @param files      Need to package the specified files
     */
    public void uploadUserLogByParams (Map<String, String> parameters, Map<String, String> paths, Map<String, String> files) {
    	// Uses the normal log type.
    	uploadUserLogByParams (parameters, paths, files, LvImLogs.CM_LogTypes_Nomarl);
    }
    /**Upload user log by params
	 * @param logType 日志类型
     *
     * @param parameters Names of parameter
     * @param paths      The paths need to be packaged
     * @param files      Need to package the specified files
     */
    public void uploadUserLogByParams (Map<String, String> parameters, Map<String, String> paths, Map<String, String> files, int logType) {
        // Reads ultype, ulurl, dlurl and rpurl from the map and runs uploadUserLog on a new
        // thread, so zipping and upload do not block the caller. A null or empty map, or an upload
        // already marked in progress, does nothing; the one-minute limit is checked later on the
        // worker thread.
        do
        {
            if(parameters == null || parameters.size() <= 0) {
                break;
            }
            
            if(mUploadingUserLogState) {
                break;
            }
            
            // Get all parameter
            final String ultype = parameters.get("ultype");
            final String ulurl = parameters.get("ulurl");
            final String dlurl = parameters.get("dlurl");
            final String rpurl = parameters.get("rpurl");
            final Map<String, String> final_paths = paths;
            final Map<String, String> final_files = files;
            final int final_logType = logType;
            
            new Thread(new Runnable() {
                @Override
                public void run() {
                    uploadUserLog(ultype, ulurl, dlurl, rpurl, final_paths, final_files, final_logType);
                }
            }).start();
            
        } while(false);
        
    }
    
    /**Zip user log files and directory */
	public String zipUserLog(Map<String, String> paths, Map<String, String> files, int logType) {
        // Writes a zip named after the current user id into the IM base directory and returns its
        // path, or null when there is no user, no base path, or the archive cannot be opened, in
        // which case the partial file is removed.
        do {
            // fullName
            String userID = LVIMSDK.sharedInstance().getUserID();
            if(userID == null || userID.isEmpty()) {
                break;
            }
            
            String fullName = userID + ".zip";
            String targetPath = getDiskBasePath();
            if(targetPath == null || targetPath.isEmpty()) {
                break;
            }
            targetPath += "/" + fullName;
            
            IMZFile zipFile = new IMZFile();
            if(zipFile.open(targetPath, true) != 0) {
                zipFile.remove();
                break;
            }
            
            /* add log files/dirs  */
            String logPath = getLogPath(logType);
            // The log directory of the requested type is stored under /IM/logs/ inside the archive
            // whatever the type, so every log type uses the same inner folder name.
            zipFile.addPath(logPath, null, "/IM/logs/", 0);
            
            /* add ext path */
            if(paths != null && paths.size() > 0) {
                // Each paths entry maps a source directory (key) to its folder inside the archive
                // (value); each files entry below maps a source file to its name inside the
                // archive.
                Iterator<Map.Entry<String, String>> iter = paths.entrySet().iterator();
                Map.Entry<String, String> entry = null;
                while (iter.hasNext()) {
                    entry = iter.next();
                    zipFile.addPath(entry.getKey(), null, entry.getValue(), 0);
                }
            }
            
            /* add ext files */
            if(files != null && files.size() > 0) {
                Iterator<Map.Entry<String, String>> iter = files.entrySet().iterator();
	                Map.Entry<String, String> entry = null;
	                while (iter.hasNext()) {
	                	entry = iter.next();
	                	zipFile.addFile(entry.getKey(), entry.getValue());
	                }
            }
            
            zipFile.close();
            
            return targetPath;
            
        } while(false);
        
        return null;
        
    }

    /**
     * @param mIMRequestStatListener the mIMRequestStatListener to set
     */
    public void setIMRequestStatListener(IMRequestStatListener mIMRequestStatListener) {
        // May be set or cleared at any time; requests still in flight report through
        // defaultIMRequestStatListener to whatever is set when they finish.
        this.mIMRequestStatListener = mIMRequestStatListener;
    }

    public boolean isPad() {
    	// True when the screen size bucket is above NORMAL, that is large or xlarge; false without
    	// an Application.
    	Application app = getApplication();
    	if(app == null) {
    		return false;
        }

    	Configuration con = app.getResources().getConfiguration();
    	return (con.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) > Configuration.SCREENLAYOUT_SIZE_NORMAL;
    }

	/**
	 * Reads a raw resource or any stream fully into a String.
	 */
	public static class StreamUtils {
		/**
		 * Opens the raw resource by id and reads it as UTF-8; getSimCardName uses it for the SIM
		 * name table.
		 */
		public static String get(Context context, int id) {
			InputStream is = context.getResources().openRawResource(id);
			return read(is);
		}

		public static String read(InputStream in) {
			return read(in, "utf-8");
		}

		/**
		 * Appends a newline after every line, the last one included, so non-empty input always
		 * ends with a newline; returns an empty string for a null stream or a decode or read
		 * error, and closes the stream only after a full read.
		 */
		public static String read(InputStream in, String charset) {
			String result = "";
			if (null != in) {
				try {
					BufferedReader reader = new BufferedReader(
							new InputStreamReader(in, charset));
					StringBuilder buf = new StringBuilder();
					String line = "";
					while ((line = reader.readLine()) != null) {
						buf.append(line + "\n");
					}
					in.close();

					result = buf.toString();
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
			return result;
		}
	}
}
