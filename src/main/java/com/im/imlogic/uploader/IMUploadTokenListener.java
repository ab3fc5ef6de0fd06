/*
 * Reports the result of the upload token query: the parsed answer object on success, or error and
 * HTTP response details on failure.
 */
package com.im.imlogic.uploader;

public interface IMUploadTokenListener {
    /** responseObj is the IMUploadTokenModel that the server answered. */
    void onIMUploadTokenQuerySuccessed(Object responseObj);
    void onIMUploadTokenFailed(int errorCode, String errorName, int httpResponseCode, String httpResponseMessage);
}
