/*
 * Stand-in for the old Facebook Android SDK's FacebookError (the SDK is not served).
 */
package com.facebook.android;

/**
 * This stub carries no message, type or code, unlike the SDK's FacebookError.
 */
public class FacebookError extends RuntimeException {
}
