/*
 * Called from the createClasses that BeanDeploymentCBP rewrites.
 */
package org.zeroturnaround.jrebel.weld2.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class Weld2BeanReloadHelper {

    /**
     * Returns the names not yet in loadedClasses, and records them there.
     */
    public static Iterable<String> filterClasses(Iterable<String> classNames, Set<String> loadedClasses) {
        List<String> result = new ArrayList<>();
        for (String className : classNames) {
            if (loadedClasses.add(className)) {
                result.add(className);
            }
        }
        return result;
    }
}
