/*
 * Stand-in for the agent's shared version detection: a version is dotted numbers with an optional
 * qualifier, such as 2.4.8.Final or 3.0-SNAPSHOT.
 */
package org.zeroturnaround.javarebel.util;

import java.util.regex.Pattern;

public class FrameworkVersionDetectors {
    public static final Pattern VERSION_PATTERN = Pattern.compile("\\d+(\\.\\d+)+([.-][A-Za-z0-9]+)*");
}
