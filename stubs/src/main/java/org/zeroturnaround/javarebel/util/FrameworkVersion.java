/*
 * Stand-in for the agent's framework version contract.
 */
package org.zeroturnaround.javarebel.util;

public interface FrameworkVersion {
    String detectVersion();
}
