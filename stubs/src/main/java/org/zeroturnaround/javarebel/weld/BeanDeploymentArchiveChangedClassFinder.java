/*
 * Stand-in for the shared Weld support's reload check of one bean class.
 */
package org.zeroturnaround.javarebel.weld;

import java.util.Set;

import org.zeroturnaround.javarebel.Reloader;

public class BeanDeploymentArchiveChangedClassFinder {
    public static void markChangedIfReloaded(Set<Class<?>> changedClasses, Reloader reloader, Class<?> klass) {
        if (reloader.checkAndReload(klass)) {
            changedClasses.add(klass);
        }
    }
}
