/*
 * Stand-in for the shared Weld support's change set of one bean deployment archive.
 */
package org.zeroturnaround.javarebel.weld;

import java.util.Set;

public class BeanDeploymentArchiveChanges {
    private final JrBeanDeploymentArchive archive;
    private final Set<Class<?>> newClasses;
    private final Set<Class<?>> changedClasses;
    private final JrBeansXml beansXml;
    private final JrBeansXml previousBeansXml;

    public BeanDeploymentArchiveChanges(JrBeanDeploymentArchive archive, Set<Class<?>> newClasses, Set<Class<?>> changedClasses, JrBeansXml beansXml, JrBeansXml previousBeansXml) {
        this.archive = archive;
        this.newClasses = newClasses;
        this.changedClasses = changedClasses;
        this.beansXml = beansXml;
        this.previousBeansXml = previousBeansXml;
    }

    public JrBeanDeploymentArchive getArchive() {
        return archive;
    }

    public Set<Class<?>> getNewClasses() {
        return newClasses;
    }

    public Set<Class<?>> getChangedClasses() {
        return changedClasses;
    }

    public JrBeansXml getBeansXml() {
        return beansXml;
    }

    public JrBeansXml getPreviousBeansXml() {
        return previousBeansXml;
    }
}
