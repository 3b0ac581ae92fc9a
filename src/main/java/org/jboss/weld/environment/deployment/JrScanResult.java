/*
 * Lets scan results expose and replace the identifier of their bean archive.
 */
package org.jboss.weld.environment.deployment;

public interface JrScanResult {

    /**
     * The id of the Bean Archive
     */
    public String getBeanArchiveId();
    public void setBeanArchiveId(String beanArchiveId);
}
