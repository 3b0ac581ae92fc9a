/*
 * Lets a discovery strategy be rerun and expose its ResourceLoader. Added to Weld's
 * AbstractDiscoveryStrategy by DiscoveryStrategyCBP.
 */
package org.jboss.weld.environment.deployment;

import java.util.Set;

import org.jboss.weld.resources.spi.ResourceLoader;

public interface JrDiscoveryStrategy {
    Set<JrWeldBeanDeploymentArchive> jrPerformDiscovery();

    ResourceLoader jrGetResourceLoader();
}
