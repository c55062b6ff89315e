/*
 * Carries the refund number that the handler sends to pay.refund.query.
 */
package com.af.v4.system.common.payment.dto;

public record QueryRefundStatusRequest(String refundNo) {
}
