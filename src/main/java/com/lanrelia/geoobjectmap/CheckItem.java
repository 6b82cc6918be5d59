/*
 * Serializable label and value with a checked flag, held in lists that a fragment stores in its
 * saved state.
 */
package com.lanrelia.geoobjectmap;

import java.io.Serializable;

public class CheckItem
implements Serializable {
	
	private static final long serialVersionUID = 3351137837381857782L;
	
	public String label;
	public String value;
	public boolean checked;
	
	public CheckItem(String label, String token, String value) {
		this.label = label;
		this.value = value;
	}
	
}
