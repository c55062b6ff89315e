/*
 * An unchecked exception that carries a PaymentStatus code and a params string beside its message,
 * so callers need not declare it.
 */
package com.af.v4.system.common.payment.exceptions;

/**
 * A PaymentStatus code, and the request that failed.
 */
public class PaymentException extends RuntimeException {
    private final int code;
    private final String params;

    public PaymentException(int code, String params, String message) {
        super(message);
        this.code = code;
        this.params = params;
    }

    public int getCode() {
        return code;
    }

    public String getParams() {
        return params;
    }
}
