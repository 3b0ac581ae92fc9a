/*
 * Stand-in for the agent's Javassist helpers.
 */
package org.zeroturnaround.javarebel.integration.util;

import javassist.CtClass;
import javassist.CtField;
import javassist.CtMethod;
import javassist.Modifier;
import javassist.NotFoundException;

public class JavassistUtil {
    public static boolean hasDeclaredField(CtClass ctClass, String name) {
        try {
            ctClass.getDeclaredField(name);
            return true;
        } catch (NotFoundException e) {
            return false;
        }
    }

    public static boolean hasDeclaredMethod(CtClass ctClass, String name) {
        for (CtMethod m : ctClass.getDeclaredMethods()) {
            if (m.getName().equals(name)) {
                return true;
            }
        }
        return false;
    }

    public static void removeFinalModifer(CtClass ctClass, String fieldName) throws NotFoundException {
        CtField field = ctClass.getDeclaredField(fieldName);
        field.setModifiers(field.getModifiers() & ~Modifier.FINAL);
    }
}
