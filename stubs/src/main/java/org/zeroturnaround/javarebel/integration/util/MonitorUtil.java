/*
 * Stand-in for the agent's monitor utility: per-thread counts of entered keys.
 */
package org.zeroturnaround.javarebel.integration.util;

import java.util.HashMap;
import java.util.Map;

public class MonitorUtil {
    private static final ThreadLocal<Map<String, Integer>> ENTERED = ThreadLocal.withInitial(HashMap::new);

    public static void enter(String key) {
        ENTERED.get().merge(key, 1, Integer::sum);
    }

    public static void exit(String key) {
        ENTERED.get().computeIfPresent(key, (k, n) -> n > 1 ? n - 1 : null);
    }

    public static boolean isActive(String key) {
        return ENTERED.get().containsKey(key);
    }
}
