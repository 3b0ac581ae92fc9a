/*
 * Filters class names through the <scan> includes and excludes of an archive's beans.xml, using
 * Weld's own ScanningPredicate, made a JrScanningPredicate by ScanningPredicateCBP on every Weld
 * line. The raw constructor calls erase to the same signatures on every line.
 */
package org.jboss.weld;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jboss.weld.bootstrap.spi.BeansXml;
import org.jboss.weld.bootstrap.spi.Filter;
import org.jboss.weld.bootstrap.spi.Metadata;
import org.jboss.weld.metadata.FilterPredicate;
import org.jboss.weld.metadata.ScanningPredicate;
import org.jboss.weld.resources.spi.ResourceLoader;

public class FilterUtil {

    /**
     * Without a beans.xml the names are returned as they are.
     */
    @SuppressWarnings({ "rawtypes", "unchecked" })
    public static Collection<String> filterClassNames(Collection<String> classNames, ResourceLoader resourceLoader, BeansXml beansXml) {
        if (beansXml == null) {
            return classNames;
        }
        JrScanningPredicate predicate = (JrScanningPredicate) new ScanningPredicate(
                predicates(beansXml.getScanning().getIncludes(), resourceLoader), predicates(beansXml.getScanning().getExcludes(), resourceLoader));

        List<String> result = new ArrayList<>();
        for (String className : classNames) {
            if (predicate.test(className)) {
                result.add(className);
            }
        }
        return result;
    }

    @SuppressWarnings({ "rawtypes", "unchecked" })
    private static List predicates(Collection<Metadata<Filter>> filters, ResourceLoader resourceLoader) {
        List predicates = new ArrayList();
        for (Metadata<Filter> filter : filters) {
            predicates.add(new FilterPredicate(filter, resourceLoader));
        }
        return predicates;
    }
}
