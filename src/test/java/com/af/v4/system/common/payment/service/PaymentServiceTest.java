/*
 * Exercises PaymentService in a real Spring context against one BankGatewayStub started once for
 * the class. RSA pairs are generated per run: the stub gets the merchant public and gateway
 * private keys, and the service gets the other halves. The stub's order and refund maps are shared
 * by every test and the code fixes no test order, so each test uses its own order and refund
 * numbers. Failure cases build extra contexts with an unset bank name, a server that never
 * answers, or the wrong key for checking replies.
 */
package com.af.v4.system.common.payment.service;

import static org.junit.jupiter.api.Assertions.*;

import com.af.v4.system.common.payment.dto.*;
import com.af.v4.system.common.payment.enums.PaymentStatus;
import com.af.v4.system.common.payment.exceptions.PaymentException;
import com.af.v4.system.common.payment.stub.BankGatewayStub;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.core.env.MapPropertySource;

class PaymentServiceTest {
    private static KeyPair merchantKeys;
    private static KeyPair gatewayKeys;
    private static BankGatewayStub gateway;
    private static PaymentService paymentService;

    @BeforeAll
    static void startGateway() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        merchantKeys = generator.generateKeyPair();
        gatewayKeys = generator.generateKeyPair();
        gateway = new BankGatewayStub(encode(merchantKeys.getPublic()), encode(gatewayKeys.getPrivate()));
        // Passing gatewayKeys means replies are checked with the key matching the stub's signing
        // key, so this service accepts them.
        paymentService = paymentService(gateway.url(), gatewayKeys, "ICBC");
    }

    private static String encode(Key key) {
        return Base64.getEncoder().encodeToString(key.getEncoded());
    }

    /**
     * PaymentService from a Spring context as an application builds it; a null bank name stays unset.
     */
    private static PaymentService paymentService(String url, KeyPair replyKeys, String bankName) {
        // Copied into a HashMap because Map.of is immutable and rejects null values, and the bank
        // name is added only when given.
        Map<String, Object> properties = new HashMap<>(Map.of("payment.integration-type", "AGGREGATE",
                "payment.config", new JSONObject().put("url", url).put("mchId", "test")
                        .put("privateKey", encode(merchantKeys.getPrivate())).put("publicKey", encode(replyKeys.getPublic())).toString()));
        if (bankName != null) {
            properties.put("payment.bank-name", bankName);
        }
        AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
        // Put ahead of the environment's other sources so these values win; it has to happen
        // before refresh, when PaymentConfig reads them.
        context.getEnvironment().getPropertySources().addFirst(new MapPropertySource("payment", properties));
        context.scan("com.af.v4.system.common.payment");
        context.refresh();
        return context.getBean(PaymentService.class);
    }

    private static PaymentException assertQueryFails(PaymentService service) {
        // The order SN-PLACE may not exist yet, but each caller fails before that matters: there
        // is no handler, no answer, or the reply signature is rejected before result_code is read.
        return assertThrows(PaymentException.class, () -> service.queryPaymentStatus(new QueryPaymentStatusRequest("SN-PLACE")));
    }

    @Test
    void orderNumbersArePrefixTimestampAndSequence() {
        DateTimeFormatter pattern = DateTimeFormatter.ofPattern("yyyyMMddHHmmssSSS");
        String before = LocalDateTime.now().format(pattern);
        String first = paymentService.generateOrderNumber(24);
        String second = paymentService.generateOrderNumber(24);
        // Characters 2 to 18 are 17 long, the length of yyyyMMddHHmmssSSS; digit strings of equal
        // width compare in time order, so between before and now.
        String timestamp = first.substring(2, 19);
        // 24 = 2 for SN + 17 timestamp + 5 sequence digits.
        assertTrue(first.matches("SN\\d{22}") && timestamp.compareTo(before) >= 0
                && timestamp.compareTo(LocalDateTime.now().format(pattern)) <= 0, first);
        // The trailing sequence of two back-to-back numbers is expected to rise by exactly one.
        assertEquals(Integer.parseInt(first.substring(19)) + 1, Integer.parseInt(second.substring(19)));
        // Lengths 20 through 30 are expected to work, and 19 and 31 to throw; at 20 only one
        // sequence digit remains after SN and the timestamp.
        assertTrue(paymentService.generateOrderNumber(20).matches("SN\\d{18}"));
        assertTrue(paymentService.generateOrderNumber(30).matches("SN\\d{28}"));
        assertThrows(IllegalArgumentException.class, () -> paymentService.generateOrderNumber(19));
        assertThrows(IllegalArgumentException.class, () -> paymentService.generateOrderNumber(31));
    }

    @Test
    void placedOrderIsQueriedAsNotPaid() {
        PaymentOrderResponse order = paymentService.paymentOrder(new PaymentOrderRequest("SN-PLACE", 100, "gas"));
        // The stub builds this URL, and the handler passes pay_url through unchanged.
        assertEquals(gateway.url() + "pay/SN-PLACE", order.payUrl());
        assertEquals("NOTPAY", paymentService.queryPaymentStatus(new QueryPaymentStatusRequest("SN-PLACE")).tradeState());
    }

    @Test
    void cancelledOrderIsClosed() {
        paymentService.paymentOrder(new PaymentOrderRequest("SN-CANCEL", 100, "gas"));
        assertEquals("CLOSED", paymentService.cancelPayment(new CancelPaymentRequest("SN-CANCEL")).tradeState());
        assertEquals("CLOSED", paymentService.queryPaymentStatus(new QueryPaymentStatusRequest("SN-CANCEL")).tradeState());
    }

    @Test
    void paidOrderIsRefunded() {
        paymentService.paymentOrder(new PaymentOrderRequest("SN-REFUND", 100, "gas"));
        // The stub has no paying service, so the test marks the order paid directly in its public
        // map.
        gateway.orders.get("SN-REFUND").put("trade_state", "SUCCESS");
        // 100 fen does not exceed the order's total_fee of 100, so the stub allows it and records
        // RF-1 as SUCCESS.
        assertEquals("SUCCESS", paymentService.refundPayment(new RefundPaymentRequest("SN-REFUND", "RF-1", 100)).refundState());
        assertEquals("SUCCESS", paymentService.queryRefundStatus(new QueryRefundStatusRequest("RF-1")).refundState());
    }

    @Test
    void refusedRefundCarriesTheGatewayMessage() {
        // The order stays NOTPAY, so the stub answers FAIL with an err_msg beginning "refund not
        // allowed", which the handler raises as its message.
        paymentService.paymentOrder(new PaymentOrderRequest("SN-UNPAID", 100, "gas"));
        PaymentException e = assertThrows(PaymentException.class,
                () -> paymentService.refundPayment(new RefundPaymentRequest("SN-UNPAID", "RF-2", 100)));
        // The test expects the gateway's refusal to reach the caller as PAY_ORDER_ERROR, with the
        // gateway text kept in the message.
        assertEquals(PaymentStatus.PAY_ORDER_ERROR.getCode(), e.getCode());
        assertTrue(e.getMessage().contains("refund not allowed"), e.getMessage());
    }

    @Test
    void unsetBankNameHasNoHandler() {
        // With no bank name, PaymentConfig holds null and the factory finds no handler; the test
        // expects code PAY_ORDER_ERROR together with the factory's message.
        PaymentException e = assertQueryFails(paymentService(gateway.url(), gatewayKeys, null));
        assertEquals(PaymentStatus.PAY_ORDER_ERROR.getCode(), e.getCode());
        assertEquals(PaymentStatus.INVALID_CONNECTION_METHOD_OR_BANK_NAME.getMessage(), e.getMessage());
    }

    @Test
    void silentGatewayTimesOut() throws Exception {
        // Port 0 picks a free port. The operating system queues connections in the backlog, but
        // nothing reads or replies, so the request hangs.
        try (ServerSocket silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            PaymentService service = paymentService("http://127.0.0.1:" + silent.getLocalPort() + "/", gatewayKeys, "ICBC");
            // The handler sets no timeout, so the CONNECT_TIME_OUT expected here has to come from
            // the service around it.
            assertEquals(PaymentStatus.CONNECT_TIME_OUT.getCode(), assertQueryFails(service).getCode());
        }
    }

    @Test
    void replySignedWithAnotherKeyIsRejected() {
        // Using merchantKeys makes the service check stub replies with the merchant public key,
        // but the stub signs with the gateway private key, so every reply fails the signature
        // check.
        PaymentException e = assertQueryFails(paymentService(gateway.url(), merchantKeys, "ICBC"));
        assertEquals(PaymentStatus.PAY_ORDER_ERROR.getCode(), e.getCode());
        assertTrue(e.getMessage().contains("\u9a8c\u7b7e\u5931\u8d25"), e.getMessage());
    }
}
