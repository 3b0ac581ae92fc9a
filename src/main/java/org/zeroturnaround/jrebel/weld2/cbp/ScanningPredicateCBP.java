/*
 * Makes a scanning predicate class implement JrScanningPredicate. A public test(String) is
 * generated that returns apply(className), or, where the class already declares the generic
 * test(T) (erased to test(Object)), that method's result, so callers can use test in both cases.
 */
package org.zeroturnaround.jrebel.weld2.cbp;

import org.jboss.weld.JrScanningPredicate;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class ScanningPredicateCBP extends JavassistClassBytecodeProcessor {
  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage(JrScanningPredicate.class.getName());
    ctClass.addInterface(cp.get(JrScanningPredicate.class.getName()));
    // without a declared test method, delegate test to apply
    if (!isWeld3(ctClass)) {
      ctClass.addMethod(CtNewMethod.make("public boolean test(String className) {  return apply(className); }", ctClass));
    } else {
      ctClass.addMethod(CtNewMethod.make("public boolean test(String className) {  return test((Object) className); }", ctClass));
    }
  }

  /**
   * True when test is already declared on the class, in which case test(String) delegates to it.
   */
  private boolean isWeld3(CtClass ctClass) {
    return JavassistUtil.hasDeclaredMethod(ctClass, "test");
  }
}
