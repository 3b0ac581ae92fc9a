/*
 * Stand-in for the agent's rebel source: one <dir name="..."/> of a rebel.xml classpath.
 */
package org.zeroturnaround.javarebel;

import java.io.File;

public class RebelSource {
    private final File dir;

    public RebelSource(File dir) {
        this.dir = dir;
    }

    public File getDir() {
        return dir;
    }
}
