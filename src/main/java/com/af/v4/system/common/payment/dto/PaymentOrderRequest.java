package com.af.v4.system.common.payment.dto;

/**
 * The amount is in fen.
 */
public record PaymentOrderRequest(String orderNo, int amount, String subject) {
}
