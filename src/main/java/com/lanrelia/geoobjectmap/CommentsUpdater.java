/*
 * Runs on the UI thread to put a downloaded page into the list: appended after the existing rows
 * when the downloader was loading more, otherwise replacing them without moving the scroll
 * position.
 */
package com.lanrelia.geoobjectmap;

import java.util.List;

class CommentsUpdater implements Runnable{
	final CommentDownloader downloader;
	final List comments;

	CommentsUpdater(CommentDownloader downloader, List comments){
		this.downloader = downloader;
		this.comments = comments;
	}

	@Override
	public void run(){
		boolean fromFooter = downloader.loadMore;
		TimelineActivity activity = downloader.timelineActivity;
		if(fromFooter)
			activity.addCommentsToListView(this.comments);
		else
			activity.setCommentsToListView(this.comments, false);
	}
}
