/*
 * Stand-in for the agent's reloader. It does not redefine classes: a class counts as reloaded when
 * its class file on disk is newer than when it was last checked, and the listeners hear of it.
 */
package org.zeroturnaround.javarebel;

import java.io.File;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class Reloader {
    private final List<ClassEventListener> listeners = new CopyOnWriteArrayList<>();
    private final Map<Class<?>, Long> checked = new ConcurrentHashMap<>();

    public void addClassReloadListener(ClassEventListener listener) {
        listeners.add(listener);
    }

    public boolean checkAndReload(Class<?> klass) {
        ClassLoader cl = klass.getClassLoader();
        URL url = cl == null ? null : cl.getResource(klass.getName().replace('.', '/') + ".class");
        if (url == null || !"file".equals(url.getProtocol())) {
            return false;
        }
        long modified = new File(url.getPath()).lastModified();
        Long before = checked.put(klass, modified);
        if (before == null || modified <= before) {
            return false;
        }
        for (ClassEventListener listener : listeners) {
            try {
                listener.onClassEvent(ClassEventListener.EVENT_RELOADED, klass);
            } catch (Exception e) {
                LoggerFactory.getLogger("Reloader").error("Listener {} failed: {}", listener, e);
            }
        }
        return true;
    }
}
