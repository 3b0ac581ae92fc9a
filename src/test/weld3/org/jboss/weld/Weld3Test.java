/*
 * Jobs on Weld SE 3.1.9 with weld-ejb, run under the stand-in agent.
 */
package org.jboss.weld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jboss.weld.bootstrap.BeanDeployment;
import org.jboss.weld.bootstrap.JrBeanDeployment;
import org.jboss.weld.bootstrap.TestDeployments;
import org.jboss.weld.bootstrap.enablement.ModuleEnablement;
import org.jboss.weld.ejb.JrEJbDescriptors;
import org.jboss.weld.ejb.JrEjbSupport;
import org.jboss.weld.ejb.spi.EjbDescriptor;
import org.jboss.weld.module.EjbSupport;
import org.jboss.weld.resources.DefaultResourceLoader;
import org.jboss.weld.xml.BeansXmlParser;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.zeroturnaround.jrebel.weld2.Counted;

/**
 * Each test relies on Weld classes having been rewritten as they load so that they implement the
 * Jr interfaces; without that, the assignability checks fail and the casts to JrBeanDeployment
 * throw ClassCastException.
 */
public class Weld3Test {
    /**
     * JUnit gives each test a fresh folder and deletes it afterwards; only the beans.xml test
     * writes into it.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void weld3ClassesLoadWithTheAddedInterfaces() throws Exception {
        assertTrue(JrBeanDeployment.class.isAssignableFrom(BeanDeployment.class));
        assertTrue(JrEjbSupport.class.isAssignableFrom(Class.forName("org.jboss.weld.module.ejb.EjbSupportImpl")));
        assertTrue(JrEJbDescriptors.class.isAssignableFrom(Class.forName("org.jboss.weld.module.ejb.EjbDescriptors")));
        // The detector is handed a core Weld class and must report the whole version string,
        // including its Final qualifier, not just the dotted numbers.
        assertEquals("3.1.9.Final", new VersionDetector(org.jboss.weld.manager.BeanManagerImpl.class).detectVersion());
    }

    @Test
    public void beanDeploymentRerunsEnablementAndAddsEjbsThroughEjbSupportOnlyWithEjbServices() throws Exception {
        // The list starts empty and gets its descriptor only after the deployment has started, so
        // the later lookup checks what jrUpdateEjbs added.
        List<EjbDescriptor<?>> ejbs = new ArrayList<EjbDescriptor<?>>();
        // The true here and the false in the second deployment are the only difference between the
        // two halves; the test name ties that flag to EJB services being present.
        BeanDeployment deployment = TestDeployments.start(ejbs, true, Counted.class);
        ModuleEnablement enabled = deployment.getBeanManager().getEnabled();
        ((JrBeanDeployment) deployment).jrUpdateBeansXml();
        // assertNotSame checks object identity, so the rerun must build a new ModuleEnablement
        // even though beans.xml has not changed.
        assertNotSame(enabled, deployment.getBeanManager().getEnabled());
        ejbs.add(TestDeployments.ejb("CountedEjb", Counted.class));
        ((JrBeanDeployment) deployment).jrUpdateEjbs();
        assertNotNull(deployment.getBeanManager().getServices().get(EjbSupport.class).getEjbDescriptor("CountedEjb"));

        // Reassigning ejbs gives the second deployment its own empty list, so the descriptor added
        // to the first list does not carry over.
        deployment = TestDeployments.start(ejbs = new ArrayList<EjbDescriptor<?>>(), false, Counted.class);
        ejbs.add(TestDeployments.ejb("CountedEjb", Counted.class));
        ((JrBeanDeployment) deployment).jrUpdateEjbs();
        // Here the list holds the descriptor, yet with the flag false the update must not register
        // it.
        assertNull(deployment.getBeanManager().getServices().get(EjbSupport.class).getEjbDescriptor("CountedEjb"));
    }

    @Test
    public void filterUtilDropsNamesExcludedByBeansXml() throws Exception {
        File xml = tmp.newFile("beans.xml");
        // In a beans.xml exclude, a name ending in .** matches that package and all its
        // subpackages, so b.c.Any is excluded and a.Kept is kept.
        Files.write(xml.toPath(), ("<beans xmlns=\"http://xmlns.jcp.org/xml/ns/javaee\"><scan><exclude name=\"b.**\"/></scan></beans>").getBytes("UTF-8"));
        assertEquals(Arrays.asList("a.Kept"), FilterUtil.filterClassNames(Arrays.asList("a.Kept", "b.c.Any"), DefaultResourceLoader.INSTANCE, new BeansXmlParser().parse(xml.toURI().toURL())));
    }
}
