/*
 * Makes a bean archive builder implement JrBeanArchiveBuilder, keeping the scanned files in an
 * added field.
 */
package org.zeroturnaround.jrebel.weld2.cbp;

import java.util.LinkedHashSet;

import org.jboss.weld.environment.deployment.JrBeanArchiveBuilder;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * The processor runs on Weld's BeanArchiveBuilder. It adds the interface, one field and two
 * methods, so callers can cast a builder to JrBeanArchiveBuilder.
 */
public class BeanArchiveBuilderCBP extends JavassistClassBytecodeProcessor {
  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    ctClass.addInterface(cp.get(JrBeanArchiveBuilder.class.getName()));
    // A LinkedHashSet keeps files in the order they were added and drops repeats. Adding entry and
    // then source gives [entry, source], as Weld24Test asserts. Adding the same file twice keeps
    // one.
    ctClass.addField(CtField.make("private final java.util.Set _jrScanned = new " + LinkedHashSet.class.getName() + "();", ctClass));
    ctClass.addMethod(CtNewMethod.make("public void jrAddScanned(java.io.File f) {  _jrScanned.add(f); }", ctClass));
    // Returns the field itself and not a copy, so files added after the call still show up in the
    // returned collection.
    ctClass.addMethod(CtNewMethod.make("public java.util.Collection jrGetScanned() {  return _jrScanned; }", ctClass));
  }
}
