/*
 * Stand-in for the shared Weld support's own beans.xml descriptor, of which only the empty one is
 * used here.
 */
package org.zeroturnaround.javarebel.weld;

public class JrBeansXml {
    public static final JrBeansXml EMPTY_BEANS_XML = new JrBeansXml();
}
