package com.nordelor.coolsms.ui;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.smil.SMILDocument;

/**
 * Slideshow helpers: whether a SMIL document keeps to the MMS conformance layout, in which the
 * slides use only the two standard regions "Image" and "Text" (so their sizes can be applied).
 */
public class SlideshowActivity {

    public static boolean isMMSConformance(SMILDocument document) {
        if (document == null || document.getDocumentElement() == null) {
            return false;
        }
        NodeList layouts = document.getDocumentElement().getElementsByTagName("layout");
        if (layouts.getLength() != 1) {
            return false;
        }
        NodeList children = layouts.item(0).getChildNodes();
        boolean hasRegion = false;
        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);
            if (child.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }
            String name = child.getNodeName();
            if ("root-layout".equals(name)) {
                continue;
            }
            if (!"region".equals(name)) {
                return false;
            }
            Node id = child.getAttributes().getNamedItem("id");
            String value = id != null ? id.getNodeValue() : null;
            if (!"Image".equals(value) && !"Text".equals(value)) {
                return false;
            }
            hasRegion = true;
        }
        return hasRegion;
    }
}
