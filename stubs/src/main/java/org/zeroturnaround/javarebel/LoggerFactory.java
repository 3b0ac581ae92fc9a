/*
 * Stand-in for the agent's logger factory.
 */
package org.zeroturnaround.javarebel;

public class LoggerFactory {
    public static Logger getLogger(String name) {
        return new Logger(name);
    }
}
