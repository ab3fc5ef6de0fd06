/*
 * Holds int constants used by the SDK's public calls; the private constructor keeps the class from
 * being instantiated.
 */
package com.im.imlogic;

/**
 * Constants shared by the SDK's public calls.
 */
public final class LVIMEnumDefine {
    private LVIMEnumDefine() {}

    // login types: a manual login by the user, or an automatic one with the remembered user
    public static final int LVIM_LOGIN_TYPE_MANUAL = 0;
    public static final int LVIM_LOGIN_TYPE_AUTO   = 1;
}
