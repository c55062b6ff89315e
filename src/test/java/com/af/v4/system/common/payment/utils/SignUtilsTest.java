/*
 * Checks the SignUtils round trip with a fresh 2048-bit key pair, and the rules for building the
 * string that gets signed.
 */
package com.af.v4.system.common.payment.utils;

import static org.junit.jupiter.api.Assertions.*;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class SignUtilsTest {
    @Test
    void signedParamsVerifyUntilAValueChanges() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keyPair = generator.generateKeyPair();
        String privateKey = Base64.getEncoder().encodeToString(keyPair.getPrivate().getEncoded());
        String publicKey = Base64.getEncoder().encodeToString(keyPair.getPublic().getEncoded());
        JSONObject params = new JSONObject().put("out_trade_no", "SN1").put("total_fee", 100);

        SignUtils.signRequestParams(params, privateKey);
        String sign = params.getString("sign");
        // A 2048-bit key gives a 256-byte signature; Base64 turns 256 bytes into 86 groups of 4
        // characters, 344 in all.
        assertEquals(344, sign.length());
        // The params now carry their own sign entry and are still expected to verify; the second
        // test expects the sign key to be left out of the sign string.
        assertTrue(SignUtils.verifySign(params, "RSA_1_256", sign, publicKey));

        // Changing one signed value from 100 to 101 must make the same signature fail.
        params.put("total_fee", 101);
        assertFalse(SignUtils.verifySign(params, "RSA_1_256", sign, publicKey));
        // The four-argument form given MD5 is expected to throw rather than sign.
        assertThrows(Exception.class, () -> SignUtils.signRequestParams(params, "MD5", "sign", privateKey));
    }

    @Test
    void signStringLeavesOutSignAndEmptyValuesAndSortsByKey() {
        // A HashMap is used because Map.of rejects the null value needed for d.
        Map<String, Object> params = new HashMap<>();
        params.put("b", 2);
        params.put("a", "1");
        params.put("sign", "x");
        params.put("c", "");
        params.put("d", null);
        // The sign entry, the empty c and the null d are dropped, and the rest are sorted by key
        // and joined as key=value with &.
        assertEquals("a=1&b=2", SignUtils.buildSignString(SignUtils.filterParams(params)));
    }
}
