/*
 * Runs the library end to end against the in-process gateway stub. It makes fresh merchant and
 * gateway RSA pairs, gives the library its settings as system properties, and loads PaymentService
 * from a scanned Spring context. It then takes one order through placing, querying, cancelling,
 * querying again and a refund attempt.
 */
package com.af.v4.system.common.payment;

import com.af.v4.system.common.payment.dto.*;
import com.af.v4.system.common.payment.exceptions.PaymentException;
import com.af.v4.system.common.payment.service.PaymentService;
import com.af.v4.system.common.payment.stub.BankGatewayStub;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;

import org.json.JSONObject;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * The host application's part, against the gateway stand-in.
 */
public class PaymentExample {
    public static void main(String[] args) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair merchant = generator.generateKeyPair();
        KeyPair gateway = generator.generateKeyPair();
        Base64.Encoder base64 = Base64.getEncoder();
        // The stub gets the merchant public key, to check requests, and the gateway private key,
        // to sign replies; the library gets the opposite halves below.
        BankGatewayStub stub = new BankGatewayStub(base64.encodeToString(merchant.getPublic().getEncoded()),
                base64.encodeToString(gateway.getPrivate().getEncoded()));
        // These must be set before the context is created, because PaymentConfig reads them when
        // its constructor runs during startup.
        System.setProperty("payment.bank-name", "ICBC");
        System.setProperty("payment.integration-type", "AGGREGATE");
        System.setProperty("payment.config", new JSONObject().put("url", stub.url()).put("mchId", "example")
                .put("privateKey", base64.encodeToString(merchant.getPrivate().getEncoded()))
                .put("publicKey", base64.encodeToString(gateway.getPublic().getEncoded())).toString());
        PaymentService paymentService = new AnnotationConfigApplicationContext("com.af.v4.system.common.payment").getBean(PaymentService.class);
        // Per PaymentServiceTest, 24 characters means SN plus a 17-digit timestamp plus a 5-digit
        // sequence.
        String orderNo = paymentService.generateOrderNumber(24);
        System.out.println("order number: " + orderNo);
        System.out.println(paymentService.paymentOrder(new PaymentOrderRequest(orderNo, 100, "example")));
        System.out.println(paymentService.queryPaymentStatus(new QueryPaymentStatusRequest(orderNo)));
        // The stub moves a NOTPAY order to CLOSED, so the second query should print CLOSED.
        System.out.println(paymentService.cancelPayment(new CancelPaymentRequest(orderNo)));
        System.out.println(paymentService.queryPaymentStatus(new QueryPaymentStatusRequest(orderNo)));
        try {
            // The stub refunds only orders in SUCCESS, and this one is CLOSED, so the refund is
            // expected to be refused and caught below.
            paymentService.refundPayment(new RefundPaymentRequest(orderNo, "R" + orderNo, 100));
        } catch (PaymentException e) {
            System.out.println("refund refused: code " + e.getCode() + ", " + e.getMessage());
        }
        // PaymentService's pool threads would keep the JVM alive for another minute.
        System.exit(0);
    }
}
