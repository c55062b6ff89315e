/*
 * Holds the request's order number and the trade_state the gateway reports.
 */
package com.af.v4.system.common.payment.dto;

public record QueryPaymentStatusResponse(String orderNo, String tradeState) {
}
