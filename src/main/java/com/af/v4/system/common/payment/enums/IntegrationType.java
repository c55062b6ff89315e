/*
 * Names the integration half of the handler choice, read from payment.integration-type.
 */
package com.af.v4.system.common.payment.enums;

public enum IntegrationType {
    AGGREGATE
}
