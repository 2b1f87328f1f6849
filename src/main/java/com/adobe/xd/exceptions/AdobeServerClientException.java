/*
 * Unchecked exception that carries an HTTP status code next to its message, which callers read
 * through getErrorCode.
 */
package com.adobe.xd.exceptions;

import javax.servlet.http.HttpServletResponse;

/**
 * Custom exception for Adobe XD plugin
 */

public class AdobeServerClientException extends RuntimeException {

    /**
     * Constructors without an explicit code leave it at 503, Service Unavailable.
     */
    private int errorCode = HttpServletResponse.SC_SERVICE_UNAVAILABLE;

    public AdobeServerClientException(String message) {
        super(message);
    }

    public AdobeServerClientException(String message, int errorCode) {
        super(message);
        this.errorCode = errorCode;
    }

    public AdobeServerClientException(String message, Throwable cause) {
        super(message, cause);
    }

    public AdobeServerClientException(String message, int errorCode, Throwable cause) {
        super(message, cause);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
