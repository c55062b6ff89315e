/*
 * Holds the request's order number and the gateway's returned pay_url.
 */
package com.af.v4.system.common.payment.dto;

public record PaymentOrderResponse(String orderNo, String payUrl) {
}
