/*
 * Carries the order number that the handler sends to pay.close.
 */
package com.af.v4.system.common.payment.dto;

public record CancelPaymentRequest(String orderNo) {
}
