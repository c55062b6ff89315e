/*
 * Stand-in for the bank's payment gateway, which can't be had here: a plain HTTP server on
 * 127.0.0.1 that keeps orders and refunds in memory and signs its replies. Nobody pays in it.
 */
package com.af.v4.system.common.payment.stub;

import com.af.v4.system.common.payment.utils.SignUtils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class BankGatewayStub {
    /**
     * Orders by number, each with its trade_state and total_fee; only test code sets one to SUCCESS.
     */
    public final Map<String, JSONObject> orders = new ConcurrentHashMap<>();
    private final Map<String, String> refundStates = new ConcurrentHashMap<>();
    private final String merchantPublicKey;
    private final String privateKey;
    private final HttpServer server;

    public BankGatewayStub(String merchantPublicKey, String privateKey) throws IOException {
        this.merchantPublicKey = merchantPublicKey;
        this.privateKey = privateKey;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    private void handle(HttpExchange exchange) throws IOException {
        JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        JSONObject reply = new JSONObject().put("result_code", "SUCCESS");
        try {
            answer(request, reply);
        } catch (IllegalStateException e) {
            reply = new JSONObject().put("result_code", "FAIL").put("err_msg", e.getMessage());
        }
        try {
            SignUtils.signRequestParams(reply, privateKey);
        } catch (Exception e) {
            throw new IOException(e);
        }
        byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private void answer(JSONObject request, JSONObject reply) {
        if (!SignUtils.verifySign(request, "RSA_1_256", request.optString("sign"), merchantPublicKey)) {
            throw new IllegalStateException("bad signature");
        }
        switch (request.optString("service")) {
            case "pay.order" -> {
                String orderNo = request.getString("out_trade_no");
                orders.put(orderNo, new JSONObject().put("trade_state", "NOTPAY").put("total_fee", request.getInt("total_fee")));
                reply.put("pay_url", url() + "pay/" + orderNo);
            }
            case "pay.query" -> reply.put("trade_state", order(request).getString("trade_state"));
            case "pay.close" -> {
                JSONObject order = order(request);
                if (!"NOTPAY".equals(order.getString("trade_state"))) {
                    throw new IllegalStateException("order is " + order.getString("trade_state"));
                }
                order.put("trade_state", "CLOSED");
                reply.put("trade_state", "CLOSED");
            }
            case "pay.refund" -> {
                JSONObject order = order(request);
                if (!"SUCCESS".equals(order.getString("trade_state")) || request.getInt("refund_fee") > order.getInt("total_fee")) {
                    throw new IllegalStateException("refund not allowed: order is " + order);
                }
                refundStates.put(request.getString("out_refund_no"), "SUCCESS");
                reply.put("refund_state", "SUCCESS");
            }
            case "pay.refund.query" -> {
                String refundState = refundStates.get(request.optString("out_refund_no"));
                if (refundState == null) {
                    throw new IllegalStateException("unknown refund");
                }
                reply.put("refund_state", refundState);
            }
            default -> throw new IllegalStateException("unknown service");
        }
    }

    private JSONObject order(JSONObject request) {
        JSONObject order = orders.get(request.optString("out_trade_no"));
        if (order == null) {
            throw new IllegalStateException("unknown order");
        }
        return order;
    }
}
