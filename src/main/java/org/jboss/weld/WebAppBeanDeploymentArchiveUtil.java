/*
 * Static helpers for servlet-based bean deployment archives: they collect the directories to scan,
 * rescan them, load discovered classes into a name-to-class cache, and compute what changed in an
 * archive. getRebelPaths registers WEB-INF/classes plus each JRebel source dir with the classpath
 * manager, and jrRescan passes such directories to the URL scanner. The loadNewClasses overloads
 * and getChanges fill a caller-owned loadedClassesByName map. getChanges also reads that map to
 * tell classes seen before (checked for reload) from classes not yet seen (loaded and reported as
 * new). BeansXml values are converted to JrBeansXml before they go into a change set.
 */
package org.jboss.weld;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletContext;

import org.jboss.weld.bootstrap.api.ServiceRegistry;
import org.jboss.weld.bootstrap.spi.BeansXml;
import org.jboss.weld.environment.servlet.deployment.URLScanner;
import org.jboss.weld.environment.servlet.util.Reflections;
import org.jboss.weld.environment.servlet.util.Servlets;
import org.jboss.weld.resources.DefaultResourceLoader;
import org.jboss.weld.resources.spi.ResourceLoader;
import org.jboss.weld.resources.spi.ResourceLoadingException;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.RebelSource;
import org.zeroturnaround.javarebel.Reloader;
import org.zeroturnaround.javarebel.ReloaderFactory;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;
import org.zeroturnaround.javarebel.weld.BdaClasspathManager;
import org.zeroturnaround.javarebel.weld.BeanDeploymentArchiveChangedClassFinder;
import org.zeroturnaround.javarebel.weld.BeanDeploymentArchiveChanges;
import org.zeroturnaround.javarebel.weld.JrBeanDeploymentArchive;
import org.zeroturnaround.javarebel.weld.JrBeansXml;

public class WebAppBeanDeploymentArchiveUtil {
    private static final Logger log = LoggerFactory.getLogger("Weld2");

    /**
     * A HashSet removes duplicate dirs, so each one is registered once, but the order of the
     * returned array is not defined. A MalformedURLException is rethrown as an
     * IllegalStateException.
     */
    public static File[] getRebelPaths(ServletContext servletContext, BdaClasspathManager bdaClasspathManager) {
        Set<File> fileSet = new HashSet<>();
        try {
            File webInfClasses = Servlets.getRealFile(servletContext, "/WEB-INF/classes");
            // getRealFile can return null; in that case only the JRebel dirs are used.
            if (webInfClasses != null) {
                fileSet.add(webInfClasses);
            }

            RebelSource[] rebelSources = IntegrationFactory.getInstance().getRebelSources(Reflections.getClassLoader());
            if (rebelSources != null) {
                for (RebelSource rebelSource : rebelSources) {
                    File dir = rebelSource.getDir();
                    // Sources without a directory are skipped.
                    if (dir != null) {
                        log.info("Scanning JRebel folder '{}' for annotated classes", dir);
                        fileSet.add(dir);
                    }
                }
            }

            for (File file : fileSet) {
                bdaClasspathManager.addDir(file);
            }

            return fileSet.toArray(new File[fileSet.size()]);
        } catch (MalformedURLException e) {
            throw new IllegalStateException("Error loading resources from servlet context ", e);
        }
    }

    public static void logInfo(Set<URL> urls) {
        log.info("Beans.xml files are '{}'", urls);
    }

    /**
     * Null and the empty descriptor both map to the JrBeansXml empty instance, and JrBeansXml
     * instances are returned as is. Any other type is logged and null is returned, so callers must
     * handle a null result.
     */
    public static JrBeansXml toJrBeansXml(BeansXml beansXml) {
        if (beansXml == BeansXml.EMPTY_BEANS_XML || beansXml == null) {
            return JrBeansXml.EMPTY_BEANS_XML;
        }
        if (beansXml instanceof JrBeansXml) {
            return (JrBeansXml) beansXml;
        } else {
            log.error("beansXml does not implement JrBeansXml returning null! Actual type: {}", MiscUtil.identityToString(beansXml));
            return null;
        }
    }

    public static String pathsToString(File[] files) {
        return Arrays.asList(files).toString();
    }

    /**
     * The scanner adds what it finds to the classes and urls sets. A null array only logs a
     * message and leaves both sets untouched.
     */
    public static void jrRescan(File[] files, URLScanner scanner, Set<String> classes, Set<URL> urls) {
        if (files != null) {
            if (log.isEnabled()) {
                log.info("Scanning classpath for annotations " + pathsToString(files));
                log.info("Rescanning BDA " + pathsToString(files));
            }
            scanner.scanDirectories(files, classes, urls);
        } else {
            log.info("No directories to scan for annotations");
        }
    }

    /**
     * Names are filtered against the beans.xml settings first. A name loaded again overwrites its
     * earlier entry in the cache.
     */
    public static void loadNewClasses(Collection<String> classNames, Map<String, Class<?>> loadedClassesByName, ResourceLoader resourceLoader, BeansXml beansXml) {
        classNames = FilterUtil.filterClassNames(classNames, resourceLoader, beansXml);
        for (String clazzName : classNames) {
            Class<?> clazz = null;
            try {
                clazz = resourceLoader.classForName(clazzName);
            } catch (ResourceLoadingException e) {
            }
            if (clazz != null) {
                loadedClassesByName.put(clazzName, clazz);
            } else {
                log.error("Class {} is not loadable by ResourceLoader", clazzName);
            }
        }
    }

    /**
     * Entries are keyed by Class.getName, the same key that the name-based overloads use.
     */
    public static void loadNewClasses(Collection<Class<?>> classes, Map<String, Class<?>> loadedClassesByName) {
        for (Class<?> clazz : classes) {
            loadedClassesByName.put(clazz.getName(), clazz);
        }
    }

    public static void loadNewClasses(Set<String> classNames, Map<String, Class<?>> loadedClassesByName, ClassLoader classLoader) {
        for (String clazzName : classNames) {
            try {
                // Passing false as the second argument loads the class without running its static
                // initialisers. A name that cannot be loaded is logged at info and skipped.
                loadedClassesByName.put(clazzName, Class.forName(clazzName, false, classLoader));
            } catch (ClassNotFoundException e) {
                log.info("Failed to load class '{}' with classloader {}", clazzName, classLoader);
            }
        }
    }

    /**
     * Each filtered name found in the cache is checked for a reload and may be added to
     * changedClasses. A name not in the cache is loaded, added to newClasses and cached, so the
     * next call treats it as already known. The cache is therefore updated as a side effect.
     */
    public static BeanDeploymentArchiveChanges getChanges(JrBeanDeploymentArchive archive, ResourceLoader resourceLoader, Map<String, Class<?>> loadedClassesByName, BeansXml beansXml, BeansXml previousBeanXml) {
        Set<Class<?>> newClasses = new HashSet<>();
        Set<Class<?>> changedClasses = new HashSet<>();

        Reloader reloader = ReloaderFactory.getInstance();

        Collection<String> classNames = archive.getBeanClasses();
        classNames = FilterUtil.filterClassNames(classNames, resourceLoader, beansXml);

        for (String clazzName : classNames) {
            Class<?> klass = loadedClassesByName.get(clazzName);
            if (klass != null) {
                BeanDeploymentArchiveChangedClassFinder.markChangedIfReloaded(changedClasses, reloader, klass);
            } else if (!clazzName.startsWith("WEB-INF.classes.")) {
                try {
                    Class<?> clazz = resourceLoader.classForName(clazzName);
                    newClasses.add(clazz);
                    loadedClassesByName.put(clazzName, clazz);
                } catch (ResourceLoadingException e) {
                    log.trace("got exception while loading " + clazzName, e);
                }
            }
        }

        return new BeanDeploymentArchiveChanges(archive, newClasses, changedClasses, toJrBeansXml(beansXml), toJrBeansXml(previousBeanXml));
    }

    /**
     * Adapts a plain ClassLoader to the ResourceLoader interface so that the ResourceLoader
     * overload can do the work.
     */
    public static BeanDeploymentArchiveChanges getChanges(JrBeanDeploymentArchive archive, final ClassLoader classLoader, Map<String, Class<?>> loadedClassesByName, BeansXml beanXml, BeansXml previousBeanXml) {
        ResourceLoader resourceLoader = new ResourceLoader() {
            @Override
            public Class<?> classForName(String name) {
                try {
                    // Classes are loaded without initialisation, as in loadNewClasses.
                    return Class.forName(name, false, classLoader);
                } catch (ClassNotFoundException e) {
                    // A lookup failure is logged and thrown as the ResourceLoadingException that callers catch.
                    log.warnEcho(null, e);
                    throw new ResourceLoadingException(e);
                }
            }

            @Override
            public URL getResource(String name) {
                return classLoader.getResource(name);
            }

            @Override
            public Collection<URL> getResources(String name) {
                try {
                    return Collections.list(classLoader.getResources(name));
                } catch (IOException e) {
                    // An I/O failure is logged and returns null, not an empty collection.
                    log.warnEcho(null, e);
                    return null;
                }
            }

            @Override
            public void cleanup() {}
        };
        return getChanges(archive, resourceLoader, loadedClassesByName, beanXml, previousBeanXml);
    }

    /**
     * When the registry has no loader, the default is registered, so later lookups in the same
     * registry return that same instance.
     */
    public static ResourceLoader getResourceLoader(ServiceRegistry serviceRegistry) {
        ResourceLoader resourceLoader = serviceRegistry.get(ResourceLoader.class);
        if (resourceLoader == null) {
            // Fall back to the default resource loader and register it
            resourceLoader = DefaultResourceLoader.INSTANCE;
            serviceRegistry.add(ResourceLoader.class, resourceLoader);
        }
        return resourceLoader;
    }
}
