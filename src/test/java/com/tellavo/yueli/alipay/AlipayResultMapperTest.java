/*
 * Checks that AlipayResultMapper.normalize always returns exactly resultStatus, result and memo in
 * that order. Missing or null input becomes empty strings, and other keys are dropped.
 */
package com.tellavo.yueli.alipay;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class AlipayResultMapperTest {
    @Test
    public void nullMapGivesThreeEmptyEntries() {
        Map<String, String> normalized = AlipayResultMapper.normalize(null);

        // Order is compared through keySet().toArray(), so normalize must return a map that keeps
        // insertion order.
        assertEquals(Arrays.asList("resultStatus", "result", "memo"), Arrays.asList(normalized.keySet().toArray()));
        assertEquals(Arrays.asList("", "", ""), Arrays.asList(normalized.values().toArray()));
    }

    @Test
    public void keepsTheThreeKeysInOrderDropsExtrasAndFillsMissingOnes() {
        // A HashMap has no set order, so the order checked below can only come from normalize.
        Map<String, String> raw = new HashMap<>();
        raw.put("memo", "cancelled");
        raw.put("extendInfo", "{}");
        raw.put("resultStatus", "6001");

        Map<String, String> normalized = AlipayResultMapper.normalize(raw);

        assertEquals(Arrays.asList("resultStatus", "result", "memo"), Arrays.asList(normalized.keySet().toArray()));
        assertEquals(Arrays.asList("6001", "", "cancelled"), Arrays.asList(normalized.values().toArray()));
    }
}
