/*
 * The plug-in the agent loads: registers each bytecode processor on the Weld class it rewrites.
 */
package org.zeroturnaround.jrebel.weld2;

import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.Plugin;
import org.zeroturnaround.jrebel.weld2.cbp.BeanArchiveBuilderCBP;
import org.zeroturnaround.jrebel.weld2.cbp.BeanArchiveScannerScanResultCBP;
import org.zeroturnaround.jrebel.weld2.cbp.BeanDeploymentCBP;
import org.zeroturnaround.jrebel.weld2.cbp.DiscoveryStrategyCBP;
import org.zeroturnaround.jrebel.weld2.cbp.EjbDescriptorsCBP;
import org.zeroturnaround.jrebel.weld2.cbp.EjbSupportCBP;
import org.zeroturnaround.jrebel.weld2.cbp.ScanningPredicateCBP;
import org.zeroturnaround.jrebel.weld2.cbp.WebAppBeanDeploymentArchiveCBP;
import org.zeroturnaround.jrebel.weld2.cbp.WeldBeanDeploymentArchiveCBP;

/**
 * Each processor is keyed by a fully qualified class name, so it runs only when a class of exactly
 * that name is loaded. Nested classes need their binary name with '$'.
 */
public class Weld2Plugin implements Plugin {
  @Override
  public void preinit() {
    IntegrationFactory f = IntegrationFactory.getInstance();
    f.addIntegrationProcessor("org.jboss.weld.bootstrap.BeanDeployment", new BeanDeploymentCBP());
    // The descriptor registry is registered under both of its package locations with the same
    // processor, so the rewrite reaches whichever of the two classes the Weld on the class path
    // has.
    f.addIntegrationProcessor("org.jboss.weld.ejb.EjbDescriptors", new EjbDescriptorsCBP());
    f.addIntegrationProcessor("org.jboss.weld.module.ejb.EjbDescriptors", new EjbDescriptorsCBP());
    // EjbSupportImpl is registered only under the module package; no other name is given for it.
    f.addIntegrationProcessor("org.jboss.weld.module.ejb.EjbSupportImpl", new EjbSupportCBP());
    f.addIntegrationProcessor("org.jboss.weld.metadata.ScanningPredicate", new ScanningPredicateCBP());
    // ScanResult is nested in BeanArchiveScanner, so it is named with '$', the form the class
    // loader reports, not with a dot.
    f.addIntegrationProcessor("org.jboss.weld.environment.deployment.discovery.BeanArchiveScanner$ScanResult", new BeanArchiveScannerScanResultCBP());
    f.addIntegrationProcessor("org.jboss.weld.environment.deployment.discovery.BeanArchiveBuilder", new BeanArchiveBuilderCBP());
    f.addIntegrationProcessor("org.jboss.weld.environment.deployment.discovery.AbstractDiscoveryStrategy", new DiscoveryStrategyCBP());
    f.addIntegrationProcessor("org.jboss.weld.environment.deployment.WeldBeanDeploymentArchive", new WeldBeanDeploymentArchiveCBP());
    f.addIntegrationProcessor("org.jboss.weld.environment.servlet.deployment.WebAppBeanDeploymentArchive", new WebAppBeanDeploymentArchiveCBP());
  }

  @Override
  public boolean checkDependencies(ClassLoader classLoader) {
    // Returns true only when the given loader can see BeanDeployment's class file. Weld24Test
    // checks that an empty, parentless URLClassLoader gives false.
    return classLoader.getResource("org/jboss/weld/bootstrap/BeanDeployment.class") != null;
  }
}
