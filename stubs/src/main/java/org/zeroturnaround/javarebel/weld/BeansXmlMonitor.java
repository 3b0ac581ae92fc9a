/*
 * Stand-in for the shared Weld support's beans.xml monitor: the beans.xml resources the agent
 * watches.
 */
package org.zeroturnaround.javarebel.weld;

import java.net.URL;
import java.util.Collection;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class BeansXmlMonitor {
    private final Set<URL> resources = new CopyOnWriteArraySet<>();

    public void addMonitoredResources(Collection<URL> urls) {
        resources.addAll(urls);
    }
}
