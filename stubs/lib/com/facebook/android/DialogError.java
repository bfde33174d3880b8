/*
 * Stand-in for the old Facebook Android SDK's DialogError (the SDK is not served).
 */
package com.facebook.android;

/**
 * This stub carries no message, error code or URL, unlike the SDK's DialogError.
 */
public class DialogError extends Throwable {
}
