package com.af.v4.system.common.payment.dto;

/**
 * The amount is in fen.
 */
public record RefundPaymentRequest(String orderNo, String refundNo, int amount) {
}
