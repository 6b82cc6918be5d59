package com.lanrelia.geoobjectmap;

import android.widget.Toast;

import java.util.List;

class CommentDownloadRunnable implements Runnable {

    GeoInfoActivity infoActivity;
    boolean loadMore;
    String id;
    boolean flag;

    CommentDownloadRunnable(GeoInfoActivity infoActivity, boolean loadMore, String id, boolean flag) {
        this.infoActivity = infoActivity;
        this.loadMore = loadMore;
        this.id = id;
        this.flag = flag;
    }

    @Override
    public void run() {
        // Stays false unless a result is read, so any failure leaves the footer showing the button
        // or the no-comment text.
        boolean checked = false;
        try {
            infoActivity.runOnUiThread(infoActivity.footerProgressRun);

            // Loading more uses the current comment count as the offset; otherwise the download
            // starts at 0.
            ResultHolder result = infoActivity.downloadComments(this.id, (loadMore) ? infoActivity.getCurNumOfComments() : 0);
            List<Comment> boop = result.items;
            if (result != null) {
                checked = result.checked;
            }

            infoActivity.runOnUiThread(new CommentsUpdateRunnable(boop));

        } catch (InterruptedException e) {
            infoActivity.uiToast.showResourceMessage(StringResources.has_been_canceld, Toast.LENGTH_SHORT);
        } catch (MultipartPoster.MultipartException e) {
            infoActivity.uiToast.showResourceMessage(StringResources.communication_error, Toast.LENGTH_SHORT);
        } catch (Exception e) {
            infoActivity.uiToast.showResourceMessage(StringResources.comment_download_error, Toast.LENGTH_SHORT);
        } finally {
            // Runs on every outcome, including cancel and errors, so the progress footer set above
            // is always replaced.
            infoActivity.runOnUiThread(new CommentFooterUpdateRunnable(this, checked));
        }
    }

    /**
     * Hands the downloaded list and its size to the activity on the UI thread.
     */
    class CommentsUpdateRunnable implements Runnable {
        List<Comment> boop;

        public CommentsUpdateRunnable(List<Comment> boop) {
            this.boop = boop;
        }

        @Override
        public void run() {
            infoActivity.updateComments(this.boop, this.boop.size());
        }
    }
}
