/*
 * Tracks one bean deployment archive, identified by its id, across rescans: its current and
 * previous bean class names, its current and previous BeansXml, and the bean classes JRebel
 * reported as reloaded. The constructor registers the instance as a class reload listener, and
 * onClassEvent marks this archive's classes dirty. rescan reruns discovery and moves the current
 * state into the previous fields. getChanges reports the classes present now but not before,
 * together with the dirty set. Dirty classes stay until clearDirty is called, so they appear in
 * every getChanges result until then.
 */
package org.jboss.weld;

import java.io.File;
import java.net.URL;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.jboss.weld.bootstrap.spi.BeanDeploymentArchive;
import org.jboss.weld.bootstrap.spi.BeansXml;
import org.jboss.weld.environment.deployment.JrBeanArchiveBuilder;
import org.jboss.weld.environment.deployment.JrDiscoveryStrategy;
import org.jboss.weld.environment.deployment.JrWeldBeanDeploymentArchive;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.ReloaderFactory;
import org.zeroturnaround.javarebel.integration.util.MonitorUtil;
import org.zeroturnaround.javarebel.weld.BdaClasspathManager;
import org.zeroturnaround.javarebel.weld.BeanDeploymentArchiveChanges;
import org.zeroturnaround.javarebel.weld.BeansXmlMonitor;
import org.zeroturnaround.javarebel.weld.JrBeanDeploymentArchive;

public class WeldBeanDeploymentArchiveUtil implements ClassEventListener {
    /**
     * Key of a monitor that is held while discovery runs, so that isRescanActive can tell other
     * code that a rescan is in progress.
     */
    private static final String RESCAN_MONITOR_KEY = WeldBeanDeploymentArchiveUtil.class.getName() + ".rescan";

    private final JrDiscoveryStrategy strategy;
    private final String id;

    private final Collection<String> beanClasses = new HashSet<>();

    /**
     * Empty until the first rescan, so before then getChanges reports every bean class as new.
     */
    private final Collection<String> oldClasses = new HashSet<>();
    private final Collection<Class<?>> dirtyClasses = new HashSet<>();

    private final BdaClasspathManager classpathManager = new BdaClasspathManager();

    private final BeansXmlMonitor monitor = new BeansXmlMonitor();

    /**
     * volatile so that other threads see the reference swapped in by rescan.
     */
    private volatile BeansXml beansXml;
    private volatile BeansXml oldBeansXml;

    public WeldBeanDeploymentArchiveUtil(String archiveId, JrDiscoveryStrategy strategy, JrBeanArchiveBuilder builder, Collection<String> beanClasses, BeansXml beansXml) {
        this.id = archiveId;
        this.strategy = strategy;
        this.beansXml = beansXml;

        // Reload events are recorded from this point on; they mark a class dirty only if its name
        // is in beanClasses.
        ReloaderFactory.getInstance().addClassReloadListener(this);

        this.beanClasses.addAll(beanClasses);

        if (builder != null) {
            for (File f : builder.jrGetScanned()) {
                classpathManager.addDir(f);
            }
        }

        // beansXml must be non-null here, and it is monitored only when it has a URL.
        URL beansXmlUrl = beansXml.getUrl();
        if (beansXmlUrl != null) {
            monitor.addMonitoredResources(Collections.singleton(beansXmlUrl));
        }
    }

    @Override
    public void onClassEvent(int eventType, Class<?> klass) throws Exception {
        // The event type is not checked, so any event for one of this archive's bean classes marks
        // it dirty, and events for other classes are ignored.
        if (beanClasses.contains(klass.getName())) {
            dirtyClasses.add(klass);
        }
    }

    public int priority() {
        return 0;
    }

    public BdaClasspathManager getBdaClasspathManager() {
        return classpathManager;
    }

    public void rescan() {
        try {
            MonitorUtil.enter(RESCAN_MONITOR_KEY);
            // Discovery returns every archive. Only an archive with a matching id updates the
            // state; with no match nothing changes, and with several matches the last one wins.
            Set<JrWeldBeanDeploymentArchive> set = strategy.jrPerformDiscovery();
            for (JrWeldBeanDeploymentArchive archive : set) {
                if (archive.getId().equals(id)) {
                    oldClasses.clear();
                    oldClasses.addAll(beanClasses);

                    beanClasses.clear();
                    beanClasses.addAll(archive.getBeanClasses());

                    // The previous descriptor is kept so that the change set can carry both the
                    // old and the new beans.xml.
                    oldBeansXml = beansXml;
                    beansXml = ((BeanDeploymentArchive) archive).getBeansXml();
                }
            }
        } finally {
            // Released in finally, so isRescanActive reports false again even if discovery throws.
            MonitorUtil.exit(RESCAN_MONITOR_KEY);
        }
    }

    public static boolean isRescanActive() {
        return MonitorUtil.isActive(RESCAN_MONITOR_KEY);
    }

    /**
     * Each class is loaded through the strategy's ResourceLoader and not through Class.forName
     * directly.
     */
    private Set<Class<?>> classNameToClass(Collection<String> classNames) {
        Set<Class<?>> set = new HashSet<>();
        for (String className : classNames) {
            // This basically does Class<?> c = Class.forName(className); but utilises ResourceLoader.

            Class<?> c = strategy.jrGetResourceLoader().classForName(className);
            set.add(c);
        }
        return set;
    }

    /**
     * Returns only the added names. Example: current {A,B,C} and previous {A,B} give {C}; removed
     * classes never appear.
     */
    private Set<String> classDiff(Collection<String> current, Collection<String> previous) {
        Set<String> result = new HashSet<>(current);
        result.removeAll(previous);
        return result;
    }

    public BeanDeploymentArchiveChanges getChanges(JrBeanDeploymentArchive archiveRef) {
        // Reload any changed bean classes before collecting the changes.
        for (String name : beanClasses) {
            ReloaderFactory.getInstance().checkAndReload(strategy.jrGetResourceLoader().classForName(name));
        }

        Collection<String> newClasses = classDiff(beanClasses, oldClasses);

        // dirtyClasses is copied so that a later clearDirty does not empty the set held by the
        // returned changes.
        return new BeanDeploymentArchiveChanges(
                archiveRef, classNameToClass(newClasses), new HashSet<>(dirtyClasses), WebAppBeanDeploymentArchiveUtil.toJrBeansXml(beansXml), WebAppBeanDeploymentArchiveUtil.toJrBeansXml(oldBeansXml));
    }

    /**
     * Returns the live internal set, which rescan clears and refills.
     */
    public Collection<String> getBeanClasses() {
        return beanClasses;
    }

    public BeansXmlMonitor getBeansXmlMonitor() {
        return monitor;
    }

    public BeansXml getBeansXml() {
        return beansXml;
    }

    public void clearDirty() {
        dirtyClasses.clear();
    }
}
