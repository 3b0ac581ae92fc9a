/*
 * Makes an SE bean deployment archive implement JrWeldBeanDeploymentArchive and
 * JrBeanDeploymentArchive; it already has their getId and getBeanClasses.
 */
package org.zeroturnaround.jrebel.weld2.cbp;

import org.jboss.weld.environment.deployment.JrWeldBeanDeploymentArchive;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.weld.JrBeanDeploymentArchive;

public class WeldBeanDeploymentArchiveCBP extends JavassistClassBytecodeProcessor {
  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    ctClass.addInterface(cp.get(JrWeldBeanDeploymentArchive.class.getName()));
    ctClass.addInterface(cp.get(JrBeanDeploymentArchive.class.getName()));
  }
}
