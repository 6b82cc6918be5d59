package com.lanrelia.geoobjectmap;

import java.util.List;

/**
 * Pairs a comment list with a checked flag, both stored as given.
 */
public class ResultHolder {
	public List<Comment> items;
	public boolean checked;

	public ResultHolder(List<Comment> items, boolean checked) {
		this.items = items;
		this.checked = checked;
	}
}
