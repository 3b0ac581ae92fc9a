/*
 * Stand-in for the class-reloading agent's plug-in contract: the agent asks the plug-in whether its
 * framework is on a class loader, and starts it once before the application's classes load.
 */
package org.zeroturnaround.javarebel;

public interface Plugin {
    void preinit();

    boolean checkDependencies(ClassLoader classLoader);
}
