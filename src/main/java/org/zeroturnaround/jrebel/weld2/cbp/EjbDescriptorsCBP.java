/*
 * Rewrites an EJB descriptor registry class so that it is public and implements JrEJbDescriptors.
 * It also makes addAll public, which lets the jrUpdateEjbs method generated in BeanDeploymentCBP
 * call it from outside the package. Code is appended to add that logs each added descriptor at
 * trace level.
 */
package org.zeroturnaround.jrebel.weld2.cbp;

import org.jboss.weld.ejb.JrEJbDescriptors;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.Modifier;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Makes the ejb descriptors class and its addAll method public, and logs every added ejb descriptor.
 */
public class EjbDescriptorsCBP extends JavassistClassBytecodeProcessor {
  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // These imports let the inserted source use Set and LoggerFactory without package prefixes.
    cp.importPackage("java.util");
    cp.importPackage("org.zeroturnaround.javarebel");
    ctClass.setModifiers(ctClass.getModifiers() | Modifier.PUBLIC);
    ctClass.addInterface(cp.get(JrEJbDescriptors.class.getName()));

    CtMethod addAll = ctClass.getDeclaredMethod("addAll");
    addAll.setModifiers(Modifier.setPublic(addAll.getModifiers()));
    // insertAfter runs after add's own body, so the count includes the descriptor just added. A
    // bean class with no entry in ejbByClass logs a count of 0.
    ctClass.getDeclaredMethod("add").insertAfter(
      "Set ejbs = this.ejbByClass.get(ejbDescriptor.getBeanClass());" +
      "int cnt = ejbs == null ? 0 : ejbs.size();" +
      "LoggerFactory.getLogger(\"Weld2\").trace(\"Adding ejb descriptor \" + ejbDescriptor.getEjbName() + \" \" + ejbDescriptor.getBeanClass() + \" bean count \" + cnt);"
    );
  }
}
