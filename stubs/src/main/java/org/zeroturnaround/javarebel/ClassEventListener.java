/*
 * Stand-in for the agent's class event listener, told when a class is reloaded.
 */
package org.zeroturnaround.javarebel;

public interface ClassEventListener {
    int EVENT_RELOADED = 0;

    void onClassEvent(int eventType, Class<?> klass) throws Exception;

    int priority();
}
