/*
 * Models the parsed upload token answer, with an invalid() check on each level.
 */
package com.im.imlogic.uploader;

/**
 * The upload token answer: {"code":200,"msg":"ok","data":{"fid":…,"ful":…,"fdl":…}}.
 */
public class IMUploadTokenModel {
    public static class IMUploadTokenDataModel {
        public String fid;  // file id
        public String ful;  // upload URL (PUT)
        public String fdl;  // download URL

        public boolean invalid() {
            // fid is not checked, so an answer without a file id still passes.
            return ful == null || ful.isEmpty() || fdl == null || fdl.isEmpty();
        }
    }

    public int                      code;
    public String                   msg;
    public IMUploadTokenDataModel   data;

    public boolean invalid() {
        // The checks run left to right, so a null data ends the test before data.invalid() is
        // called.
        return code != 200 || data == null || data.invalid();
    }
}
