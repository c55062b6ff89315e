/*
 * The contract each bank and integration pair implements: one method per gateway operation, each
 * taking a request record plus the settings JSON and returning a response record. The settings
 * come with every call rather than being held, which fits the factory handing out one shared
 * instance. Methods declare Exception, so implementations may pass up network, interruption, JSON
 * or signature failures unwrapped.
 */
package com.af.v4.system.common.payment.handler;

import com.af.v4.system.common.payment.dto.CancelPaymentRequest;
import com.af.v4.system.common.payment.dto.CancelPaymentResponse;
import com.af.v4.system.common.payment.dto.PaymentOrderRequest;
import com.af.v4.system.common.payment.dto.PaymentOrderResponse;
import com.af.v4.system.common.payment.dto.QueryPaymentStatusRequest;
import com.af.v4.system.common.payment.dto.QueryPaymentStatusResponse;
import com.af.v4.system.common.payment.dto.QueryRefundStatusRequest;
import com.af.v4.system.common.payment.dto.QueryRefundStatusResponse;
import com.af.v4.system.common.payment.dto.RefundPaymentRequest;
import com.af.v4.system.common.payment.dto.RefundPaymentResponse;

import org.json.JSONObject;

/**
 * One bank and integration type. Each call gets the configured settings.
 */
public interface PaymentHandler {
    PaymentOrderResponse paymentOrder(PaymentOrderRequest request, JSONObject paymentConfig) throws Exception;

    QueryPaymentStatusResponse queryPaymentStatus(QueryPaymentStatusRequest request, JSONObject paymentConfig) throws Exception;

    CancelPaymentResponse cancelOrder(CancelPaymentRequest request, JSONObject paymentConfig) throws Exception;

    RefundPaymentResponse refundPayment(RefundPaymentRequest request, JSONObject paymentConfig) throws Exception;

    QueryRefundStatusResponse queryRefundStatus(QueryRefundStatusRequest request, JSONObject paymentConfig) throws Exception;
}
