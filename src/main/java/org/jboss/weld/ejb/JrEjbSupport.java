/*
 * Weld 3's EJB support, giving out its descriptor registry; added by EjbSupportCBP.
 */
package org.jboss.weld.ejb;

public interface JrEjbSupport {
    JrEJbDescriptors getEjbDescriptors();
}
