/*
 * Reports one upload's progress and outcome, each call passing the upload's IMUploaderContext so
 * its state can be read.
 */
package com.im.imlogic.uploader;

public interface IMUploadListener {
    void onIMUploadFailed(IMUploaderContext uploadContext, int errorCode, String errorMessage, int resultCode, String resultMessage);
    void onIMUploadSuccessed(IMUploaderContext uploadContext);
    void onIMUploadProgress(IMUploaderContext uploadContext);
}
