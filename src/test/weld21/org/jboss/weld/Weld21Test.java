/*
 * Jobs on Weld 2.1.2 (weld-core and weld-servlet-core), run under the stand-in agent.
 */
package org.jboss.weld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.jboss.weld.bootstrap.BeanDeployerEnvironment;
import org.jboss.weld.bootstrap.BeanDeployment;
import org.jboss.weld.bootstrap.JrBeanDeployment;
import org.jboss.weld.bootstrap.TestDeployments;
import org.jboss.weld.bootstrap.enablement.ModuleEnablement;
import org.jboss.weld.ejb.EjbDescriptors;
import org.jboss.weld.ejb.JrEJbDescriptors;
import org.jboss.weld.ejb.spi.EjbDescriptor;
import org.jboss.weld.environment.servlet.deployment.WebAppBeanDeploymentArchive;
import org.jboss.weld.resources.DefaultResourceLoader;
import org.jboss.weld.xml.BeansXmlParser;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.zeroturnaround.javarebel.weld.JrBeanDeploymentArchive;
import org.zeroturnaround.jrebel.weld2.Counted;

public class Weld21Test {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void weld21ClassesLoadWithTheAddedInterfaces() throws Exception {
        assertTrue(JrBeanDeployment.class.isAssignableFrom(BeanDeployment.class));
        assertTrue(JrEJbDescriptors.class.isAssignableFrom(EjbDescriptors.class));
        assertTrue(JrBeanDeploymentArchive.class.isAssignableFrom(WebAppBeanDeploymentArchive.class));
        assertEquals("2.1.2.Final", new VersionDetector(org.jboss.weld.manager.BeanManagerImpl.class).detectVersion());
    }

    @Test
    public void beanDeploymentSkipsKnownClassesRerunsEnablementAndAddsEjbs() throws Exception {
        List<EjbDescriptor<?>> ejbs = new ArrayList<EjbDescriptor<?>>();
        BeanDeployment deployment = TestDeployments.start(ejbs, true, Counted.class);
        BeanDeployerEnvironment environment = deployment.getBeanDeployer().getEnvironment();
        environment.removeAnnotatedTypes((Collection) new ArrayList<Object>(environment.getAnnotatedTypes()));
        deployment.createClasses();
        assertTrue(environment.getAnnotatedTypes().isEmpty());
        ModuleEnablement enabled = deployment.getBeanManager().getEnabled();
        ((JrBeanDeployment) deployment).jrUpdateBeansXml();
        assertNotSame(enabled, deployment.getBeanManager().getEnabled());
        ejbs.add(TestDeployments.ejb("CountedEjb", Counted.class));
        ((JrBeanDeployment) deployment).jrUpdateEjbs();
        assertTrue(deployment.getBeanManager().getServices().get(EjbDescriptors.class).contains("CountedEjb"));
    }

    @Test
    public void filterUtilDropsNamesExcludedByBeansXml() throws Exception {
        File xml = tmp.newFile("beans.xml");
        Files.write(xml.toPath(), ("<beans xmlns=\"http://java.sun.com/xml/ns/javaee\" xmlns:weld=\"http://jboss.org/schema/weld/beans\"><weld:scan><weld:exclude name=\"b.**\"/></weld:scan></beans>").getBytes("UTF-8"));
        assertEquals(Arrays.asList("a.Kept"), FilterUtil.filterClassNames(Arrays.asList("a.Kept", "b.c.Any"), DefaultResourceLoader.INSTANCE, new BeansXmlParser().parse(xml.toURI().toURL())));
    }
}
