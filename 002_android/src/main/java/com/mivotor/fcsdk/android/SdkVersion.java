package com.mivotor.fcsdk.android;

/**
 * Version string of this SDK. Interface fields are implicitly public, static and final.
 */
public interface SdkVersion
{
    public static final String SDK_VERSION_NUMBER = "2.1.21";

}
