/*
 * Marker extending Externalizable with no members of its own.
 */
package com.nordelor.coolsms.privacy;

import java.io.Externalizable;

public interface MExternalizable extends Externalizable{

}
