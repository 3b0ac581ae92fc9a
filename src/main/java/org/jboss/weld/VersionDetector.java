/*
 * Reports a version string for the package of a given class, trying the manifest implementation
 * version before the specification version.
 */
package org.jboss.weld;

import org.zeroturnaround.javarebel.util.FrameworkVersion;
import org.zeroturnaround.javarebel.util.FrameworkVersionDetectors;

public class VersionDetector implements FrameworkVersion {
    private final Class<?> target;

    public VersionDetector(Class<?> target) {
        this.target = target;
    }

    @Override
    public String detectVersion() {
        Package pkg = target.getPackage();
        // getPackage returns null when the class loader defined no package for the class, and then
        // no version is reported.
        if (pkg == null) {
            return null;
        }

        String impl = pkg.getImplementationVersion();
        if (impl != null) {
            // A value is accepted only if it fully matches the shared version pattern; otherwise
            // the specification version is tried next.
            if (FrameworkVersionDetectors.VERSION_PATTERN.matcher(impl).matches()) {
                return impl;
            }
        }

        String spec = pkg.getSpecificationVersion();
        if (spec != null) {
            if (FrameworkVersionDetectors.VERSION_PATTERN.matcher(spec).matches()) {
                return spec;
            }
        }

        return null;
    }
}
