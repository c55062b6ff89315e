/*
 * Holds the request's refund number and the refund_state the gateway returned.
 */
package com.af.v4.system.common.payment.dto;

public record RefundPaymentResponse(String refundNo, String refundState) {
}
