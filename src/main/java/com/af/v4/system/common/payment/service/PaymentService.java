/*
 * Runs payment operations (ordering, status query, cancel, refund, refund status query) through a
 * handler chosen by the configured bank name and integration type, and also generates order
 * numbers. Each operation looks up the handler through getPaymentHandler, runs the handler call on
 * a shared cached thread pool with the stored configuration JSON, and waits at most five seconds
 * for the result. Any failure, the timeout included, reaches the caller as a PaymentException that
 * carries a status code and request.toString(). Order numbers join an SN prefix, a millisecond
 * timestamp, a static counter shared by all instances and, for longer numbers, random digits.
 */
package com.af.v4.system.common.payment.service;

import com.af.v4.system.common.payment.config.PaymentConfig;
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
import com.af.v4.system.common.payment.enums.BankName;
import com.af.v4.system.common.payment.enums.IntegrationType;
import com.af.v4.system.common.payment.enums.PaymentStatus;
import com.af.v4.system.common.payment.exceptions.PaymentException;
import com.af.v4.system.common.payment.factory.PaymentHandlerFactory;
import com.af.v4.system.common.payment.handler.PaymentHandler;
import com.af.v4.system.common.plugins.date.DateTools;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class PaymentService {
    private static final Logger LOGGER = LoggerFactory.getLogger(PaymentService.class);
    /**
     * Upper bound in seconds that each operation waits on its Future before it reports
     * CONNECT_TIME_OUT.
     */
    private static final int TIMEOUT_SECONDS = 5;
    /**
     * A cached pool starts threads as needed and reuses idle ones, so concurrent operations are
     * not queued behind one another.
     */
    private final ExecutorService executorService = Executors.newCachedThreadPool();
    /**
     * Configuration JSON handed unchanged to every handler call; it and the two fields below are
     * fixed at construction.
     */
    private final JSONObject paymentConfig;
    private final IntegrationType integrationType;
    private final BankName bankName;

    /**
     * Copies the three settings out of PaymentConfig once, so reassigning those PaymentConfig
     * fields later has no effect here, although the JSONObject itself is shared by reference.
     */
    private PaymentService(PaymentConfig paymentConfig) {
        this.paymentConfig = paymentConfig.paymentConfig;
        this.integrationType = paymentConfig.integrationType;
        this.bankName = paymentConfig.bankName;
    }

    /**
     * Submits handler.paymentOrder to the pool and blocks the calling thread for up to
     * TIMEOUT_SECONDS; the handler is looked up again on every call.
     */
    public PaymentOrderResponse paymentOrder(PaymentOrderRequest request) {
        try {
            // A failed lookup throws INVALID_CONNECTION_METHOD_OR_BANK_NAME, but the catch-all
            // below also catches it and rethrows it as PAY_ORDER_ERROR with that exception's
            // message.
            PaymentHandler handler = getPaymentHandler(bankName, integrationType);
            Future<PaymentOrderResponse> future = executorService.submit(() -> handler.paymentOrder(request, paymentConfig));
            // get throws TimeoutException if no result arrives within five seconds; an exception
            // thrown by the handler arrives wrapped in ExecutionException and goes to the second
            // catch.
            return future.get(TIMEOUT_SECONDS, TimeUnit.SECONDS);
        } catch (TimeoutException e) {
            throw new PaymentException(PaymentStatus.CONNECT_TIME_OUT.getCode(), request.toString(), PaymentStatus.CONNECT_TIME_OUT.getMessage());
        } catch (Exception e) {
            // This also covers ExecutionException and InterruptedException; only the message of e
            // is passed on, not e itself.
            throw new PaymentException(PaymentStatus.PAY_ORDER_ERROR.getCode(), request.toString(), e.getMessage());
        }
    }

    /**
     * Same submit-and-wait pattern as paymentOrder, delegating to handler.queryPaymentStatus; its
     * non-timeout errors also use PAY_ORDER_ERROR.
     */
    public QueryPaymentStatusResponse queryPaymentStatus(QueryPaymentStatusRequest request) {
        try {
            PaymentHandler handler = getPaymentHandler(bankName, integrationType);
            Future<QueryPaymentStatusResponse> future = executorService.submit(() -> handler.queryPaymentStatus(request, paymentConfig));
            return future.get(TIMEOUT_SECONDS, TimeUnit.SECONDS);
        } catch (TimeoutException e) {
            throw new PaymentException(PaymentStatus.CONNECT_TIME_OUT.getCode(), request.toString(), PaymentStatus.CONNECT_TIME_OUT.getMessage());
        } catch (Exception e) {
            throw new PaymentException(PaymentStatus.PAY_ORDER_ERROR.getCode(), request.toString(), e.getMessage());
        }
    }

    /**
     * Same pattern, delegating to handler.cancelOrder.
     */
    public CancelPaymentResponse cancelPayment(CancelPaymentRequest request) {
        try {
            PaymentHandler handler = getPaymentHandler(bankName, integrationType);
            Future<CancelPaymentResponse> future = executorService.submit(() -> handler.cancelOrder(request, paymentConfig));
            return future.get(TIMEOUT_SECONDS, TimeUnit.SECONDS);
        } catch (TimeoutException e) {
            throw new PaymentException(PaymentStatus.CONNECT_TIME_OUT.getCode(), request.toString(), PaymentStatus.CONNECT_TIME_OUT.getMessage());
        } catch (Exception e) {
            throw new PaymentException(PaymentStatus.PAY_ORDER_ERROR.getCode(), request.toString(), e.getMessage());
        }
    }

    /**
     * Same pattern, delegating to handler.refundPayment.
     */
    public RefundPaymentResponse refundPayment(RefundPaymentRequest request) {
        try {
            PaymentHandler handler = getPaymentHandler(bankName, integrationType);
            Future<RefundPaymentResponse> future = executorService.submit(() -> handler.refundPayment(request, paymentConfig));
            return future.get(TIMEOUT_SECONDS, TimeUnit.SECONDS);
        } catch (TimeoutException e) {
            throw new PaymentException(PaymentStatus.CONNECT_TIME_OUT.getCode(), request.toString(), PaymentStatus.CONNECT_TIME_OUT.getMessage());
        } catch (Exception e) {
            throw new PaymentException(PaymentStatus.PAY_ORDER_ERROR.getCode(), request.toString(), e.getMessage());
        }
    }

    /**
     * Same pattern, delegating to handler.queryRefundStatus.
     */
    public QueryRefundStatusResponse queryRefundStatus(QueryRefundStatusRequest request) {
        try {
            PaymentHandler handler = getPaymentHandler(bankName, integrationType);
            Future<QueryRefundStatusResponse> future = executorService.submit(() -> handler.queryRefundStatus(request, paymentConfig));
            return future.get(TIMEOUT_SECONDS, TimeUnit.SECONDS);
        } catch (TimeoutException e) {
            throw new PaymentException(PaymentStatus.CONNECT_TIME_OUT.getCode(), request.toString(), PaymentStatus.CONNECT_TIME_OUT.getMessage());
        } catch (Exception e) {
            throw new PaymentException(PaymentStatus.PAY_ORDER_ERROR.getCode(), request.toString(), e.getMessage());
        }
    }

    /**
     * The parameters shadow the fields of the same name, and every caller passes those fields. A
     * PaymentException from the factory is replaced by one with
     * INVALID_CONNECTION_METHOD_OR_BANK_NAME and the literal "{}" in the place where the other
     * methods put the request text; other exceptions pass through unchanged.
     */
    private PaymentHandler getPaymentHandler(BankName bankName, IntegrationType integrationType) {
        try {
            return PaymentHandlerFactory.getHandler(bankName, integrationType);
        } catch (PaymentException e) {
            throw new PaymentException(PaymentStatus.INVALID_CONNECTION_METHOD_OR_BANK_NAME.getCode(), "{}", PaymentStatus.INVALID_CONNECTION_METHOD_OR_BANK_NAME.getMessage());
        }
    }


    /**
     * 唯一计数器，用于生成订单号时保证唯一性
     */
    private static final AtomicInteger COUNTER = new AtomicInteger(0);

    // 最大计数器值
    private static final int MAX_COUNTER = 99999;

    /**
     * 生成订单号
     * 订单号格式：SN + yyyyMMddHHmmssSSS + 唯一序列号（从0开始，超过99999后从0重新开始）+ 随机数字
     *
     * @param length 订单号的总位数，取值范围为20到30位
     * @return 生成的订单号
     * @throws IllegalArgumentException 如果长度小于20或大于30位
     */
    public String generateOrderNumber(int length) {
        // 校验输入的长度是否在合法范围内
        if (length < 20 || length > 30) {
            // Both bounds are inclusive. The 19 fixed characters leave at least one position for
            // counter digits when length is 20.
            throw new IllegalArgumentException("\u8ba2\u5355\u53f7\u957f\u5ea6\u5fc5\u987b\u5728 20 \u5230 30 \u4f4d\u4e4b\u95f4\uff01");
        }

        // 初始化StringBuilder，并添加固定前缀"SN"
        StringBuilder orderNumber = new StringBuilder("SN");

        // 获取当前日期和时间，精确到毫秒，格式为 yyyyMMddHHmmssSSS
        String timestamp = DateTools.getNow("yyyyMMddHHmmssSSS");
        // SN plus the 17-character timestamp makes 19 characters, so the counter and random digits
        // fill the remaining length minus 19.
        orderNumber.append(timestamp);

        // 生成唯一序列号并确保其循环使用
        int counterValue = COUNTER.getAndIncrement();

        // 判断当前计数器值是否超出最大值，若超出则重置为0
        if (counterValue > MAX_COUNTER) {
            // updateAndGet resets the counter atomically only while it is still above MAX_COUNTER,
            // so threads that overflow together reset it once and then draw 0, 1 and so on.
            COUNTER.updateAndGet(v -> v > MAX_COUNTER ? 0 : v); // 重置计数器为0
            // The value that triggered the reset is discarded; for example, a draw of 100000
            // resets the counter and this call uses 0.
            counterValue = COUNTER.getAndIncrement(); // 重新获取计数器的值并递增
        }
        // 将序列号格式化为固定长度的5位数字（不足5位前面补0）
        String counterString = String.format("%05d", counterValue).substring(Math.max(0, 24 - length));
        // A counter value of 42 becomes 00042; lengths under 24 keep its last length - 19 digits.
        orderNumber.append(counterString);

        // 计算剩余需要补充的位数，并添加随机数字
        int remainingLength = length - orderNumber.length();
        // Only lengths 25 to 30 add random digits; for example, 30 adds 6.
        if (remainingLength > 0) {
            // For length 27 the builder already holds 19 + 5 = 24 characters, so 3 random digits
            // are appended here.
            String randomString = generateRandomDigits(remainingLength);
            orderNumber.append(randomString);
        }

        // 返回生成的订单号字符串
        return orderNumber.toString();
    }

    /**
     * 生成指定位数的随机数字
     * 使用Math.random()函数生成0-9之间的随机整数，并将其拼接成字符串
     *
     * @param length 随机数字的长度
     * @return 随机数字字符串
     */
    public String generateRandomDigits(int length) {
        StringBuilder randomDigits = new StringBuilder();
        // Math.random() * 10 lies in [0, 10), so the int cast yields 0 to 9; a length of zero or
        // less returns an empty string.
        for (int i = 0; i < length; i++) {
            // 生成0-9的随机整数
            int randomDigit = (int) (Math.random() * 10);
            // 拼接到StringBuilder
            randomDigits.append(randomDigit);
        }
        // 返回生成的随机数字字符串
        return randomDigits.toString();
    }
}
