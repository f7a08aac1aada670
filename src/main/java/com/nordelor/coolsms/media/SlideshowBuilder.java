/*
 * Turns a slideshow into a SMIL DOM tree and returns it as a SMILDocument. build first lays out a
 * fixed head with two full-width regions, Image above and Text below, then walks the slides in
 * order. For each slide it writes one par, with one child element per media item; region fills in
 * each region's attributes. The tree is built on a plain JAXP document, and the returned object is
 * a dynamic proxy that forwards each call to that document.
 */
package com.nordelor.coolsms.media;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.smil.SMILDocument;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

/**
 * Builds the SMIL presentation of a slideshow: a layout with an image and a text region, and
 * one timed <par> per slide that shows its media.
 */
public class SlideshowBuilder {
    /**
     * Only static methods are offered, so no instances are made.
     */
    private SlideshowBuilder() {
    }

    public static SMILDocument build(SlideshowModel slideshow) {
        final Document doc;
        try {
            doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        } catch (ParserConfigurationException e) {
            throw new IllegalStateException(e);
        }
        Element smil = doc.createElement("smil");
        doc.appendChild(smil);
        Element head = doc.createElement("head");
        smil.appendChild(head);
        Element layout = doc.createElement("layout");
        head.appendChild(layout);
        Element root = doc.createElement("root-layout");
        layout.appendChild(root);
        // Image takes the top 70% and Text the remaining 30%, so the two regions meet at 70%
        // without overlapping.
        layout.appendChild(region(doc, "Image", "0%", "70%"));
        layout.appendChild(region(doc, "Text", "70%", "30%"));
        Element body = doc.createElement("body");
        smil.appendChild(body);
        for (MessageSlide slide : slideshow) {
            Element par = doc.createElement("par");
            // The duration is written with an explicit unit, e.g. 5000 gives dur="5000ms".
            par.setAttribute("dur", slide.getDuration() + "ms");
            for (MediaModel media : slide) {
                // Checks run in this order, so the first kind that matches names the tag; media
                // that is none of the four becomes a generic ref element.
                String tag = media.isText() ? "text" : media.isImage() ? "img" : media.isVideo() ? "video"
                        : media.isAudio() ? "audio" : "ref";
                Element e = doc.createElement(tag);
                if (media.getSrc() != null) {
                    e.setAttribute("src", media.getSrc());
                }
                // Text goes to the lower region, image and video to the upper one; audio and ref
                // elements get no region.
                if (media.isText()) {
                    e.setAttribute("region", "Text");
                } else if (media.isImage() || media.isVideo()) {
                    e.setAttribute("region", "Image");
                }
                par.appendChild(e);
            }
            body.appendChild(par);
        }
        // The proxy lets a plain DOM document be returned as a SMILDocument; each call is passed
        // reflectively to doc.
        return (SMILDocument) Proxy.newProxyInstance(SMILDocument.class.getClassLoader(),
                new Class<?>[] {SMILDocument.class}, new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        try {
                            return method.invoke(doc, args);
                        } catch (InvocationTargetException e) {
                            throw e.getCause();
                        }
                    }
                });
    }

    private static Element region(Document doc, String id, String top, String height) {
        Element region = doc.createElement("region");
        region.setAttribute("id", id);
        region.setAttribute("top", top);
        region.setAttribute("left", "0%");
        region.setAttribute("width", "100%");
        region.setAttribute("height", height);
        region.setAttribute("fit", "meet");
        return region;
    }
}
