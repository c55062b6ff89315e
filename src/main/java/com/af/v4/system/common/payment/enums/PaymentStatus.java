/*
 * Numeric error codes 1001 to 1003, each paired with a fixed message; the factory and tests pass
 * getCode() and getMessage() into PaymentException or compare against them.
 */
package com.af.v4.system.common.payment.enums;

public enum PaymentStatus {
    CONNECT_TIME_OUT(1001, "\u8fde\u63a5\u8d85\u65f6"),
    PAY_ORDER_ERROR(1002, "\u652f\u4ed8\u8bf7\u6c42\u5931\u8d25"),
    INVALID_CONNECTION_METHOD_OR_BANK_NAME(1003, "\u65e0\u6548\u7684\u5bf9\u63a5\u65b9\u5f0f\u6216\u94f6\u884c\u540d\u79f0");

    private final int code;
    private final String message;

    PaymentStatus(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
