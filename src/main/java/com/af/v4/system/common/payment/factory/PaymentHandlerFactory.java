/*
 * Maps a bank name and integration type to a handler; ICBC with AGGREGATE is the only pair that
 * yields one. Any other pair, including a null from an unset property, throws PaymentException
 * with code 1003.
 */
package com.af.v4.system.common.payment.factory;

import com.af.v4.system.common.payment.enums.BankName;
import com.af.v4.system.common.payment.enums.IntegrationType;
import com.af.v4.system.common.payment.enums.PaymentStatus;
import com.af.v4.system.common.payment.exceptions.PaymentException;
import com.af.v4.system.common.payment.handler.IcbcAggregatePaymentHandler;
import com.af.v4.system.common.payment.handler.PaymentHandler;

public class PaymentHandlerFactory {
    /**
     * Built once when the class loads and handed to every caller, so concurrent calls share one
     * instance; the handler only works if it keeps no per-call state.
     */
    private static final PaymentHandler ICBC_AGGREGATE = new IcbcAggregatePaymentHandler();

    /**
     * Throws PaymentException for a pair that has no handler.
     */
    public static PaymentHandler getHandler(BankName bankName, IntegrationType integrationType) {
        // Reference comparison against the enum constants; a null for either argument fails the
        // check and falls through to the throw.
        if (bankName == BankName.ICBC && integrationType == IntegrationType.AGGREGATE) {
            return ICBC_AGGREGATE;
        }
        throw new PaymentException(PaymentStatus.INVALID_CONNECTION_METHOD_OR_BANK_NAME.getCode(),
                "{}", PaymentStatus.INVALID_CONNECTION_METHOD_OR_BANK_NAME.getMessage());
    }
}
