/*
 * Plain data holder filled through setters. Of its four fields only the authorization code and the
 * error flag have getters, so callers read nothing else back.
 */
package com.welvarix.icecream.model;

/**
 * Answer of the charging service's GetAuthorizationCode and Charge calls.
 */
public class Authorization {
    private String message;
    private String sessionId;
    private String authorizationCode;
    private boolean error;

    public void setMessage(String message) {
        this.message = message;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getAuthorizationCode() {
        return authorizationCode;
    }

    public void setAuthorizationCode(String authorizationCode) {
        this.authorizationCode = authorizationCode;
    }

    public boolean isError() {
        return error;
    }

    public void setError(boolean error) {
        this.error = error;
    }
}
