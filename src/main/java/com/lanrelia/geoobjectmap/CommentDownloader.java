/*
 * Runs on a worker thread to fetch one page of comments and hand it to the UI thread. It first
 * shows the footer progress, then downloads the first page or, when loadMore is set, the page
 * after the last listed comment, and posts a CommentsUpdater with the result. The finally block
 * always posts a FooterUpdater, so reachedFirstComment stays false after any failure; each failure
 * shows a toast chosen by its exception type.
 */
package com.lanrelia.geoobjectmap;

import android.widget.Toast;

import java.util.List;

class CommentDownloader  implements Runnable{
	final TimelineActivity timelineActivity;
	final boolean loadMore;

	CommentDownloader(TimelineActivity timelineActivity, boolean loadMore){
		this.timelineActivity = timelineActivity;
		this.loadMore = loadMore;
	}

	@Override
	public void run(){
		boolean reachedFirstComment = false;
		try{
			timelineActivity.runOnUiThread(timelineActivity.footerProgressRun);

			Comment latestComment = null;
			if(loadMore){
				CommentAdapter curAdapter = timelineActivity.getCurAdapter();
				latestComment = curAdapter.getItem(curAdapter.getCount() - 1);
			}

			ResultHolder result = timelineActivity.downloadComments(latestComment);
			List<Comment> comments = result.items;
			if(result != null)
				reachedFirstComment = result.reachedFirstComment;

			timelineActivity.runOnUiThread(new CommentsUpdater(this, comments));
		}catch(InterruptedException e){
			timelineActivity.uiToast.showResourceMessage(StringResources.has_been_canceld, Toast.LENGTH_SHORT);
		}catch(MultipartPoster.MultipartException e){
			timelineActivity.uiToast.showResourceMessage(StringResources.communication_error, Toast.LENGTH_SHORT);
		}catch(Exception e){
			timelineActivity.uiToast.showResourceMessage(StringResources.comment_download_error, Toast.LENGTH_SHORT);
		}finally{
			timelineActivity.runOnUiThread(new FooterUpdater(this, reachedFirstComment));
		}
	}
}
