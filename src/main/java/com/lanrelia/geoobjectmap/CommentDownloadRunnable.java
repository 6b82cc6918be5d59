/*
 * Fetches one page of comments for the given id on a worker thread and hands the result to the
 * activity on the UI thread. The footer progress runnable is posted before the blocking download.
 * A CommentsUpdateRunnable then appends or replaces the list according to loadMore, and each
 * exception type gets its own toast through uiToast. A CommentFooterUpdateRunnable is posted last
 * in every outcome.
 */
package com.lanrelia.geoobjectmap;

import android.widget.Toast;

import java.util.List;

class CommentDownloadRunnable implements Runnable {

    GeoInfoActivity infoActivity;
    boolean loadMore;
    String id;
    boolean canUseCaches;

    CommentDownloadRunnable(GeoInfoActivity infoActivity, boolean loadMore, String id, boolean canUseCaches) {
        this.infoActivity = infoActivity;
        this.loadMore = loadMore;
        this.id = id;
        this.canUseCaches = canUseCaches;
    }

    @Override
    public void run() {
        boolean reachedFirstComment = false;
        try {
            infoActivity.runOnUiThread(infoActivity.footerProgressRun);

            // The offset is the number of comments already shown when loading more, so with 20 on
            // screen the next page starts at 20; a fresh load starts at 0.
            ResultHolder result = infoActivity.downloadComments(this.id, (loadMore) ? infoActivity.getCurNumOfComments() : 0);
            List<Comment> comments = result.items;
            if (result != null) {
                reachedFirstComment = result.reachedFirstComment;
            }

            infoActivity.runOnUiThread(new CommentsUpdateRunnable(comments));

        } catch (InterruptedException e) {
            infoActivity.uiToast.showResourceMessage(StringResources.has_been_canceld, Toast.LENGTH_SHORT);
        } catch (MultipartPoster.MultipartException e) {
            infoActivity.uiToast.showResourceMessage(StringResources.communication_error, Toast.LENGTH_SHORT);
        } catch (Exception e) {
            infoActivity.uiToast.showResourceMessage(StringResources.comment_download_error, Toast.LENGTH_SHORT);
        } finally {
            // Runs after success and failure alike, so the footer never stays on the progress
            // view; on failure reachedFirstComment is still false, and the button returns if any
            // comments exist.
            infoActivity.runOnUiThread(new CommentFooterUpdateRunnable(this, reachedFirstComment));
        }
    }

    class CommentsUpdateRunnable implements Runnable {
        List<Comment> comments;

        public CommentsUpdateRunnable(List<Comment> comments) {
            this.comments = comments;
        }

        @Override
        public void run() {
            // Loading more appends the page; otherwise the list is replaced where it stands.
            if (loadMore)
                infoActivity.addCommentsToListView(this.comments);
            else
                infoActivity.setCommentsToListView(this.comments, false);
        }
    }
}
