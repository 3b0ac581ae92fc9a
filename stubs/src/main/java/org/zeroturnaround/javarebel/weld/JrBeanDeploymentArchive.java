/*
 * Stand-in for the shared Weld support's view of a bean deployment archive.
 */
package org.zeroturnaround.javarebel.weld;

import java.util.Collection;

public interface JrBeanDeploymentArchive {
    Collection<String> getBeanClasses();
}
