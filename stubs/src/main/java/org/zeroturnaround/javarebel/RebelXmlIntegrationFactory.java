/*
 * Stand-in for the agent's rebel.xml reader: the classpath dirs of the rebel.xml at the root of a
 * classpath entry, or of each rebel.xml a class loader finds.
 */
package org.zeroturnaround.javarebel;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class RebelXmlIntegrationFactory {
    private static final RebelXmlIntegrationFactory INSTANCE = new RebelXmlIntegrationFactory();

    public static RebelXmlIntegrationFactory getInstance() {
        return INSTANCE;
    }

    public RebelSource[] getRebelClassPathSources(File classPathEntry) {
        File rebelXml = new File(classPathEntry, "rebel.xml");
        try {
            return rebelXml.isFile() ? read(Collections.singletonList(rebelXml.toURI().toURL())) : new RebelSource[0];
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read " + rebelXml, e);
        }
    }

    RebelSource[] read(List<URL> rebelXmls) throws Exception {
        List<RebelSource> sources = new ArrayList<>();
        for (URL url : rebelXmls) {
            try (InputStream in = url.openStream()) {
                NodeList dirs = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getElementsByTagName("dir");
                for (int i = 0; i < dirs.getLength(); i++) {
                    Element dir = (Element) dirs.item(i);
                    if (dir.getParentNode().getNodeName().equals("classpath")) {
                        sources.add(new RebelSource(new File(dir.getAttribute("name"))));
                    }
                }
            }
        }
        return sources.toArray(new RebelSource[0]);
    }
}
