package com.lanrelia.geoobjectmap;

class CommentFooterUpdateRunnable implements Runnable {

    CommentDownloadRunnable downloadRunnable;
    boolean loadMore;

    CommentFooterUpdateRunnable(CommentDownloadRunnable downloadRunnable, boolean loadMore) {
        this.downloadRunnable = downloadRunnable;
        this.loadMore = loadMore;
    }

    @Override
    public void run() {
        // With no comments, the no-comment text always wins; otherwise loadMore true hides the
        // footer and false shows the button.
        downloadRunnable.infoActivity.runOnUiThread((downloadRunnable.infoActivity.getCurNumOfComments() <= 0) ?
                downloadRunnable.infoActivity.footerNoCommentTextRun :
                ((loadMore) ? downloadRunnable.infoActivity.footerInvisibleRun : downloadRunnable.infoActivity.footerBtnRun));
    }
}
