/*
 * Stand-in for the W3C SMIL DOM interface SMILDocument (not part of the Java or Android class
 * libraries): a DOM document whose root is a <smil> element. Only the type is used.
 */
package org.w3c.dom.smil;

import org.w3c.dom.Document;

public interface SMILDocument extends Document {
}
