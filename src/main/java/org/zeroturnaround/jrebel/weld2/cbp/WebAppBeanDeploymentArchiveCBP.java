/*
 * Makes a servlet bean deployment archive implement JrBeanDeploymentArchive; it already has
 * getBeanClasses.
 */
package org.zeroturnaround.jrebel.weld2.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.weld.JrBeanDeploymentArchive;

/**
 * No method is added. The servlet archive serves the interface through methods it already
 * declares, and Weld21Test checks that the class is assignable to it.
 */
public class WebAppBeanDeploymentArchiveCBP extends JavassistClassBytecodeProcessor {
  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    ctClass.addInterface(cp.get(JrBeanDeploymentArchive.class.getName()));
  }
}
