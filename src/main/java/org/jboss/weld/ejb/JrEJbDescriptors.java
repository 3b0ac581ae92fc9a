/*
 * Weld's EJB descriptor registry, made public and implementing this by EjbDescriptorsCBP; addAll
 * erases to the registry's own addAll.
 */
package org.jboss.weld.ejb;

import org.jboss.weld.ejb.spi.EjbDescriptor;

public interface JrEJbDescriptors {
    void addAll(Iterable<EjbDescriptor<?>> ejbDescriptors);
}
