package com.lanrelia.geoobjectmap;

/**
 * Sets the footer after a download attempt, on the UI thread.
 */
class FooterUpdater implements Runnable{
	final CommentDownloader downloader;
	final boolean hasMore;

	FooterUpdater(CommentDownloader downloader, boolean hasMore){
		this.downloader = downloader;
		this.hasMore = hasMore;
	}

	@Override
	public void run(){
		TimelineActivity activity = downloader.timelineActivity;
		// An empty list always shows the no-comment text, whatever hasMore is.
		if(activity.getCurNumOfComments() <= 0)
			activity.runOnUiThread(activity.footerNoCommentTextRun);
		else if(hasMore)
			activity.runOnUiThread(activity.footerInvisibleRun);
		else
			activity.runOnUiThread(activity.footerBtnRun);
	}
}
