/*
 * Holds the request's order number and the gateway's reported trade_state.
 */
package com.af.v4.system.common.payment.dto;

public record CancelPaymentResponse(String orderNo, String tradeState) {
}
