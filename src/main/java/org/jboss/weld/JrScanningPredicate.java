/*
 * Callback that accepts or rejects a single path string.
 */
package org.jboss.weld;

public interface JrScanningPredicate {
    boolean test(String path);
}
