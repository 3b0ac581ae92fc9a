/*
 * Stand-in for the agent's Javassist processor base: parses the class's bytes in a pool that sees
 * the defining class loader, lets the subclass rewrite it, and returns the new bytes.
 */
package org.zeroturnaround.javarebel.integration.support;

import java.io.ByteArrayInputStream;

import javassist.ClassPool;
import javassist.CtClass;
import javassist.LoaderClassPath;
import org.zeroturnaround.javarebel.ClassBytecodeProcessor;

public abstract class JavassistClassBytecodeProcessor implements ClassBytecodeProcessor {
    public abstract void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception;

    @Override
    public byte[] process(ClassLoader classLoader, String className, byte[] bytecode) {
        ClassPool cp = new ClassPool(true);
        cp.appendClassPath(new LoaderClassPath(classLoader));
        cp.appendClassPath(new LoaderClassPath(getClass().getClassLoader()));
        try {
            CtClass ctClass = cp.makeClass(new ByteArrayInputStream(bytecode));
            process(cp, classLoader, ctClass);
            return ctClass.toBytecode();
        } catch (Exception e) {
            throw new IllegalStateException("Cannot process " + className, e);
        }
    }
}
