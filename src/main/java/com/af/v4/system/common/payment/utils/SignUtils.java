/*
 * Builds and checks RSA signatures over a set of JSON parameters. Signing and verifying build the
 * same canonical string: filterParams drops the "sign" key and null or empty values,
 * buildSignString sorts what remains by key and joins key=value pairs with "&", and RSAUtils signs
 * or verifies that string with SHA-256. signRequestParams writes the Base64 signature back into
 * the caller's JSONObject, changing it in place.
 */
package com.af.v4.system.common.payment.utils;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.codec.binary.Base64;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SignUtils {
    private static final Logger LOGGER = LoggerFactory.getLogger(SignUtils.class);
    /**
     * Default sign type and the only one that generateSign and verifySign accept.
     */
    private static final String SIGN_TYPE_RSA = "RSA_1_256";

    /**
     * Changes reqParams by adding the signature under signKey, and a null signType falls back to
     * RSA_1_256. Every failure, an unsupported type or a key error included, is logged and
     * rethrown as a checked Exception that wraps the original.
     */
    public static void signRequestParams(JSONObject reqParams, String signType, String signKey, String privateKey) throws Exception {
        try {
            // 1. 过滤空值和签名字段
            Map<String, String> filteredParams = filterParams(reqParams.toMap());
            // 2. 构建待签名字符串
            String preStr = buildSignString(filteredParams);
            LOGGER.info("\u5f85\u7b7e\u540d\u5b57\u7b26\u4e32: {}", preStr);
            // 3. 生成签名
            signType = Optional.ofNullable(signType).orElse(SIGN_TYPE_RSA); // 未传签名类型，取默认值
            // The signature is computed from the parameters as they stand before the put below
            // adds it.
            String sign = generateSign(signType, preStr, privateKey);
            // 4. 设置签名原文字段
            reqParams.put(signKey, sign);
            // 5. 记录日志
            LOGGER.info("\u7b7e\u540d\u751f\u6210\u6210\u529f: signType={}, sign={}", signType, sign);
            LOGGER.info("\u52a0\u7b7e\u540e\u7684\u8bf7\u6c42\u53c2\u6570: reqParams={}", reqParams);
        } catch (Exception e) {
            LOGGER.error("\u7b7e\u540d\u751f\u6210\u5931\u8d25: {}", e.getMessage(), e);
            throw new Exception("\u7b7e\u540d\u751f\u6210\u5931\u8d25", e);
        }
    }

    // 默认签名方式
    public static void signRequestParams(JSONObject reqParams, String privateKey) throws Exception {
        // Stores the signature under "sign", the key that filterParams always excludes, so
        // verifySign on the same object skips that field.
        signRequestParams(reqParams, SIGN_TYPE_RSA, "sign", privateKey);
    }

    /**
     * 根据签名类型生成签名
     *
     * @param signType 签名类型 RSA_1_256
     * @param preStr   待签名字符串
     * @param key      私钥
     * @return 签名原文
     */
    private static String generateSign(String signType, String preStr, String key) {
        // 使用RSA算法签名
        if (SIGN_TYPE_RSA.equalsIgnoreCase(signType)) {
            try {
                // Signs the UTF-8 bytes of preStr with the private key; the next line
                // Base64-encodes the raw signature bytes so they can be stored as a JSON string.
                byte[] signature = RSAUtils.sign(RSAUtils.SignatureSuite.SHA256,
                        preStr.getBytes(StandardCharsets.UTF_8),
                        key);
                return new String(Base64.encodeBase64(signature), StandardCharsets.UTF_8);
            } catch (Exception e) {
                // The cause is kept here, and signRequestParams wraps it once more in a checked
                // Exception.
                throw new RuntimeException("\u7b7e\u540d\u751f\u6210\u5931\u8d25: " + e.getMessage(), e);
            }
        } else {
            // signRequestParams catches this as well and rethrows it as a checked Exception.
            throw new UnsupportedOperationException("\u4e0d\u652f\u6301\u7684\u7b7e\u540d\u65b9\u5f0f: " + signType);
        }
    }

    /**
     * 根据签名类型验证签名
     */
    public static boolean verifySign(JSONObject response, String signType, String sign, String publicKey) {
        // Compared ignoring case, as in generateSign. Any other signType returns false without
        // checking the signature.
        if (SIGN_TYPE_RSA.equalsIgnoreCase(signType)) {
            // 首先不参与签名的字段剔除
            Map<String, String> filteredParams = filterParams(response.toMap());
            // This string must match the one the signer built, using the same filtering and key
            // order, so any field that is added, dropped or emptied changes it.
            String preStr = buildSignString(filteredParams);
            LOGGER.info("\u5f85\u9a8c\u7b7e\u5b57\u7b26\u4e32: {}", preStr);
            // Any "sign" field inside response was already filtered out above, so the signature
            // can stay in the object while it is checked.
            return RSAUtils.verifySign(RSAUtils.SignatureSuite.SHA256, preStr, sign, publicKey);
        }
        return false;
    }

    /**
     * 过滤Map中的非空键值对,并且签名字段不参与加签
     *
     * @param params 待过滤的参数Map
     * @return 过滤后的参数Map
     */
    public static Map<String, String> filterParams(Map<String, Object> params) {
        // Keeps entries whose value is non-null and whose toString() is not empty; for example
        // {sign=x, a=, b=2} becomes {b=2}. The keys come from one map, so Collectors.toMap never
        // meets a duplicate.
        return params.entrySet().stream()
                .filter(e -> !"sign".equals(e.getKey()) && e.getValue() != null && !e.getValue().toString().isEmpty())
                .collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().toString()));
    }

    /**
     * 将Map中的键值对按键排序并拼接
     *
     * @param params 待拼接的参数Map
     * @return 拼接后的字符串
     */
    public static String buildSignString(Map<String, String> params) {
        // Keys are sorted in natural String order, which compares code units, so in ASCII
        // uppercase keys come before lowercase ones; values are neither escaped nor encoded. For
        // example {b=2, a=1} gives a=1&b=2, and an empty map gives an empty string.
        return params.entrySet().stream()
                .sorted(Map.Entry.comparingByKey())
                .map(e -> e.getKey() + "=" + e.getValue())
                .collect(Collectors.joining("&"));
    }

}
