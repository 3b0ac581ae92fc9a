/*
 * Stand-in for the class-reloading agent's entry, doing the host's part: premain loads the plug-in
 * class named in the agent argument (or else in a Rebel-Plugin manifest entry on the class path),
 * starts it, and rewrites each class that has a registered processor as it loads.
 */
package org.zeroturnaround.javarebel;

import java.io.InputStream;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.net.URL;
import java.security.ProtectionDomain;
import java.util.Collections;
import java.util.jar.Manifest;

public class Agent {
    private static final Logger log = LoggerFactory.getLogger("Agent");

    public static void premain(String pluginClass, Instrumentation inst) throws Exception {
        for (URL url : Collections.list(ClassLoader.getSystemResources("META-INF/MANIFEST.MF"))) {
            if (pluginClass == null || pluginClass.isEmpty()) {
                try (InputStream in = url.openStream()) {
                    pluginClass = new Manifest(in).getMainAttributes().getValue("Rebel-Plugin");
                }
            }
        }
        Plugin plugin = (Plugin) Class.forName(pluginClass).getDeclaredConstructor().newInstance();
        plugin.preinit();
        log.info("Started plug-in {}", pluginClass);
        inst.addTransformer(new ClassFileTransformer() {
            @Override
            public byte[] transform(ClassLoader loader, String name, Class<?> redefined, ProtectionDomain pd, byte[] bytes) {
                String className = name == null ? null : name.replace('/', '.');
                ClassBytecodeProcessor processor = className == null ? null : IntegrationFactory.getInstance().getProcessor(className);
                if (processor == null) {
                    return null;
                }
                try {
                    byte[] result = processor.process(loader, className, bytes);
                    log.info("Applied {} to {}", processor.getClass().getSimpleName(), className);
                    return result;
                } catch (RuntimeException e) {
                    log.error("{} failed on {}: {}", processor.getClass().getSimpleName(), className, e);
                    return null;
                }
            }
        });
    }
}
