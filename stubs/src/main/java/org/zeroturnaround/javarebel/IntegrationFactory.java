/*
 * Stand-in for the agent's integration registry: holds the bytecode processors by the name of the
 * class they rewrite, and reads the rebel sources a class loader sees.
 */
package org.zeroturnaround.javarebel;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class IntegrationFactory {
    private static final IntegrationFactory INSTANCE = new IntegrationFactory();

    private final Map<String, ClassBytecodeProcessor> processors = new ConcurrentHashMap<>();

    public static IntegrationFactory getInstance() {
        return INSTANCE;
    }

    public void addIntegrationProcessor(String className, ClassBytecodeProcessor processor) {
        processors.put(className, processor);
    }

    public ClassBytecodeProcessor getProcessor(String className) {
        return processors.get(className);
    }

    public RebelSource[] getRebelSources(ClassLoader classLoader) {
        try {
            return RebelXmlIntegrationFactory.getInstance().read(Collections.list(classLoader.getResources("rebel.xml")));
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read rebel.xml of " + classLoader, e);
        }
    }
}
