/*
 * Makes a discovery strategy implement JrDiscoveryStrategy: jrPerformDiscovery reruns
 * performDiscovery, and jrGetResourceLoader returns its resourceLoader field.
 */
package org.zeroturnaround.jrebel.weld2.cbp;

import org.jboss.weld.environment.deployment.JrDiscoveryStrategy;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * The processor runs on AbstractDiscoveryStrategy, so every strategy that extends it gets the two
 * methods.
 */
public class DiscoveryStrategyCBP extends JavassistClassBytecodeProcessor {
  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    ctClass.addInterface(cp.get(JrDiscoveryStrategy.class.getName()));
    // Calls the strategy's own performDiscovery again on the same instance. The raw Set return
    // type matches the interface method after erasure.
    ctClass.addMethod(CtNewMethod.make("public java.util.Set jrPerformDiscovery() {  return performDiscovery(); }", ctClass));
    // Reads the strategy's resourceLoader field directly. Weld24Test relies on this through
    // WeldBeanDeploymentArchiveUtil.
    ctClass.addMethod(CtNewMethod.make("public org.jboss.weld.resources.spi.ResourceLoader jrGetResourceLoader() {  return resourceLoader; }", ctClass));
  }
}
