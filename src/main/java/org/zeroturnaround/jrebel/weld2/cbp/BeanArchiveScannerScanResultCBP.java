/*
 * Rewrites a bean-archive scan-result class with Javassist so that it implements JrScanResult and
 * gains a setBeanArchiveId setter. Which field the setter writes depends on whether the class
 * declares beanArchiveId. If it does, the setter assigns that field directly. If it does not,
 * beanArchiveRef is made non-final and becomes the setter's target, and a getBeanArchiveId is
 * added that reads it back through getBeanArchiveRef.
 */
package org.zeroturnaround.jrebel.weld2.cbp;

import org.jboss.weld.environment.deployment.JrScanResult;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class BeanArchiveScannerScanResultCBP extends JavassistClassBytecodeProcessor {
    @Override
    public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
        ctClass.addInterface(cp.get(JrScanResult.class.getName()));

        if (isWeld229(ctClass)) {
            // The final modifier has to be removed so that the generated setter can assign
            // beanArchiveRef after construction.
            JavassistUtil.removeFinalModifer(ctClass, "beanArchiveRef");
            ctClass.addMethod(CtNewMethod.make("public void setBeanArchiveId(String s) {  this.beanArchiveRef = s;}", ctClass));
            ctClass.addMethod(CtNewMethod.make("public String getBeanArchiveId() {  return getBeanArchiveRef();}", ctClass));
        } else {
            ctClass.addMethod(CtNewMethod.make("public void setBeanArchiveId(String s) {  this.beanArchiveId = s;}", ctClass));
        }
    }

    /**
     * The result rests only on whether hasDeclaredField finds beanArchiveId, so true means that
     * field is absent.
     */
    private boolean isWeld229(CtClass ctClass) {
        return !JavassistUtil.hasDeclaredField(ctClass, "beanArchiveId");
    }
}
