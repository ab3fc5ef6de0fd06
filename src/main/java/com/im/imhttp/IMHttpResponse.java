/*
 * Holds the outcome of one request: its error fields, the HTTP status and the raw body bytes. The
 * helpers decode those bytes again on every call, as UTF-8 text or as an org.json object.
 */
package com.im.imhttp;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * The answer to one request. mErrorCode is 0 when a response arrived and negative when none did
 * (or its body could not be read); mErrorMsg then says why.
 */
public class IMHttpResponse {
    public int      mErrorCode;
    public String   mErrorMsg;
    public int      mResponseCode;
    public String   mResponseMessage;
    public long     mResponseTimestamp;
    /**
     * Package-private, so only code in com.im.imhttp sets the body; other code reads it through
     * getStringContent.
     */
    byte[]          mContent;

    /** The body as UTF-8 text, or null when there is none. */
    public String getStringContent() {
        return mContent == null ? null : new String(mContent, StandardCharsets.UTF_8);
    }

    /** The body as a JSON object, or null when it is missing or not an object. */
    public JSONObject getResponseJsonObject() {
        String content = getStringContent();
        if (content == null || content.isEmpty()) {
            return null;
        }
        try {
            // Any parse failure gives null, including a top-level JSON array or bare value.
            return new JSONObject(content);
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public String toString() {
        return "IMHttpResponse{code=" + mResponseCode + " message=" + mResponseMessage + " error=" + mErrorCode
                + " errorMsg=" + mErrorMsg + " length=" + (mContent == null ? -1 : mContent.length)
                + " timestamp=" + mResponseTimestamp + "}";
    }
}
