/*
 * Describes a failure as a numeric code plus a message. The six shared constants serve as the base
 * errors, and extra() builds detailed copies from them. getErrorMessageForFirebase trims the
 * message to fit an analytics parameter.
 */
package com.minovex.adsdk.common.util;

/**
 * An ad SDK error: a code and a message. The shared instances are compared by identity (NoFill);
 * extra() gives a copy with the same code and a detail added to the message.
 */
public class AdError {
    /**
     * Code 1 marks a round that ended with nothing loaded and nothing ready to show.
     */
    public static final AdError NoFill = new AdError(1, "no fill");
    public static final AdError AdLoadFail = new AdError(2, "ad load fail");
    public static final AdError AdShowFail = new AdError(3, "ad show fail");
    public static final AdError AdapterInitFail = new AdError(4, "adapter init fail");
    public static final AdError AdTypeNotSupport = new AdError(5, "ad type not support");
    public static final AdError AdsdkInitFail = new AdError(6, "adsdk init fail");

    /**
     * Firebase keeps at most 100 characters of a parameter value.
     */
    private static final int FIREBASE_VALUE_MAX = 100;

    private final int mCode;
    private final String mMsg;

    public AdError(int code, String msg) {
        mCode = code;
        mMsg = msg;
    }

    /**
     * AdLoadFail.extra("timeout") gives code 2 with "ad load fail: timeout". The result is a new
     * object, so identity checks against AdLoadFail fail for it. A null extra yields "ad load
     * fail: null".
     */
    public AdError extra(String extra) {
        return new AdError(mCode, mMsg + ": " + extra);
    }

    public int getCode() {
        return mCode;
    }

    public String getMsg() {
        return mMsg;
    }

    public String getErrorMessageForFirebase() {
        // A 130-character message keeps its first 100 characters; shorter messages are returned
        // unchanged.
        return mMsg.length() > FIREBASE_VALUE_MAX ? mMsg.substring(0, FIREBASE_VALUE_MAX) : mMsg;
    }

    @Override
    public String toString() {
        return "AdError{code=" + mCode + ", msg=" + mMsg + "}";
    }
}
