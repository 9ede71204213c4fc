package com.bratalia.djtakbrnfbloans;

/**
 * Hands out request codes for PendingIntents, a new one on each call, so that no PendingIntent
 * matches an earlier one and keeps its old extras.
 */
public class RequestCodes {

    private static int lastCode = 0;

    public static synchronized int nextCode() {
        return ++lastCode;
    }
}
