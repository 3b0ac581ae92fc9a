/*
 * Stand-in for the agent's bytecode processor contract: given a class's bytes as it loads, returns
 * the bytes to define instead.
 */
package org.zeroturnaround.javarebel;

public interface ClassBytecodeProcessor {
    byte[] process(ClassLoader classLoader, String className, byte[] bytecode);
}
