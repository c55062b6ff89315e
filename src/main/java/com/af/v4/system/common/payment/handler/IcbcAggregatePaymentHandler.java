/*
 * Turns each PaymentHandler operation into one gateway service name and a JSON body, then sends it
 * through call(). call() adds the service name and merchant id, signs with the merchant private
 * key, POSTs the JSON to the configured url, and checks the reply's signature against the gateway
 * public key before it looks at result_code. Settings are read from the JSONObject passed on each
 * call, and the handler shares only the HTTP client between calls. Each operation then reads a
 * single field from the accepted reply with getString, so a SUCCESS reply without that field
 * throws JSONException.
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
import com.af.v4.system.common.payment.utils.SignUtils;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.json.JSONObject;

/**
 * ICBC's aggregate payment gateway. Settings: url, mchId, privateKey (the merchant's) and publicKey
 * (the gateway's).
 */
public class IcbcAggregatePaymentHandler implements PaymentHandler {
    /**
     * Shared by every call of the single factory-held handler; no connect or request timeout is
     * set on it or on the requests.
     */
    private static final HttpClient HTTP_CLIENT = HttpClient.newHttpClient();

    @Override
    public PaymentOrderResponse paymentOrder(PaymentOrderRequest request, JSONObject paymentConfig) throws Exception {
        // The amount goes out as total_fee unchanged, so 100 means 100 fen.
        JSONObject reply = call("pay.order", new JSONObject().put("out_trade_no", request.orderNo())
                .put("total_fee", request.amount()).put("body", request.subject()), paymentConfig);
        // The order number comes from the request, not the reply; only pay_url is taken from the
        // gateway.
        return new PaymentOrderResponse(request.orderNo(), reply.getString("pay_url"));
    }

    @Override
    public QueryPaymentStatusResponse queryPaymentStatus(QueryPaymentStatusRequest request, JSONObject paymentConfig) throws Exception {
        JSONObject reply = call("pay.query", new JSONObject().put("out_trade_no", request.orderNo()), paymentConfig);
        return new QueryPaymentStatusResponse(request.orderNo(), reply.getString("trade_state"));
    }

    @Override
    public CancelPaymentResponse cancelOrder(CancelPaymentRequest request, JSONObject paymentConfig) throws Exception {
        JSONObject reply = call("pay.close", new JSONObject().put("out_trade_no", request.orderNo()), paymentConfig);
        return new CancelPaymentResponse(request.orderNo(), reply.getString("trade_state"));
    }

    @Override
    public RefundPaymentResponse refundPayment(RefundPaymentRequest request, JSONObject paymentConfig) throws Exception {
        // refund_fee is the refund amount in fen; the refundNo sent here is the key that
        // queryRefundStatus later uses as out_refund_no.
        JSONObject reply = call("pay.refund", new JSONObject().put("out_trade_no", request.orderNo())
                .put("out_refund_no", request.refundNo()).put("refund_fee", request.amount()), paymentConfig);
        return new RefundPaymentResponse(request.refundNo(), reply.getString("refund_state"));
    }

    @Override
    public QueryRefundStatusResponse queryRefundStatus(QueryRefundStatusRequest request, JSONObject paymentConfig) throws Exception {
        JSONObject reply = call("pay.refund.query", new JSONObject().put("out_refund_no", request.refundNo()), paymentConfig);
        return new QueryRefundStatusResponse(request.refundNo(), reply.getString("refund_state"));
    }

    /**
     * Signs the call, posts it and gives the reply once its signature and result code check out.
     */
    private JSONObject call(String service, JSONObject params, JSONObject paymentConfig) throws Exception {
        // Mutates the params passed in, which each caller builds fresh; service and mch_id are
        // added before signing so the signature covers them. A missing mchId, privateKey, url or
        // publicKey setting throws JSONException before anything is sent.
        params.put("service", service).put("mch_id", paymentConfig.getString("mchId"));
        // Adds the sign entry into params itself, as SignUtilsTest reads it back with
        // getString("sign").
        SignUtils.signRequestParams(params, paymentConfig.getString("privateKey"));
        HttpRequest httpRequest = HttpRequest.newBuilder(URI.create(paymentConfig.getString("url")))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(params.toString()))
                .build();
        // The body is parsed whatever the HTTP status; a body that is not a JSON object throws
        // JSONException.
        JSONObject reply = new JSONObject(HTTP_CLIENT.send(httpRequest, HttpResponse.BodyHandlers.ofString()).body());
        // The signature is checked before result_code, so even a FAIL reply must be signed with
        // the gateway key; a reply signed with any other key gives this error rather than its
        // err_msg.
        if (!SignUtils.verifySign(reply, "RSA_1_256", reply.optString("sign"), paymentConfig.getString("publicKey"))) {
            throw new IllegalStateException("\u9a8c\u7b7e\u5931\u8d25: " + reply);
        }
        // Any result_code other than SUCCESS, or a missing one, throws with the gateway's err_msg
        // as the message.
        if (!"SUCCESS".equals(reply.optString("result_code"))) {
            throw new IllegalStateException(reply.optString("err_msg"));
        }
        return reply;
    }
}
