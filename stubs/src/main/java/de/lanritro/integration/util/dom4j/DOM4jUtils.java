// Stand-in for the X4 server's dom4j helper: the child elements of an element.
package de.lanritro.integration.util.dom4j;

import java.util.List;

import org.dom4j.Element;

public final class DOM4jUtils {
    private DOM4jUtils() {
    }

    public static List<Element> elements(Element element) {
        return element.elements();
    }
}
