/*
 * Runs on the UI thread after every comment download, success or not, and picks the footer state:
 * no-comment text for an empty list, hidden once the first comment was reached, otherwise the
 * continue button.
 */
package com.lanrelia.geoobjectmap;

class FooterUpdater implements Runnable{
	final CommentDownloader downloader;
	final boolean reachedFirstComment;

	FooterUpdater(CommentDownloader downloader, boolean reachedFirstComment){
		this.downloader = downloader;
		this.reachedFirstComment = reachedFirstComment;
	}

	@Override
	public void run(){
		TimelineActivity activity = downloader.timelineActivity;
		// An empty list always shows the no-comment text, whatever reachedFirstComment is.
		if(activity.getCurNumOfComments() <= 0)
			activity.runOnUiThread(activity.footerNoCommentTextRun);
		else if(reachedFirstComment)
			activity.runOnUiThread(activity.footerInvisibleRun);
		else
			activity.runOnUiThread(activity.footerBtnRun);
	}
}
