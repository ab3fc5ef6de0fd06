/*
 * Carries the settings, progress and timings of a single upload, and routes every listener call
 * through itself so each one receives this same object. The callbacks do nothing while mListener
 * is null, and only the success callback touches the local file. isCompleted and invalid read the
 * public fields as they stand at the moment of the call.
 */
package com.im.imlogic.uploader;

import java.io.File;

/**
 * The state of one upload through IMUploaderHelper, handed to every IMUploadListener call.
 */
public class IMUploaderContext {
    public String               mUserID;
    public String               mAppID;
    public String               mAppKey;
    public String               mServiceName;
    public String               mFileType;
    public String               mFileSuffix;
    public IMUploadListener     mListener;

    public String               mLocalFileName;
    public String               mLocalFileMD5;
    public long                 mFileSize;
    public long                 mCompleted;         // bytes sent so far
    public boolean              mDeleteOnDone;      // the local file is a temporary copy
    public String               mTransmitError;
    public IMUploadTokenModel   mUploadModel;

    /**
     * Millisecond timestamps of each phase, written by the uploader; this class never sets them.
     */
    public long                 mBeginQueryTokenTimestamp;
    public long                 mEndQueryTokenTimestamp;
    public long                 mBeginUploadTimestamp;
    public long                 mEndUploadTimestamp;
    public long                 mBeginUploadDataTimestamp;
    public long                 mEndUploadDataTimestamp;

    /** True when the user, service, file type, suffix or local file name is missing. */
    public boolean invalid() {
        // mAppID, mAppKey and mLocalFileMD5 are not checked, so they may be empty.
        return empty(mUserID) || empty(mServiceName) || empty(mFileType) || empty(mFileSuffix) || empty(mLocalFileName);
    }

    public boolean isCompleted() {
        // A file of size 0 never counts as completed; with 100 bytes, 100 or more sent is complete
        // and 99 is not.
        return mFileSize > 0 && mCompleted >= mFileSize;
    }

    public void callbackProgress() {
        // The listener is read once into a local, so clearing mListener between the check and the
        // call cannot cause a NullPointerException.
        IMUploadListener listener = mListener;
        if (listener != null) {
            listener.onIMUploadProgress(this);
        }
    }

    public void callbackFailed(int errorCode, String errorMessage, int resultCode, String resultMessage) {
        IMUploadListener listener = mListener;
        if (listener != null) {
            listener.onIMUploadFailed(this, errorCode, errorMessage, resultCode, resultMessage);
        }
    }

    /** Deletes the local file first when mDeleteOnDone is set, then tells the listener. */
    public void callbackSuccessed() {
        // The delete runs before the listener hears of success, and its result is ignored; the
        // failure callback never deletes the file.
        if (mDeleteOnDone && !empty(mLocalFileName)) {
            new File(mLocalFileName).delete();
        }
        IMUploadListener listener = mListener;
        if (listener != null) {
            listener.onIMUploadSuccessed(this);
        }
    }

    private static boolean empty(String s) {
        return s == null || s.isEmpty();
    }
}
