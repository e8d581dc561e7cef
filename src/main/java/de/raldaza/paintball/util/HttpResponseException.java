package de.raldaza.paintball.util;

import java.io.IOException;

/**
 * Extends IOException, so callers catching IOException also catch this.
 */
public class HttpResponseException extends IOException {

    /**
     * getStatusCode returns this field unchanged.
     */
    public int code;

    /**
     * Constructs an instance of <code>HttpResponseException</code> with the specified detail message.
     * 
     * @param msg the detail message.
     * @param code the HTTP status code.
     */
    public HttpResponseException(String msg, int code) {
        super(msg);
        this.code = code;
    }

    public HttpResponseException(Exception e, int code) {
        super(e);
        this.code = code;
    }

    /**
     * Leaves code at 0.
     */
    public HttpResponseException() {
        super();
    }

    public int getStatusCode() {
        return code;
    }

}
