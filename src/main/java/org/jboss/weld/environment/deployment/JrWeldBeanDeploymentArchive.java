/*
 * The id and bean class names of a discovered archive. Added to Weld's WeldBeanDeploymentArchive,
 * which already has both methods, by WeldBeanDeploymentArchiveCBP.
 */
package org.jboss.weld.environment.deployment;

import java.util.Collection;

public interface JrWeldBeanDeploymentArchive {
    String getId();

    Collection<String> getBeanClasses();
}
