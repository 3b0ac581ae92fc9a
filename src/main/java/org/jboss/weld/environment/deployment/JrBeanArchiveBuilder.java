/*
 * Lets a bean archive builder record the directories scanned for it. Added to Weld's
 * BeanArchiveBuilder by BeanArchiveBuilderCBP.
 */
package org.jboss.weld.environment.deployment;

import java.io.File;
import java.util.Collection;

public interface JrBeanArchiveBuilder {
    void jrAddScanned(File file);

    Collection<File> jrGetScanned();
}
