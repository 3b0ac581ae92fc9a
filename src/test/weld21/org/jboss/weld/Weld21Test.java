/*
 * Jobs on Weld 2.1.2 (weld-core and weld-servlet-core), run under the stand-in agent.
 */
package org.jboss.weld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.servlet.ServletContext;

import org.jboss.weld.bootstrap.BeanDeployerEnvironment;
import org.jboss.weld.bootstrap.BeanDeployment;
import org.jboss.weld.bootstrap.JrBeanDeployment;
import org.jboss.weld.bootstrap.TestDeployments;
import org.jboss.weld.bootstrap.WeldBootstrap;
import org.jboss.weld.bootstrap.enablement.ModuleEnablement;
import org.jboss.weld.bootstrap.spi.BeansXml;
import org.jboss.weld.ejb.EjbDescriptors;
import org.jboss.weld.ejb.JrEJbDescriptors;
import org.jboss.weld.ejb.spi.EjbDescriptor;
import org.jboss.weld.environment.servlet.deployment.URLScanner;
import org.jboss.weld.environment.servlet.deployment.WebAppBeanDeploymentArchive;
import org.jboss.weld.resources.DefaultResourceLoader;
import org.jboss.weld.resources.spi.ResourceLoader;
import org.jboss.weld.xml.BeansXmlParser;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.javarebel.ReloaderFactory;
import org.zeroturnaround.javarebel.weld.BdaClasspathManager;
import org.zeroturnaround.javarebel.weld.BeanDeploymentArchiveChanges;
import org.zeroturnaround.javarebel.weld.JrBeanDeploymentArchive;
import org.zeroturnaround.javarebel.weld.JrBeansXml;
import org.zeroturnaround.jrebel.weld2.Counted;

/**
 * Each test casts Weld classes to the added interfaces. Those casts succeed only if the processors
 * rewrote the classes when they loaded.
 */
public class Weld21Test {
    /**
     * The rule gives each test a fresh folder and deletes it afterwards.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void weld21ClassesLoadWithTheAddedInterfaces() throws Exception {
        // isAssignableFrom on the loaded Weld classes shows the interfaces were added at load
        // time.
        assertTrue(JrBeanDeployment.class.isAssignableFrom(BeanDeployment.class));
        assertTrue(JrEJbDescriptors.class.isAssignableFrom(EjbDescriptors.class));
        assertTrue(JrBeanDeploymentArchive.class.isAssignableFrom(WebAppBeanDeploymentArchive.class));
        // Pins the Weld version on the test class path, so the assertions here are known to run
        // against this line.
        assertEquals("2.1.2.Final", new VersionDetector(org.jboss.weld.manager.BeanManagerImpl.class).detectVersion());
    }

    @Test
    public void beanDeploymentSkipsKnownClassesRerunsEnablementAndAddsEjbs() throws Exception {
        List<EjbDescriptor<?>> ejbs = new ArrayList<EjbDescriptor<?>>();
        // ejbs stays empty at start. The descriptor is added later to this same list, which the
        // archive proxy returns.
        BeanDeployment deployment = TestDeployments.start(ejbs, true, Counted.class);
        BeanDeployerEnvironment environment = deployment.getBeanDeployer().getEnvironment();
        // The annotated types are copied first, so the removal does not run over the collection it
        // changes. The raw cast passes the copy where this Weld line expects its own element type.
        environment.removeAnnotatedTypes((Collection) new ArrayList<Object>(environment.getAnnotatedTypes()));
        // Counted's name was recorded on the first createClasses. filterClasses drops it on this
        // run, so the environment stays empty.
        deployment.createClasses();
        assertTrue(environment.getAnnotatedTypes().isEmpty());
        ModuleEnablement enabled = deployment.getBeanManager().getEnabled();
        ((JrBeanDeployment) deployment).jrUpdateBeansXml();
        // jrUpdateBeansXml must build a new enablement object, so the old one is compared by
        // identity.
        assertNotSame(enabled, deployment.getBeanManager().getEnabled());
        ejbs.add(TestDeployments.ejb("CountedEjb", Counted.class));
        ((JrBeanDeployment) deployment).jrUpdateEjbs();
        assertTrue(deployment.getBeanManager().getServices().get(EjbDescriptors.class).contains("CountedEjb"));
    }

    @Test
    public void filterUtilDropsNamesExcludedByBeansXml() throws Exception {
        File xml = tmp.newFile("beans.xml");
        // The exclude "b.**" covers package b and its subpackages, so "b.c.Any" is dropped.
        Files.write(xml.toPath(), ("<beans xmlns=\"http://java.sun.com/xml/ns/javaee\" xmlns:weld=\"http://jboss.org/schema/weld/beans\"><weld:scan><weld:exclude name=\"b.**\"/></weld:scan></beans>").getBytes("UTF-8"));
        // The surviving name keeps its input order in the returned list.
        assertEquals(Arrays.asList("a.Kept"), FilterUtil.filterClassNames(Arrays.asList("a.Kept", "b.c.Any"), DefaultResourceLoader.INSTANCE, new BeansXmlParser().parse(xml.toURI().toURL())));
    }

    @Test
    public void webAppArchiveUtilFindsRebelPathsRescansLoadsAndReportsChanges() throws Exception {
        // The layout is web/WEB-INF/classes with beans.xml in WEB-INF. The classes folder itself
        // is created when the first class file is written into it.
        final File web = tmp.newFolder("web");
        File classes = new File(web, "WEB-INF/classes");
        File source = tmp.newFolder("src");
        Files.write(tmp.newFolder("web", "WEB-INF").toPath().resolve("beans.xml"), "<beans/>".getBytes("UTF-8"));
        // Javassist writes an empty class file at classes/beans/First.class.
        ClassPool.getDefault().makeClass("beans.First").writeFile(classes.getPath());
        // This rebel.xml in the classes folder names source as an extra class path directory. That
        // is why getRebelPaths is expected to return both folders.
        Files.write(new File(classes, "rebel.xml").toPath(), ("<application><classpath><dir name=\"" + source + "\"/></classpath></application>").getBytes("UTF-8"));
        URLClassLoader loader = new URLClassLoader(new URL[] { classes.toURI().toURL() }, getClass().getClassLoader());
        Thread.currentThread().setContextClassLoader(loader);
        // Any String first argument is resolved as a file under web. getRealPath returns its path,
        // and getResource returns a URL only if the file exists. For example, "/WEB-INF/beans.xml"
        // gives a URL, while a missing file gives null. Every other method returns null.
        ServletContext context = (ServletContext) Proxy.newProxyInstance(loader, new Class<?>[] { ServletContext.class }, (self, method, args) -> {
            File file = args == null ? null : new File(web, (String) args[0]);
            return method.getName().equals("getRealPath") ? file.getPath()
                : method.getName().equals("getResource") && file.exists() ? file.toURI().toURL() : null;
        });
        WebAppBeanDeploymentArchive archive = new WebAppBeanDeploymentArchive(context, new WeldBootstrap());

        File[] paths = WebAppBeanDeploymentArchiveUtil.getRebelPaths(context, new BdaClasspathManager());
        // The paths are compared as sets, so their order does not matter.
        assertEquals(new HashSet<File>(Arrays.asList(classes, source)), new HashSet<File>(Arrays.asList(paths)));
        ResourceLoader resourceLoader = WebAppBeanDeploymentArchiveUtil.getResourceLoader(archive.getServices());
        // The helper must return the very ResourceLoader registered in the archive's services.
        assertSame(resourceLoader, archive.getServices().get(ResourceLoader.class));
        Map<String, Class<?>> loaded = new HashMap<String, Class<?>>();
        WebAppBeanDeploymentArchiveUtil.loadNewClasses(archive.getBeanClasses(), loaded, resourceLoader, archive.getBeansXml());
        Class<?> first = loaded.get("beans.First");
        // The reloader sees First at its current file state. The timestamp is then pushed 5000 ms
        // ahead, so the file reads as newer than that state.
        ReloaderFactory.getInstance().checkAndReload(first);
        new File(classes, "beans/First.class").setLastModified(System.currentTimeMillis() + 5000);
        // beans.Added is written after the archive was built, so only the rescan can find it.
        ClassPool.getDefault().makeClass("beans.Added").writeFile(classes.getPath());

        // The rescan adds found names into the archive's own bean-class set, which is why that set
        // is cast to Set and passed in directly.
        WebAppBeanDeploymentArchiveUtil.jrRescan(paths, new URLScanner(loader), (Set<String>) archive.getBeanClasses(), new HashSet<URL>());
        // A copy of loaded is passed, so the original map is unchanged for the second getChanges
        // call. The result is Added as new and First as changed, and the empty beans.xml comes
        // back as JrBeansXml.EMPTY_BEANS_XML.
        BeanDeploymentArchiveChanges changes = WebAppBeanDeploymentArchiveUtil.getChanges((JrBeanDeploymentArchive) archive, resourceLoader, new HashMap<String, Class<?>>(loaded), BeansXml.EMPTY_BEANS_XML, null);
        Class<?> added = loader.loadClass("beans.Added");
        assertEquals(Collections.singleton(added), changes.getNewClasses());
        assertEquals(Collections.singleton(first), changes.getChangedClasses());
        assertSame(JrBeansXml.EMPTY_BEANS_XML, changes.getPreviousBeansXml());
        assertNull(WebAppBeanDeploymentArchiveUtil.toJrBeansXml(archive.getBeansXml()));
        ((Set<String>) archive.getBeanClasses()).add("beans.Missing");
        // This overload takes the class loader and a null beans.xml. "beans.Missing" has no class
        // file, so it is left out of the new classes and never enters loaded.
        changes = WebAppBeanDeploymentArchiveUtil.getChanges((JrBeanDeploymentArchive) archive, loader, loaded, null, null);
        assertEquals(Collections.singleton(added), changes.getNewClasses());
        assertFalse(loaded.containsKey("beans.Missing"));

        // loaded is cleared so the two loadNewClasses overloads below fill it from empty.
        loaded.clear();
        // Loading by name skips "beans.Missing", which cannot be loaded. Only Added lands in the
        // map.
        WebAppBeanDeploymentArchiveUtil.loadNewClasses(new HashSet<String>(Arrays.asList("beans.Added", "beans.Missing")), loaded, loader);
        WebAppBeanDeploymentArchiveUtil.loadNewClasses(Collections.<Class<?>>singleton(first), loaded);
        // Together the name-based and Class-based overloads leave exactly First and Added in the
        // map.
        assertEquals(new HashSet<Class<?>>(Arrays.asList(first, added)), new HashSet<Class<?>>(loaded.values()));
    }
}
