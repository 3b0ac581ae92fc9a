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
        List includes = new ArrayList();
        for (Metadata<Filter> filter : beansXml.getScanning().getIncludes()) {
            includes.add(new FilterPredicate(filter, resourceLoader));
        }
        List excludes = new ArrayList();
        for (Metadata<Filter> filter : beansXml.getScanning().getExcludes()) {
            excludes.add(new FilterPredicate(filter, resourceLoader));
        }
        JrScanningPredicate predicate = (JrScanningPredicate) (Object) new ScanningPredicate(includes, excludes);

        List<String> result = new ArrayList<>();
        for (String className : classNames) {
            if (predicate.test(className)) {
                result.add(className);
            }
        }
        return result;
    }
}
