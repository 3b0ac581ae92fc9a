/*
 * Stand-in for the agent's reloader factory.
 */
package org.zeroturnaround.javarebel;

public class ReloaderFactory {
    private static final Reloader INSTANCE = new Reloader();

    public static Reloader getInstance() {
        return INSTANCE;
    }
}
