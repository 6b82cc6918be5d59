/*
 * Abstract Serializable root; the fixed serialVersionUID pins this class's own serialized form.
 */
package com.lanrelia.geoobjectmap;

import java.io.Serializable;

public abstract class BaseSerializable implements Serializable {
    private static final long serialVersionUID = 2243026709017717891L;
}
