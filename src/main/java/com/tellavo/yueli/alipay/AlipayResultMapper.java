/*
 * Turns the Alipay SDK result map into one with exactly the keys resultStatus, result and memo, in
 * that order, filling any missing value with an empty string.
 */
package com.tellavo.yueli.alipay;

import java.util.LinkedHashMap;
import java.util.Map;

public final class AlipayResultMapper {
    private AlipayResultMapper() {}

    public static Map<String, String> normalize(Map<String, String> rawResult) {
        Map<String, String> normalizedResult = new LinkedHashMap<>();
        normalizedResult.put("resultStatus", valueOrEmpty(rawResult, "resultStatus"));
        normalizedResult.put("result", valueOrEmpty(rawResult, "result"));
        normalizedResult.put("memo", valueOrEmpty(rawResult, "memo"));
        return normalizedResult;
    }

    /**
     * A null map and a null or absent value both yield "", so callers never get null.
     */
    private static String valueOrEmpty(Map<String, String> rawResult, String key) {
        if (rawResult == null) {
            return "";
        }

        String value = rawResult.get(key);
        return value == null ? "" : value;
    }
}
