/*
 * Declares PaymentTools, an empty public class with no members.
 */
package com.af.v4.system.common.payment.service;

public class PaymentTools {
}
