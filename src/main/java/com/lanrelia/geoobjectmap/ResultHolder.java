package com.lanrelia.geoobjectmap;

import java.util.List;

/**
 * Pairs a comment list with a reachedFirstComment flag, both stored as given.
 */
public class ResultHolder {
	public List<Comment> items;
	public boolean reachedFirstComment;

	public ResultHolder(List<Comment> items, boolean reachedFirstComment) {
		this.items = items;
		this.reachedFirstComment = reachedFirstComment;
	}
}
