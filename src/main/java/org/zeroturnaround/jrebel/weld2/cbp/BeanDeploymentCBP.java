/*
 * Instruments a bean-deployment class so that class creation skips classes it has already
 * returned, and so that it exposes JrBeanDeployment hooks for rerunning enablement and re-adding
 * EJB descriptors. A set field is added first, because the rewritten calls inside createClasses
 * pass that set to Weld2BeanReloadHelper.filterClasses. The interface methods are generated next.
 * The method name and the service class they use are chosen by probing the class's declared
 * methods.
 */
package org.zeroturnaround.jrebel.weld2.cbp;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.jboss.weld.bootstrap.JrBeanDeployment;
import org.jboss.weld.ejb.JrEJbDescriptors;
import org.jboss.weld.ejb.JrEjbSupport;
import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.weld2.helper.Weld2BeanReloadHelper;

/**
 * Injects bean deployment reloading code.
 */
public class BeanDeploymentCBP extends JavassistClassBytecodeProcessor {
  // we need to filter out classes that are already loaded.

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // These imports let the generated source in jrGetEjbDescriptors refer to JrEjbSupport and
    // JrEJbDescriptors by their short names, which it needs to compile.
    cp.importPackage(JrEjbSupport.class.getName());
    cp.importPackage(JrEJbDescriptors.class.getName());

    // As an instance field, the set persists across calls to createClasses on the same deployment,
    // so classes recorded by the helper earlier can be filtered out later.
    ctClass.addField(CtField.make("private " + Set.class.getName() + " _loadedClasses = " + Collections.class.getName() + ".synchronizedSet(new " + HashSet.class.getName() + " ());", ctClass));
    ctClass.getDeclaredMethod("createClasses").instrument(new ExprEditor() {
      public void edit(MethodCall mc) throws CannotCompileException {
        // Both names are matched, so the same edit applies whichever of the two loading calls the
        // class makes.
        if (mc.getMethodName().equals("loadClasses") || mc.getMethodName().equals("obtainClasses")) {
          // $proceed($$) performs the original call with its original arguments, and assigning $_
          // replaces its result with the filtered one, so createClasses continues with the
          // helper's output.
          mc.replace("$_ = " + Weld2BeanReloadHelper.class.getName() + ".filterClasses($proceed($$), _loadedClasses);");
        }
      }
    });


    addJrBeanInterface(cp, ctClass);

  }

  private void addJrBeanInterface(ClassPool cp, CtClass ctClass) throws NotFoundException, CannotCompileException {
    ctClass.addInterface(cp.get(JrBeanDeployment.class.getName()));
    // This is the default name. If the class declares no createEnabled, the NotFoundException
    // switches it to createEnablement, and jrUpdateBeansXml then calls createEnablement().
    String createEnablementMethodName = "createEnabled";
    try {
      ctClass.getDeclaredMethod("createEnabled");
    } catch(NotFoundException nfe) {
      createEnablementMethodName = "createEnablement";
    }
    ctClass.addMethod(CtNewMethod.make(
      new StringBuilder()
        .append("public void jrUpdateBeansXml() {")
        .append(createEnablementMethodName).append("(); ")
        .append("}").toString(), ctClass));

    // This must be added before jrUpdateEjbs, because that body calls jrGetEjbDescriptors and
    // could not be compiled without it.
    addJrGetEjbDescriptors(ctClass);
    // Descriptors from beanDeploymentArchive are added only when EjbServices is registered with
    // the bean manager. Otherwise the generated method does nothing.
    ctClass.addMethod(CtNewMethod.make(
      "public void jrUpdateEjbs() {" +
      "  if (this.beanManager.getServices().contains(org.jboss.weld.ejb.spi.EjbServices.class)) {" +
      "    jrGetEjbDescriptors().addAll(beanDeploymentArchive.getEjbs());" +
      "  }" +
      "}", ctClass));
  }

  private void addJrGetEjbDescriptors(CtClass ctClass) throws CannotCompileException {
    if (isWeld3(ctClass)) {
      ctClass.addMethod(CtNewMethod.make(
        "private JrEJbDescriptors jrGetEjbDescriptors() {" +
        "  JrEjbSupport support = (JrEjbSupport) this.beanManager.getServices().get(org.jboss.weld.module.EjbSupport.class);" +
        "  return support.getEjbDescriptors();" +
        "}", ctClass));
    } else {
      ctClass.addMethod(CtNewMethod.make(
        "private JrEJbDescriptors jrGetEjbDescriptors() {" +
        "  return this.beanManager.getServices().get(org.jboss.weld.ejb.EjbDescriptors.class);" +
        "}", ctClass));
    }
  }

  /**
   * Returns true only when createFilter exists and returns java.util.function.Predicate. A missing
   * createFilter yields false, and that selects the EjbDescriptors service lookup.
   */
  private boolean isWeld3(CtClass ctClass) {
    try {
      CtClass filterType = ctClass.getDeclaredMethod("createFilter").getReturnType();
      return "java.util.function.Predicate".equals(filterType.getName());
    }catch (NotFoundException exc) {
      return false;
    }
  }
}
