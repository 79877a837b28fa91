package com.mivotor.fcsdk.android;

/**
 * Version string of this SDK. Interface fields are implicitly public, static and final.
 * Compile-time constant, so code that references it inlines the value and needs recompiling when
 * it changes.
 */
public interface SdkVersion {
	 String SDK_VERSION_NUMBER = "3.2.2.1.1";
}
