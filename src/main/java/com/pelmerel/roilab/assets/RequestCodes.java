/*
 * Two distinct integer request codes as compile-time constants; the Companion has no members.
 */
package com.pelmerel.roilab.assets;

public final class RequestCodes {

    public static final Companion Companion = new Companion();

    // 환경세팅
    public static final int Settings = 200;
    public static final int AppUpdate = 2030;


    public static final class Companion {
        private Companion() {
        }
    }
}
