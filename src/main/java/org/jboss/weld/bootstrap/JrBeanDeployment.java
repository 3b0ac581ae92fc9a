/*
 * Hooks added to Weld's BeanDeployment by BeanDeploymentCBP: rerun enablement after beans.xml
 * changed, and add the archive's EJB descriptors to the registry.
 */
package org.jboss.weld.bootstrap;

public interface JrBeanDeployment {
    void jrUpdateBeansXml();

    void jrUpdateEjbs();
}
