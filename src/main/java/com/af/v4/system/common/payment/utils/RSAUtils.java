package com.af.v4.system.common.payment.utils;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import org.apache.commons.codec.binary.Base64;

/**
 * RSA signatures. Keys and signatures are Base64 text: private keys PKCS#8, public keys X.509.
 */
public class RSAUtils {
    /**
     * The digest used with RSA: SHA256 signs with SHA256withRSA.
     */
    public enum SignatureSuite {
        SHA256
    }

    public static byte[] sign(SignatureSuite suite, byte[] data, String privateKey) throws GeneralSecurityException {
        Signature signature = Signature.getInstance(suite + "withRSA");
        signature.initSign(KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.decodeBase64(privateKey))));
        signature.update(data);
        return signature.sign();
    }

    /**
     * False, not an exception, for a signature or key that does not check out.
     */
    public static boolean verifySign(SignatureSuite suite, String data, String sign, String publicKey) {
        try {
            Signature signature = Signature.getInstance(suite + "withRSA");
            signature.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decodeBase64(publicKey))));
            signature.update(data.getBytes(StandardCharsets.UTF_8));
            return signature.verify(Base64.decodeBase64(sign));
        } catch (GeneralSecurityException e) {
            return false;
        }
    }
}
