/*
 * Jobs on Weld SE 2.4.8, run under the stand-in agent (see the parent pom's surefire argLine).
 */
package org.jboss.weld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jboss.weld.annotated.slim.SlimAnnotatedTypeContext;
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
import org.jboss.weld.environment.deployment.JrBeanArchiveBuilder;
import org.jboss.weld.environment.deployment.JrDiscoveryStrategy;
import org.jboss.weld.environment.deployment.JrScanResult;
import org.jboss.weld.environment.deployment.JrWeldBeanDeploymentArchive;
import org.jboss.weld.environment.deployment.WeldBeanDeploymentArchive;
import org.jboss.weld.environment.deployment.discovery.AbstractDiscoveryStrategy;
import org.jboss.weld.environment.deployment.discovery.BeanArchiveBuilder;
import org.jboss.weld.environment.deployment.discovery.BeanArchiveScanner.ScanResult;
import org.jboss.weld.environment.deployment.discovery.DiscoveryStrategy;
import org.jboss.weld.environment.deployment.discovery.DiscoveryStrategyFactory;
import org.jboss.weld.metadata.ScanningPredicate;
import org.jboss.weld.resources.ClassLoaderResourceLoader;
import org.jboss.weld.resources.DefaultResourceLoader;
import org.jboss.weld.xml.BeansXmlParser;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.javarebel.ReloaderFactory;
import org.zeroturnaround.javarebel.weld.BeanDeploymentArchiveChanges;
import org.zeroturnaround.javarebel.weld.JrBeanDeploymentArchive;
import org.zeroturnaround.jrebel.weld2.Counted;
import org.zeroturnaround.jrebel.weld2.Weld2Plugin;

public class Weld24Test {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Parent folders are made first, so nested paths such as META-INF/beans.xml can be written.
     * The file is returned for chaining.
     */
    static File write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes("UTF-8"));
        return file;
    }

    /**
     * Puts a rebel.xml into entry that lists dir as an extra class path directory.
     */
    static void rebelXml(File entry, File dir) throws Exception {
        write(new File(entry, "rebel.xml"), "<application><classpath><dir name=\"" + dir + "\"/></classpath></application>");
    }

    @Test
    public void beanDeploymentSkipsKnownClassesRerunsEnablementAndAddsEjbsOnlyWithEjbServices() throws Exception {
        List<EjbDescriptor<?>> ejbs = new ArrayList<EjbDescriptor<?>>();
        BeanDeployment deployment = TestDeployments.start(ejbs, true, Counted.class);
        BeanDeployerEnvironment environment = deployment.getBeanDeployer().getEnvironment();
        // In this Weld line the copy can carry the real element type, so no raw cast is needed.
        environment.removeAnnotatedTypes(new ArrayList<SlimAnnotatedTypeContext<?>>(environment.getAnnotatedTypes()));
        deployment.createClasses();
        assertTrue(environment.getAnnotatedTypes().isEmpty());
        ModuleEnablement enabled = deployment.getBeanManager().getEnabled();
        ((JrBeanDeployment) deployment).jrUpdateBeansXml();
        assertNotSame(enabled, deployment.getBeanManager().getEnabled());
        ejbs.add(TestDeployments.ejb("CountedEjb", Counted.class));
        ((JrBeanDeployment) deployment).jrUpdateEjbs();
        assertTrue(deployment.getBeanManager().getServices().get(EjbDescriptors.class).contains("CountedEjb"));

        // ejbs is reassigned inside the call, so the descriptor added next goes to the second
        // deployment's list. That deployment has no EjbServices.
        deployment = TestDeployments.start(ejbs = new ArrayList<EjbDescriptor<?>>(), false, Counted.class);
        ejbs.add(TestDeployments.ejb("CountedEjb", Counted.class));
        ((JrBeanDeployment) deployment).jrUpdateEjbs();
        // Without EjbServices, jrUpdateEjbs leaves the registry without the new name.
        assertFalse(deployment.getBeanManager().getServices().get(EjbDescriptors.class).contains("CountedEjb"));
    }

    @Test
    public void startMakesWeldClassesImplementTheInterfacesOnlyWhereWeldIs() {
        assertTrue(JrBeanDeployment.class.isAssignableFrom(BeanDeployment.class));
        assertTrue(JrEJbDescriptors.class.isAssignableFrom(EjbDescriptors.class));
        // Each assertion shows a processor rewrote its target class: scanning predicate, scan
        // result, builder, discovery strategy and both archive interfaces.
        assertTrue(JrScanningPredicate.class.isAssignableFrom(ScanningPredicate.class));
        assertTrue(JrScanResult.class.isAssignableFrom(ScanResult.class));
        assertTrue(JrBeanArchiveBuilder.class.isAssignableFrom(BeanArchiveBuilder.class));
        assertTrue(JrDiscoveryStrategy.class.isAssignableFrom(AbstractDiscoveryStrategy.class));
        assertTrue(JrWeldBeanDeploymentArchive.class.isAssignableFrom(WeldBeanDeploymentArchive.class));
        assertTrue(JrBeanDeploymentArchive.class.isAssignableFrom(WeldBeanDeploymentArchive.class));
        assertTrue(new Weld2Plugin().checkDependencies(getClass().getClassLoader()));
        // A URLClassLoader with no URLs and a null parent cannot see BeanDeployment's class file,
        // so the check fails.
        assertFalse(new Weld2Plugin().checkDependencies(new URLClassLoader(new URL[0], null)));
    }

    @Test
    public void versionDetectorReadsTheImplementationVersion() {
        assertEquals("2.4.8.Final", new VersionDetector(org.jboss.weld.manager.BeanManagerImpl.class).detectVersion());
        // A test class from outside Weld gives no version.
        assertNull(new VersionDetector(getClass()).detectVersion());
    }

    @Test
    public void filterUtilDropsNamesExcludedByBeansXml() throws Exception {
        // The two excludes are one exact name and one package pattern with subpackages. Only
        // "a.Kept" passes both.
        File xml = write(tmp.newFile("beans.xml"), "<beans xmlns=\"http://xmlns.jcp.org/xml/ns/javaee\" xmlns:weld=\"http://jboss.org/schema/weld/beans\">"
                + "<weld:scan><weld:exclude name=\"a.Excluded\"/><weld:exclude name=\"b.**\"/></weld:scan></beans>");
        BeansXml beansXml = new BeansXmlParser().parse(xml.toURI().toURL());
        Collection<String> kept = FilterUtil.filterClassNames(Arrays.asList("a.Kept", "a.Excluded", "b.c.Any"), DefaultResourceLoader.INSTANCE, beansXml);
        // The output list keeps the input order of the names that pass.
        assertEquals(Arrays.asList("a.Kept"), kept);
    }

    @Test
    public void retainRebelPathsDropsTheDeployedCopy() throws Exception {
        File source = tmp.newFolder("ws", "target", "classes");
        File deployed = tmp.newFolder("app", "WEB-INF", "classes");
        File plain = tmp.newFolder("lib");
        // deployed's rebel.xml points at source, marking deployed as a copy of source.
        rebelXml(deployed, source);
        // Each result gets null as its first argument and its directory path for both string
        // arguments.
        ScanResult sourceResult = new ScanResult(null, source.getPath(), source.getPath());
        ScanResult deployedResult = new ScanResult(null, deployed.getPath(), deployed.getPath());
        ScanResult plainResult = new ScanResult(null, plain.getPath(), plain.getPath());
        // The getBeanArchiveRef method is passed in so the util can read each result's ref by
        // reflection.
        Method ref = ScanResult.class.getMethod("getBeanArchiveRef");
        // A LinkedHashMap keeps insertion order, so the kept values can be compared as an ordered
        // list.
        Map<URL, Object> results = new LinkedHashMap<>();
        results.put(source.toURI().toURL(), sourceResult);
        results.put(deployed.toURI().toURL(), deployedResult);
        results.put(plain.toURI().toURL(), plainResult);

        Map<URL, Object> kept = WebAppBeanArchiveScannerUtil.retainRebelPaths(results, ref);

        // The deployed entry is removed, and source and plain remain in their original order.
        assertEquals(Arrays.asList(sourceResult, plainResult), Arrays.asList(kept.values().toArray()));
        // After the call, the kept source result carries source's path followed by
        // "/WEB-INF/classes" as its id.
        assertEquals(source.getPath() + "/WEB-INF/classes", sourceResult.getBeanArchiveId());
        // The collection overload drops the same deployed entry, leaving two.
        assertEquals(2, WebAppBeanArchiveScannerUtil.retainRebelPaths(Arrays.asList(sourceResult, deployedResult, plainResult), ref).size());
    }

    @Test
    public void scanFileRecordsTheFileAndItsRebelDirsOnTheBuilder() throws Exception {
        File source = tmp.newFolder("src");
        File entry = tmp.newFolder("entry");
        rebelXml(entry, source);
        BeanArchiveBuilder builder = new BeanArchiveBuilder();

        WebAppBeanArchiveScannerUtil.scanFile(entry, WebAppBeanArchiveScannerUtil.getRebelPaths(entry), builder);

        // The entry is recorded first and the rebel.xml directory second, matching the builder's
        // insertion order.
        assertEquals(Arrays.asList(entry, source), Arrays.asList(((JrBeanArchiveBuilder) builder).jrGetScanned().toArray()));
    }

    @Test
    public void archiveUtilTracksDirtyAndNewClassesAcrossRescans() throws Exception {
        File dir = tmp.newFolder("classes");
        // bean-discovery-mode "all" lets the bare generated class count as a bean class without
        // any annotation.
        write(new File(dir, "META-INF/beans.xml"), "<beans xmlns=\"http://xmlns.jcp.org/xml/ns/javaee\" version=\"1.1\" bean-discovery-mode=\"all\"/>");
        ClassPool.getDefault().makeClass("beans.First").writeFile(dir.getPath());
        ClassLoader loader = new URLClassLoader(new URL[] { dir.toURI().toURL() }, getClass().getClassLoader());
        DiscoveryStrategy strategy = DiscoveryStrategyFactory.create(new ClassLoaderResourceLoader(loader), new WeldBootstrap(), Collections.<Class<? extends Annotation>>emptySet(), true);
        WeldBeanDeploymentArchive archive = null;
        // Discovery also sees archives from the parent loader's class path. The archive holding
        // beans.First is kept, and a later match would replace an earlier one.
        for (WeldBeanDeploymentArchive each : strategy.performDiscovery()) {
            archive = each.getBeanClasses().contains("beans.First") ? each : archive;
        }
        WeldBeanDeploymentArchiveUtil util = new WeldBeanDeploymentArchiveUtil(archive.getId(), (JrDiscoveryStrategy) strategy, null, archive.getBeanClasses(), archive.getBeansXml());
        Class<?> first = loader.loadClass("beans.First");
        ReloaderFactory.getInstance().checkAndReload(first);
        // The file is made to look newer than the state the reloader saw, so First counts as
        // changed.
        new File(dir, "beans/First.class").setLastModified(System.currentTimeMillis() + 5000);
        ClassPool.getDefault().makeClass("beans.Added").writeFile(dir.getPath());

        util.rescan();
        BeanDeploymentArchiveChanges changes = util.getChanges((JrBeanDeploymentArchive) archive);

        // Once rescan has returned, the rescan flag is no longer set.
        assertFalse(WeldBeanDeploymentArchiveUtil.isRescanActive());
        assertEquals(Collections.singleton(loader.loadClass("beans.Added")), changes.getNewClasses());
        assertEquals(Collections.singleton(first), changes.getChangedClasses());
        // clearDirty empties the changed set, so the next getChanges reports no changed classes.
        util.clearDirty();
        assertTrue(util.getChanges((JrBeanDeploymentArchive) archive).getChangedClasses().isEmpty());
    }
}
