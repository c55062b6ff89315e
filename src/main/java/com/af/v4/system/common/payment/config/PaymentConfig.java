package com.af.v4.system.common.payment.config;

import com.af.v4.system.common.payment.enums.BankName;
import com.af.v4.system.common.payment.enums.IntegrationType;

import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * The payment.* properties: the handler's settings as a JSON object, and the names that choose the
 * handler. An unset name stays null.
 */
@Component
public class PaymentConfig {
    public final JSONObject paymentConfig;
    public final IntegrationType integrationType;
    public final BankName bankName;

    public PaymentConfig(@Value("${payment.config:{}}") String paymentConfig,
                         @Value("${payment.integration-type:}") IntegrationType integrationType,
                         @Value("${payment.bank-name:}") BankName bankName) {
        this.paymentConfig = new JSONObject(paymentConfig);
        this.integrationType = integrationType;
        this.bankName = bankName;
    }
}
