/*
 * Stand-in for the shared Weld support's classpath manager: the directories of a bean deployment
 * archive that the agent watches.
 */
package org.zeroturnaround.javarebel.weld;

import java.io.File;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class BdaClasspathManager {
    private final Set<File> dirs = new CopyOnWriteArraySet<>();

    public void addDir(File dir) {
        dirs.add(dir);
    }
}
