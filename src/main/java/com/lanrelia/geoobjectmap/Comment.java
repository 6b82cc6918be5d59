package com.lanrelia.geoobjectmap;

import java.util.ArrayList;
import java.util.List;

/**
 * One comment on a geo object, as read by CommentParser, shown by CommentAdapter and filled by
 * WriteCommentFragment. The fields are public and mutable.
 */
public class Comment extends BaseSerializable {
	private static final long serialVersionUID = 1L;
	public String id;
	public String text;
	public String reputation;
	public String userName;
	public String userIconName;
	/** Unix time in seconds, as text. */
	public String commentDate;
	/** -1 when the count is unknown. */
	public int likesCount = -1;
	public String coordinateId;
	public String geoObjectName;
	public List<AnimatedImageItem> pictures = new ArrayList<AnimatedImageItem>();
}
