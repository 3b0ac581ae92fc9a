/*
 * Makes an EJB support class implement JrEjbSupport by adding a public getEjbDescriptors that
 * returns its ejbDescriptors field. BeanDeploymentCBP's jrGetEjbDescriptors casts the registered
 * EjbSupport service to JrEjbSupport and calls this method.
 */
package org.zeroturnaround.jrebel.weld2.cbp;

import org.jboss.weld.ejb.JrEJbDescriptors;
import org.jboss.weld.ejb.JrEjbSupport;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class EjbSupportCBP extends JavassistClassBytecodeProcessor {
  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // This import lets the generated method declare JrEJbDescriptors by its short name.
    cp.importPackage(JrEJbDescriptors.class.getName());
    ctClass.addInterface(cp.get(JrEjbSupport.class.getName()));
    ctClass.addMethod(CtNewMethod.make(
      "public JrEJbDescriptors getEjbDescriptors() {" +
      "  return ejbDescriptors;" +
      "}", ctClass));
  }
}
