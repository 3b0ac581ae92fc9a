/*
 * Filters bean-archive scan results against JRebel classpath sources, and records scanned
 * directories on a builder. The results are of an unknown type, so each result's archive path is
 * read reflectively through a Method supplied by the caller. A result is dropped only when every
 * one of its JRebel sources is a different path that is also present as a result in the same
 * collection. When a dropped path lies under /WEB-INF/classes, the surviving result's bean archive
 * id gets that suffix. The map overload reuses the collection filter and rebuilds the map around
 * the values it kept.
 */
package org.jboss.weld;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.jboss.weld.environment.deployment.JrBeanArchiveBuilder;
import org.jboss.weld.environment.deployment.JrScanResult;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.RebelSource;
import org.zeroturnaround.javarebel.RebelXmlIntegrationFactory;

public class WebAppBeanArchiveScannerUtil {
    private static final Logger jrLog = LoggerFactory.getLogger("Weld2");

    /**
     * Used only for log output: the accessor is invoked once per result, and its return value must
     * be a String.
     */
    private static Collection<String> scanResultToString(Collection<Object> scanResults, Method getArchiveRef) throws InvocationTargetException, IllegalAccessException {
        List<String> list = new ArrayList<>();
        for (Object r : scanResults) {
            list.add((String) getArchiveRef.invoke(r));
        }
        return list;
    }

    /**
     * Collections of size 0 or 1 are returned as the same instance, unfiltered. Exceptions from
     * the reflective accessor propagate to the caller.
     */
    public static Collection<Object> retainRebelPaths(Collection<Object> collection, Method getArchiveRef)
            throws InvocationTargetException, IllegalAccessException {
        if (collection.size() > 1) {
            jrLog.info("Starting filtering of WebAppBeanArchiveScanner scan results.");
            // Keys are Files, so paths are compared by File equality and not as raw strings. When
            // two results share a path, the later one is the one stored.
            Map<File, Object> knownArchiveRefs = new HashMap<>();
            for (Object o : collection) {
                knownArchiveRefs.put(new File((String) getArchiveRef.invoke(o)), o);
            }

            List<Object> newResults = new ArrayList<>();
            for (Object r : collection) {
                String ref = (String) getArchiveRef.invoke(r);
                RebelSource[] sources = RebelXmlIntegrationFactory.getInstance().getRebelClassPathSources(new File(ref));
                if (sources != null && sources.length > 0) {
                    // Drop results whose JRebel source dir is already scanned as a separate result
                    for (RebelSource source : sources) {
                        // A source dir equal to the result's own path means the result is itself
                        // the JRebel dir, so it is kept. Example: if ref /app/WEB-INF/classes has
                        // source /ws/target/classes, and that path is another result, the loop
                        // moves on to the next source and keeps nothing for this one.
                        if (new File(ref).equals(source.getDir())) {
                            newResults.add(r);
                            break;
                        } else if (knownArchiveRefs.containsKey(source.getDir())) {
                            // The dropped result is the deployed copy of the classes, so the
                            // surviving source result's id gets /WEB-INF/classes appended. The
                            // suffix is added only once, because the id is checked for it first.
                            if (ref.replace('\\', '/').contains("/WEB-INF/classes")) {
                                Object o = knownArchiveRefs.get(source.getDir());
                                if (o instanceof JrScanResult) {
                                    JrScanResult jsr = (JrScanResult) o;
                                    if (jsr.getBeanArchiveId() != null && !jsr.getBeanArchiveId().replace('\\', '/').contains("/WEB-INF/classes")) {
                                        jsr.setBeanArchiveId(jsr.getBeanArchiveId() + "/WEB-INF/classes");
                                    }
                                }
                            }
                        } else {
                            newResults.add(r);
                            break;
                        }
                    }
                } else {
                    // Paths without JRebel sources are always kept.
                    newResults.add(r);
                }
            }

            // The removed set is computed only when logging is on, because it invokes the accessor
            // again for each removed result. removeAll compares results with equals.
            if (jrLog.isEnabled()) {
                List<Object> list = new ArrayList<>(collection);
                list.removeAll(newResults);
                jrLog.info("Filtering WebAppBeanArchiveScanner complete, removed scan results at paths: " + scanResultToString(list, getArchiveRef));
            }

            return newResults;
        } else {
            return collection;
        }
    }

    /**
     * Insertion order of the kept entries is preserved. Membership is tested with equals on the
     * values, so equal values under different URLs are kept or dropped together.
     */
    public static Map<URL, Object> retainRebelPaths(Map<URL, Object> collection, Method getArchiveRef)
            throws InvocationTargetException, IllegalAccessException {
        Collection<Object> filteredValues = retainRebelPaths(collection.values(), getArchiveRef);
        // The filter only ever removes elements, so an unchanged size means nothing was dropped
        // and the original map can be returned.
        if (filteredValues.size() == collection.size()) {
            return collection;
        }

        Map<URL, Object> result = new LinkedHashMap<>();
        for (Map.Entry<URL, Object> entry : collection.entrySet()) {
            if (filteredValues.contains(entry.getValue())) {
                result.put(entry.getKey(), entry.getValue());
            }
        }
        return result;
    }

    /**
     * The result is ordered and free of duplicates. It is empty when JRebel reports no sources for
     * the file.
     */
    public static Collection<File> getRebelPaths(File file) {
        RebelSource[] rebelDirs = RebelXmlIntegrationFactory.getInstance().getRebelClassPathSources(file);
        Collection<File> paths = new LinkedHashSet<>();
        if (rebelDirs != null) {
            for (RebelSource src : rebelDirs) {
                paths.add(src.getDir());
            }
        }
        return paths;
    }

    /**
     * Does nothing unless the builder is a JrBeanArchiveBuilder. Otherwise it registers the file
     * itself first, then each JRebel dir in iteration order.
     */
    public static void scanFile(File file, Collection<File> rebelFiles, Object builder) {

        if (!(builder instanceof JrBeanArchiveBuilder)) {
            return;
        }
        JrBeanArchiveBuilder jbab = (JrBeanArchiveBuilder) builder;

        jbab.jrAddScanned(file);
        for (File f : rebelFiles) {
            jbab.jrAddScanned(f);
        }
    }
}
