/*
 * Uploads local files for the IM SDK by two routes. The S3 route (uploadFileToAS3 and its
 * wrappers) fills an IMUploaderContext, posts a token request through queryUploadToken, and in
 * that request's success callback runs transmitToS3. transmitToS3 opens a PUT connection to the
 * URL carried in the token; transmitFileToS3 opens the streams and transmitStreamToS3 copies the
 * bytes, updating progress on the context. The IM-server route (uploadFileToIMServer) signs a
 * query string and hands the file to IMHttpHelper.easyUpload, turning the JSON reply into listener
 * calls. Failures come back as negative codes, offset per stage, and the context carries sizes,
 * timestamps and error text between the steps.
 */
package com.im.imlogic.uploader;

import android.text.TextUtils;

import com.im.imcore.IMCore;
import com.im.imhttp.IMHttpClient;
import com.im.imhttp.IMHttpConfig;
import com.im.imhttp.IMHttpConnection;
import com.im.imhttp.IMHttpHelper;
import com.im.imhttp.IMHttpRequest;
import com.im.imhttp.IMHttpResponse;
import com.im.imhttp.IMHttpUploadFile;
import com.im.imlogic.IMBaseHelper;
import com.im.imlogic.IMBitmapHelper;
import com.im.imlogic.IMConfig;
import com.im.imlogic.IMJsonHelper;
import com.im.imlogic.LVIMSDK;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A holder of static helpers only; it keeps no state of its own, so each upload's state lives in
 * its IMUploaderContext.
 */
public class IMUploaderHelper
{
    public final static int IM_UPLOAD_IMAGE_WIDTH_LIMIT    = 1024;
    public final static int IM_UPLOAD_IMAGE_HEIGHT_LIMIT   = 1024;
    public final static int IM_UPLOAD_IMAGE_QUALITY_LIMIT  = 70;

    /**
     * Timeouts in milliseconds (15 s to connect, 120 s to read), passed to IMHttpConnection when
     * transmitToS3 opens the S3 PUT.
     */
    public final static int IM_AMAZON_S3_CONNECT_TIMEOUT = 15 * 1000;
    public final static int IM_AMAZON_S3_READ_TIMEOUT    = 120 * 1000;


    /**
     * Builds the form fields for the token request, or returns null if the context is invalid, the
     * path is not an existing regular file, the file is empty, or its MD5 cannot be computed. It
     * writes mFileSize, and mLocalFileMD5 when that is absent, back into the context, so it must
     * run before any transmit step that reads them.
     */
    private static Map<String, String> makeQueryUploadTokenParams(IMUploaderContext context)
    {
        if (context == null || context.invalid()) {
            return null;
        }

        File file = new File(context.mLocalFileName);
        if (!file.exists() || !file.isFile()) {
            return null;
        }

        // The size recorded here is sent as fSize and later checked again by transmitFileToS3 to
        // spot a file that changed between the token query and the upload.
        context.mFileSize = file.length();
        if (context.mFileSize <= 0) {
            return null;
        }

        Map<String, String> params = IMBaseHelper.getInstance().getHttpCommonParams();
        if (params == null) {
            params = new HashMap<>();
        }

        // The MD5 is computed only when the caller has not already set it; uploadFileToAS3 sets it
        // beforehand, so this normally reuses that value.
        if (context.mLocalFileMD5 == null || context.mLocalFileMD5.isEmpty()) {
            context.mLocalFileMD5 = IMHttpHelper.getFileMD5(context.mLocalFileName);
            if (context.mLocalFileMD5 == null || context.mLocalFileMD5.isEmpty()) {
                return null; // fail, make file md5 failed
            }
        }

        // Concatenating with "" means a null field is sent as the text "null" rather than causing
        // a failure here.
        params.put("userId", "" + context.mUserID);
        params.put("appId", "" + context.mAppID);
        params.put("appKey", "" + context.mAppKey);
        params.put("fService", "" + context.mServiceName);
        params.put("fType", "" + context.mFileType);
        params.put("fSuffix", "" + context.mFileSuffix);
        params.put("fSize", "" + context.mFileSize);
        params.put("fMd5", "" + context.mLocalFileMD5);

        return params;
    }


    /**
     * Sends the token request and returns at once: 0 means the POST was handed to the HTTP client,
     * and the result arrives later through the listener. Synchronous failures are -1 (bad
     * context), -3 (no client), -4 (params failed) or the client's code shifted by 1000.
     * Asynchronous failures use -1000/-1001 for a failed request (with or without a response) and
     * -2000 to -2002 for a missing response, empty body or unparsable JSON.
     */
    private static int queryUploadToken(final IMHttpConfig                  httpConfig,
                                        final IMUploaderContext             ctx,
                                        final IMUploadTokenListener         listener,
                                        final boolean                       bUseNewURL)
    {
        if (ctx == null || ctx.invalid()) {
            return -1; // invaid upload context
        }

        IMHttpClient httpClient = IMHttpClient.getInstance();
        if (httpClient == null) {
            return -3; // http client was not initialized
        }

        Map<String, String> params = makeQueryUploadTokenParams(ctx);
        if (params == null) {
            return -4; // make http request params failed
        }

        IMHttpRequest request= new IMHttpRequest(httpConfig);
        // bUseNewURL picks which of the two token endpoints from IMBaseHelper receives the
        // request.
        String requestURL = bUseNewURL ? IMBaseHelper.getInstance().getNewQueryUploadTokenS3URL() : IMBaseHelper.getInstance().getQueryUploadTokenS3URL();
        request.initialize(IMHttpRequest.IM_HTTP_METHOD_POST, requestURL);
        request.putParams(params);

        int iPostRet = httpClient.post(request, null, new IMHttpClient.CMHttpEventListener()
        {
            @Override
            public void onCMHttpEventSuccessed(IMHttpRequest req, IMHttpResponse response)
            {
                // With no listener the response is dropped, since there is nobody to report to.
                if (listener == null) {
                    return;
                }

                if (response == null) {
                    listener.onIMUploadTokenFailed(-2000, "QUERY-UPLOAD-TOKEN-FAILED", 0, null);
                    return;
                }

                String json = response.getStringContent();
                if (json == null || json.isEmpty()) {
                    listener.onIMUploadTokenFailed(-2001, "QUERY-UPLOAD-TOKEN-FAILED", response.mResponseCode, response.mResponseMessage);
                    return;
                }

                IMUploadTokenModel tokenModel = IMJsonHelper.modelFromJson(json, IMUploadTokenModel.class);
                if (tokenModel == null) {
                    listener.onIMUploadTokenFailed(-2002, "QUERY-UPLOAD-TOKEN-FAILED", response.mResponseCode, response.mResponseMessage);
                    return;
                }

                listener.onIMUploadTokenQuerySuccessed(tokenModel);
            }

            @Override
            public void onCMHttpEventFailed(IMHttpRequest req, IMHttpResponse response)
            {
                if (listener == null) {
                    return;
                }

                if (response != null) {
                    listener.onIMUploadTokenFailed(-1000, "QUERY-UPLOAD-TOKEN-FAILED", response.mResponseCode, response.mResponseMessage);
                }
                else {
                    listener.onIMUploadTokenFailed(-1001, "QUERY-UPLOAD-TOKEN-FAILED", 0, null);
                }
            }
        });
        // Subtracting 1000 keeps client errors apart from the local codes above, e.g. a post
        // result of -1 becomes -1001.
        if (iPostRet != 0) {
            return iPostRet - 1000; // send http request failed
        }

        return 0;
    }


    /**
     * Deletes the cache directories of the picture, audio and video file types; the log, file and
     * jnidump directories are left alone, and an empty base path skips that type.
     */
    public static void removeAllUploaderTempFiles()
    {
        String fileDir = IMBaseHelper.getInstance().getFileBasePath(IM_UPLOAD_FILE_TYPES[IM_UPLOAD_FILE_PICTURE]);
        if (!TextUtils.isEmpty(fileDir)) {
            IMBaseHelper.removeDirectory(fileDir, false);
        }

        fileDir = IMBaseHelper.getInstance().getFileBasePath(IM_UPLOAD_FILE_TYPES[IM_UPLOAD_FILE_AUDIO]);
        if (!TextUtils.isEmpty(fileDir)) {
            IMBaseHelper.removeDirectory(fileDir, false);
        }

        fileDir = IMBaseHelper.getInstance().getFileBasePath(IM_UPLOAD_FILE_TYPES[IM_UPLOAD_FILE_VIDEO]);
        if (!TextUtils.isEmpty(fileDir)) {
            IMBaseHelper.removeDirectory(fileDir, false);
        }
    }


    /**
     * Streams the local file into the connection's output stream. It returns 0 without sending
     * anything when mFileSize is zero or less, -1/-2 for bad arguments, -4 if the file is gone, -5
     * if its length differs from mFileSize, -10 or -20 if a stream cannot be opened, and -30 if
     * the copy fails. Both streams are closed before returning on every path that opened them.
     */
    private static int transmitFileToS3(URLConnection connection, IMUploaderContext ctx)
    {
        if (connection == null) {
            return -1; // invalid http url connection
        }

        if (ctx == null || ctx.invalid()) {
            return -2; // invalid upload context
        }

        if (ctx.mFileSize <= 0) {
            return 0;
        }

        File file = new File(ctx.mLocalFileName);
        if (!file.exists() || !file.isFile()) {
            return -4; // invlaid local file
        }

        // mFileSize came from makeQueryUploadTokenParams, so a different length here means the
        // file no longer matches the size declared in the token request.
        if (ctx.mFileSize != file.length()) {
            return -5; // local file has changed
        }

        InputStream inputStream = null;
        try {
            inputStream = new FileInputStream(file);
        }
        catch (FileNotFoundException e)
        {
            // The exception text is kept in the context so the failure callback in uploadFileToAS3
            // can include it in its message.
            ctx.mTransmitError = e.toString();
            e.printStackTrace();
        }
        catch (Exception e)
        {
            ctx.mTransmitError = e.toString();
            e.printStackTrace();
        }
        catch (Throwable e)
        {
            ctx.mTransmitError = e.toString();
            e.printStackTrace();
        }

        if (inputStream == null) {
            return -10; // open local file failed
        }

        OutputStream outputStream = null;
        try
        {
            outputStream = connection.getOutputStream();
        }
        catch (IOException e)
        {
            ctx.mTransmitError = e.toString();
            e.printStackTrace();
        }
        catch (Exception e)
        {
            ctx.mTransmitError = e.toString();
            e.printStackTrace();
        }
        catch (Throwable e)
        {
            ctx.mTransmitError = e.toString();
            e.printStackTrace();
        }

        // The input stream must be closed here because this early return skips the shared close
        // steps below.
        if (outputStream == null) {
            try {
                inputStream.close();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            catch (Throwable e) {
                e.printStackTrace();
            }

            return -20; // get output stream from connection failed
        }

        // The copy result is held until both streams are closed, so a failed copy still releases
        // the file and connection stream.
        int iRet = transmitStreamToS3(inputStream, outputStream, ctx);

        try
        {
            inputStream.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        catch (Throwable e)
        {
            e.printStackTrace();
        }

        try
        {
            outputStream.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        catch (Throwable e)
        {
            e.printStackTrace();
        }

        if (iRet != 0) {
            return -30; // put file data failed
        }

        return 0;
    }


    /**
     * Copies from input to output in 40 960-byte chunks (4 * 1024 * 10) until mCompleted reaches
     * mFileSize, end of stream is hit, or an exception is caught, which is stored in
     * mTransmitError. Success is then judged by ctx.isCompleted(), not by the loop's exit reason.
     * For example a 100 000-byte file is sent as 40 960, 40 960 and 18 080 bytes, with three
     * progress callbacks.
     */
    private static int transmitStreamToS3(InputStream inputStream, OutputStream outputStream, IMUploaderContext ctx)
    {
        if (inputStream == null || outputStream == null) {
            return -1; // invalid input or output stream
        }

        if (ctx == null || ctx.invalid()) {
            return -2; // invalid upload context
        }

        if (ctx.mFileSize <= 0) {
            return 0;
        }

        // Reset so a repeated transmission counts from zero instead of adding to an earlier total.
        ctx.mCompleted = 0;

        byte[] buffer = new byte[4 * 1024 * 10];
        while (ctx.mCompleted < ctx.mFileSize)
        {
            int readBytes = 0;
            try {
                readBytes = inputStream.read(buffer);
                if (readBytes == -1){
                    break;
                }
                else if (readBytes == 0) {
                    // A zero-byte read writes nothing and adds no progress; the loop simply reads
                    // again.
                    continue;
                }

                outputStream.write(buffer, 0, readBytes);
            }
            catch (IOException e)
            {
                ctx.mTransmitError = e.toString();
                e.printStackTrace();
                break;
            }
            catch (Exception e)
            {
                ctx.mTransmitError = e.toString();
                e.printStackTrace();
                break;
            }
            catch (Throwable e)
            {
                ctx.mTransmitError = e.toString();
                e.printStackTrace();
                break;
            }

            // Progress is counted only after a chunk has been written, so mCompleted never
            // includes unsent bytes.
            ctx.mCompleted += readBytes;
            ctx.callbackProgress();
        }

        boolean bCompleted = ctx.isCompleted();
        if (!bCompleted) {
            return -10; // put file data failed
        }

        return 0;
    }


    /**
     * Uploads the file with an HTTP PUT to the URL in the token's data model, synchronously on the
     * calling thread. Codes: -1 to -3 for a bad context or token, -10/-11 for connection setup,
     * -10000 plus transmitFileToS3's code for a transfer failure (e.g. -5 becomes -10005), and -20
     * for any status other than 200. The connection is released on every exit after it is
     * initialized.
     */
    public static int transmitToS3(IMUploaderContext ctx)
    {
        if (ctx == null || ctx.invalid()) {
            return -1; // invalid uploader context, can not upload to S3
        }

        IMUploadTokenModel uploadModel = ctx.mUploadModel;
        if (uploadModel == null) {
            return -2; // invalid upload token model, can not upload to S3
        }

        IMUploadTokenModel.IMUploadTokenDataModel tokenDataModel = uploadModel.data;
        if (tokenDataModel == null || tokenDataModel.invalid()) {
            return -3; // invalid upload token model data
        }

        IMHttpConnection httpConnection = new IMHttpConnection();
        int initRet = httpConnection.initialize("PUT", tokenDataModel.ful, IM_AMAZON_S3_CONNECT_TIMEOUT, IM_AMAZON_S3_READ_TIMEOUT, true);
        if (initRet != 0) {
            ctx.mTransmitError = "INITIALIZE_CONN_FAILED " + initRet;
            httpConnection.release();
            return -10; // initialize http connection failed
        }

        HttpURLConnection connection = httpConnection.getConnection();
        if (connection == null) {
            httpConnection.release();
            return -11; // get http connection failed after initialized
        }

        // Marks the start of the data transfer itself, separate from the query and overall upload
        // timestamps set by uploadFileToAS3.
        ctx.mBeginUploadDataTimestamp = System.currentTimeMillis();

        int transmitRet = transmitFileToS3(connection, ctx);
        if (transmitRet != 0) {
            httpConnection.release();
            return -10000 + transmitRet;
        }

        // If getResponseCode throws, the code stays 0 and the upload is reported as -20.
        int nResponseCode = 0;
        try
        {
            nResponseCode = connection.getResponseCode();
        }
        catch (IOException e)
        {
            ctx.mTransmitError = e.toString();
            e.printStackTrace();
        }
        catch (Exception e)
        {
            ctx.mTransmitError = e.toString();
            e.printStackTrace();
        }
        catch (Throwable e)
        {
            ctx.mTransmitError = e.toString();
            e.printStackTrace();
        }

        ctx.mEndUploadDataTimestamp = System.currentTimeMillis();

        httpConnection.release();

        // Only exactly 200 counts as success; any other status, including other 2xx codes, returns
        // -20.
        if (HttpURLConnection.HTTP_OK != nResponseCode) {
            return -20; // non ok response code, can not judge whether success without response content data
        }

        return 0; // response code is ok, consider that is success
    }


    /**
     * Starts an asynchronous S3 upload: validates indices and strings (-1 to -4), requires an
     * initialized SDK config (-5), derives the local path (-6) and its MD5 (-7), checks the
     * context (-10) and sends the token query (-20 if that cannot be sent). A return of 0 means
     * only that the query is in flight; the outcome reaches the listener through
     * ctx.callbackSuccessed or ctx.callbackFailed.
     */
    public static int uploadFileToAS3 (final int                       serviceType,
                                       final int                       fileType,
                                       final String                    fileSuffix,
                                       final String                    fileUrl,
                                       final IMUploadListener          listener,
                                       final boolean                   bUseNewURL)
    {
        if (serviceType < IM_UPLOAD_SERVICE_LOG || serviceType >= IM_UPLOAD_SERVICE_MAX) {
            return -1;
        }
        if (fileType < IM_UPLOAD_FILE_LOG || fileType >= IM_UPLOAD_FILE_MAX) {
            return -2;
        }
        if (fileSuffix == null || fileSuffix.isEmpty()) {
            return -3;
        }
        if (fileUrl == null || fileUrl.isEmpty()) {
            return -4;
        }

        IMConfig config = LVIMSDK.sharedInstance().getConfig();
        if (config == null || config.invalid()) {
            return -5; // sdk was not initialized
        }

        final IMUploaderContext ctx = new IMUploaderContext();
        ctx.mUserID             = config.mAppUserID;
        ctx.mAppID              = IMBaseHelper.getInstance().getAppID();
        ctx.mAppKey             = IMBaseHelper.getInstance().getAppKEY();
        // The range checks above keep both indices inside IM_UPLOAD_SERVICE_TYPES and
        // IM_UPLOAD_FILE_TYPES.
        ctx.mServiceName        = IM_UPLOAD_SERVICE_TYPES[serviceType];
        ctx.mFileType           = IM_UPLOAD_FILE_TYPES[fileType];
        ctx.mFileSuffix         = fileSuffix;
        ctx.mListener           = listener;
        ctx.mBeginQueryTokenTimestamp = System.currentTimeMillis();

        try
        {
            URI uri = new URI(fileUrl);
            ctx.mLocalFileName = uri.getPath();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        catch (Throwable e)
        {
            e.printStackTrace();
        }

        if (ctx.mLocalFileName == null || ctx.mLocalFileName.isEmpty()) {
            return -6;
        }

        // Computing the MD5 here lets makeQueryUploadTokenParams reuse it instead of hashing the
        // file again.
        ctx.mLocalFileMD5 = IMHttpHelper.getFileMD5(ctx.mLocalFileName);
        if (ctx.mLocalFileMD5 == null || ctx.mLocalFileMD5.isEmpty()) {
            return -7; // make file md5 failed
        }

        if (ctx.invalid()) {
            return -10; // initialize ctx failed
        }

        int iRet = queryUploadToken(null, ctx, new IMUploadTokenListener()
        {
            @Override
            public void onIMUploadTokenQuerySuccessed(Object responseObj)
            {
                // Runs when the token reply parsed; it checks the model, then performs the whole
                // PUT inside this callback and reports the result, adding mTransmitError to the
                // failure message.
                ctx.mEndQueryTokenTimestamp = System.currentTimeMillis();
                ctx.mUploadModel = (IMUploadTokenModel)responseObj;
                if (ctx.mUploadModel == null || ctx.mUploadModel.invalid()) {
                    ctx.callbackFailed(-1000, "AS3-TOKEN-MODEL-INVALID", 0, null);
                    return;
                }

                ctx.mBeginUploadTimestamp = System.currentTimeMillis();
                int iUploadRet = transmitToS3(ctx);
                ctx.mEndUploadTimestamp = System.currentTimeMillis();
                if (iUploadRet != 0) {
                    ctx.callbackFailed(iUploadRet, "AS3-UPLOAD-FAILED " + ctx.mTransmitError, 0, null);
                    return;
                }

                ctx.callbackSuccessed();
            }

            @Override
            public void onIMUploadTokenFailed(int errorCode, String errorName, int httpResponseCode, String httpResponseMessage)
            {
                ctx.callbackFailed(errorCode, errorName, httpResponseCode, httpResponseMessage);
            }

        }, bUseNewURL);
        // The specific code from queryUploadToken is not passed on; the caller sees -20, and both
        // end timestamps are set so the context's timing is closed off.
        if (iRet != 0) {
            ctx.mEndQueryTokenTimestamp = System.currentTimeMillis();
            ctx.mEndUploadTimestamp = System.currentTimeMillis();
            return -20; // query upload token failed
        }

        return 0;
    }


    /**
     * Uploads a user log as a "zip" under the log service and log file type.
     */
    public static int uploadUserLogToAS3(String fileUrl, IMUploadListener listener, boolean bUseNewURL)
    {
        return uploadFileToAS3(IM_UPLOAD_SERVICE_LOG, IM_UPLOAD_FILE_LOG, "zip", fileUrl, listener, bUseNewURL);
    }


    /**
     * Uploads a native crash dump as "dmp" under the crashes service, always using the original
     * token URL.
     */
    public static int uploadJniCrashFileToAS3(String fileUrl, IMUploadListener listener)
    {
        return uploadFileToAS3(IM_UPLOAD_SERVICE_CRASHES, IM_UPLOAD_FILE_JNIDUMP, "dmp", fileUrl, listener, false);
    }


    /**
     * Writes a resized copy of the image into the cache directory of the context's file type,
     * named by the original file's MD5, then points the context at that copy, sets mDeleteOnDone
     * and recomputes the MD5. Returns -1 to -4 for a bad context, missing cache path, resize
     * failure or MD5 failure. Because the name comes from the source MD5, the same source image
     * always maps to the same cache file.
     */
    private static int zoomAndClipImageFile(IMUploaderContext ctx, int nWidth, int nHeight, int quality)
    {
        if (ctx == null || ctx.invalid()) {
            return -1; // invalid param
        }

        String cacheFileDir = IMBaseHelper.getInstance().getFileBasePath(ctx.mFileType);
        if (cacheFileDir == null || cacheFileDir.isEmpty()) {
            return -2; // cache file base path invalid
        }

        StringBuilder sbCacheFileName = new StringBuilder(cacheFileDir);
        sbCacheFileName.append("/").append(ctx.mLocalFileMD5);
        String strCacheFileName = sbCacheFileName.toString();

        int iRet = IMBitmapHelper.zoomAndClipImageFile(ctx.mLocalFileName, strCacheFileName, nWidth, nHeight, quality);
        if (iRet != 0) {
            return -3; // zoom and clip image file failed
        }

        ctx.mDeleteOnDone   = true;
        ctx.mLocalFileName  = strCacheFileName;
        ctx.mLocalFileMD5   = IMHttpHelper.getFileMD5(ctx.mLocalFileName);
        if (ctx.mLocalFileMD5 == null || ctx.mLocalFileMD5.isEmpty()) {
            return -4; // make image file md5 value failed
        }

        return 0; // success
    }


    /**
     * Starts a multipart upload to the IM server. After validation (-1 to -7, and -8 if the MD5
     * fails) it builds a signed URL and hands everything to IMHttpHelper.easyUpload, returning 0
     * if that accepted the job and -8 otherwise. Progress events go to listener, and the parsed
     * server reply goes to resListener.
     */
    public static int uploadFileToIMServer(int                                          serviceType,
                                           int                                          fileType,
                                           String                                       fileURL,
                                           String                                       suffix,
                                           float                                        scale,
                                           IMHttpUploadFile.CMHttpUploadFileListener    listener,
                                           IMHttpUploadFile.CMHttpUploadIMFileListener  resListener)
    {
        if (serviceType < IM_UPLOAD_SERVICE_LOG || serviceType >= IM_UPLOAD_SERVICE_MAX) {
            return -1;
        }

        if (fileType < IM_UPLOAD_FILE_LOG || fileType >= IM_UPLOAD_FILE_MAX) {
            return -2;
        }

        if (suffix == null || suffix.isEmpty()) {
            return -3;
        }

        if (fileURL == null || fileURL.isEmpty()) {
            return -4;
        }

        // scale must lie in (0, 1]; 0.5 passes, while 0 and 1.5 return -5. The value is sent as
        // the scale query parameter.
        if ((scale <= 0.0f) || (scale > 1.0f)) {
            return -5;
        }

        IMConfig config = LVIMSDK.sharedInstance().getConfig();
        if (config == null || config.invalid()) {
            return -6; // sdk was not initialized
        }

        String localFileName = "";
        try
        {
            URI uri = new URI(fileURL);
            localFileName = uri.getPath();
        }
        catch (Exception e)
        {
            localFileName = "";
            e.printStackTrace();
        }
        catch (Throwable e)
        {
            localFileName = "";
            e.printStackTrace();
        }

        if (localFileName == null || localFileName.isEmpty()) {
            return -7; // invalid local file name
        }

        // The MD5 is uppercased before it is placed in the URL.
        String localFileMD5 = IMHttpHelper.getFileMD5(localFileName);
        if (localFileMD5 != null) {
            localFileMD5 = localFileMD5.toUpperCase();
        }
        if (localFileMD5 == null || localFileMD5.isEmpty()) {
            return -8; // make file md5 failed
        }

        Map<String, String> params = IMBaseHelper.getInstance().getHttpCommonParams();
        String uid = IMCore.getIMToken(config.mAppUserID);

        // Only chatroom, private and group map to a service name ("room", "chat", "group"); log
        // and crashes leave it empty, and the empty value still goes into the token and URL.
        String service = "";
        if (serviceType == IM_UPLOAD_SERVICE_CHATROOM) {
            service = "room";
        }
        else if (serviceType == IM_UPLOAD_SERVICE_PRIVATE) {
            service = "chat";
        }
        else if (serviceType == IM_UPLOAD_SERVICE_GROUP) {
            service = "group";
        }

        // The token is the uppercased MD5 of uid + service + suffix + timestamp + file type name,
        // e.g. uid + "room" + "jpg" + timestamp + "picture" for a chatroom picture. The timestamp
        // is taken from the same common params sent with the request, so the token and the request
        // carry the same value.
        String timestamp = params.get("timestamp");
        String originString;

        originString = uid + service + suffix + timestamp + IM_UPLOAD_FILE_TYPES[fileType];
        String token = IMHttpHelper.getStringMD5(originString).toUpperCase();
        IMHttpClient.CMHttpEventListener eventListener = new IMHttpClient.CMHttpEventListener() {
            @Override
            public void onCMHttpEventFailed(IMHttpRequest req, IMHttpResponse res) {
                if (resListener != null) {
                    resListener.onCMHttpEventFailed(req, res);
                }
            }

            @Override
            public void onCMHttpEventSuccessed(IMHttpRequest req, IMHttpResponse res) {
                // A JSON code of 200 with a non-empty data array yields the first element's
                // thumbnail and original URLs. A 200 with empty data, or any other code, still
                // calls the success method, with that code and empty URLs. A missing body, a
                // missing field or a JSON error goes to onCMHttpEventFailed.
                JSONObject jsonObject= res.getResponseJsonObject();
                if (jsonObject != null) {
                    try {
                        int code = jsonObject.getInt("code");
                        if(200 == code) {
                            JSONArray dataArray = jsonObject.getJSONArray("data");
                            if (dataArray.length()>0) {
                                JSONObject object = dataArray.getJSONObject(0);
                                String thumbUrl = object.getString("fdl_thumbnailUrl");
                                String url = object.getString("fdl_originalUrl");
                                if (resListener != null) {
                                    resListener.onCMHttpUploadIMFileSuccessed(code, thumbUrl, url);
                                }
                            }else{
                                if (resListener != null) {
                                    resListener.onCMHttpUploadIMFileSuccessed(code, "", "");
                                }
                            }
                        }else {
                            if (resListener != null) {
                                resListener.onCMHttpUploadIMFileSuccessed(code, "", "");
                            }
                        }
                    }catch (Exception e)
                    {
                        if (resListener != null) {
                            resListener.onCMHttpEventFailed(req, res);
                        }
                    }
                }else {
                    if (resListener != null) {
                        resListener.onCMHttpEventFailed(req, res);
                    }
                }
            }
        };

        // Passes each upload event straight to the caller's listener when one is given.
        IMHttpUploadFile.CMHttpUploadFileListener fileListener = new IMHttpUploadFile.CMHttpUploadFileListener() {
            @Override
            public void onCMHttpUploadFileBegan(IMHttpUploadFile task) {
                if (listener != null) {
                    listener.onCMHttpUploadFileBegan(task);
                }
            }

            @Override
            public void onCMHttpUploadFileProgress(IMHttpUploadFile task, int currentSize, int totalSize, long stamp) {
                if (listener != null) {
                    listener.onCMHttpUploadFileProgress(task, currentSize, totalSize, stamp);
                }
            }

            @Override
            public void onCMHttpUploadFileSuccessed(IMHttpUploadFile task, long stamp) {
                if (listener != null) {
                    listener.onCMHttpUploadFileSuccessed(task, stamp);
                }
            }

            @Override
            public void onCMHttpUploadFileCanceled(IMHttpUploadFile task, long stamp) {
                if (listener != null) {
                    listener.onCMHttpUploadFileCanceled(task, stamp);
                }
            }

            @Override
            public void onCMHttpUploadFileFailed(IMHttpUploadFile task, int errorCode, long stamp) {
                if (listener != null) {
                    listener.onCMHttpUploadFileFailed(task, errorCode, stamp);
                }
            }
        };

        // The query string has the form
        // base?service=room&type=picture&suffix=jpg&md5=...&token=...&scale=0.5, with values
        // appended as they are, without encoding.
        String url = IMBaseHelper.getInstance().getIMUploadFileURL();
        StringBuilder sbUrl = new StringBuilder(url);
        sbUrl.append("?").append("service").append("=").append(service).append("&");
        sbUrl.append("type").append("=").append(IM_UPLOAD_FILE_TYPES[fileType]).append("&");
        sbUrl.append("suffix").append("=").append(suffix).append("&");
        sbUrl.append("md5").append("=").append(localFileMD5).append("&");
        sbUrl.append("token").append("=").append(token).append("&");
        sbUrl.append("scale").append("=").append(scale);

        if(IMHttpHelper.easyUpload(null,
                sbUrl.toString(),
                params,
                null,
                "files",
                "filename",
                localFileName,
                "files",
                eventListener,
                fileListener)){
            return 0;
        }

        return -8;
    }


    /**
     * Uploads an audio clip as "amr" under the given service type, always using the original token
     * URL.
     */
    public static int uploadAudioFileToAS3(int serviceType, String fileUrl, final IMUploadListener listener)
    {
        return uploadFileToAS3(serviceType, IM_UPLOAD_FILE_AUDIO, "amr", fileUrl, listener, false);
    }


    /**
     * Uploads a picture as "jpg" under the given service type, always using the original token
     * URL.
     */
    public static int uploadImageFileToAS3(int serviceType, String fileUrl, final IMUploadListener listener)
    {
        return uploadFileToAS3(serviceType, IM_UPLOAD_FILE_PICTURE, "jpg", fileUrl, listener, false);
    }

    /**
     * Uploads a picture to the IM server, with the caller choosing the suffix and scale.
     */
    public static int uploadImageFileToIMServer(int                                          serviceType,
                                                String                                       fileURL,
                                                String                                       suffix,
                                                float                                        scale,
                                                IMHttpUploadFile.CMHttpUploadFileListener    listener,
                                                IMHttpUploadFile.CMHttpUploadIMFileListener  resListener){
        return uploadFileToIMServer(serviceType, IM_UPLOAD_FILE_PICTURE, fileURL, suffix, scale, listener, resListener);
    }

    /**
     * Each index constant selects from the string array above it, and each _MAX equals that
     * array's length, which the range checks rely on. Service names are sent as fService. File
     * type names are used as fType, as cache directory keys and in the IM-server URL and token.
     */
    public static final String[] IM_UPLOAD_SERVICE_TYPES = {"log", "chatroom", "private", "group", "crashes"};
    public static final int IM_UPLOAD_SERVICE_LOG           = 0;
    public static final int IM_UPLOAD_SERVICE_CHATROOM      = 1;
    public static final int IM_UPLOAD_SERVICE_PRIVATE       = 2;
    public static final int IM_UPLOAD_SERVICE_GROUP         = 3;
    public static final int IM_UPLOAD_SERVICE_CRASHES       = 4;
    public static final int IM_UPLOAD_SERVICE_MAX           = 5;
    public static final String[] IM_UPLOAD_FILE_TYPES       = {"log", "picture", "audio", "video", "file", "jnidump"};
    public static final int IM_UPLOAD_FILE_LOG              = 0;
    public static final int IM_UPLOAD_FILE_PICTURE          = 1;
    public static final int IM_UPLOAD_FILE_AUDIO            = 2;
    public static final int IM_UPLOAD_FILE_VIDEO            = 3;
    public static final int IM_UPLOAD_FILE_FILE             = 4;
    public static final int IM_UPLOAD_FILE_JNIDUMP          = 5;
    public static final int IM_UPLOAD_FILE_MAX              = 6;

}
