/*
 * Holds the request's refund number and the gateway's reported refund_state.
 */
package com.af.v4.system.common.payment.dto;

public record QueryRefundStatusResponse(String refundNo, String refundState) {
}
