/*
 * Holds three mutable strings with no checks; every field starts null and each getter returns
 * whatever was last set, null or empty included.
 */
package com.im.imlogic;

/**
 * The offline push that goes with a message: title, body and an extra string.
 */
public class LVPushContent {
    private String mTitle;
    private String mBody;
    private String mExtra;

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public String getBody() {
        return mBody;
    }

    public void setBody(String body) {
        mBody = body;
    }

    public String getExtra() {
        return mExtra;
    }

    public void setExtra(String extra) {
        mExtra = extra;
    }
}
