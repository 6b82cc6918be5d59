package com.lanrelia.geoobjectmap;

class CommentFooterUpdateRunnable implements Runnable {

    CommentDownloadRunnable downloadRunnable;
    boolean reachedFirstComment;

    CommentFooterUpdateRunnable(CommentDownloadRunnable downloadRunnable, boolean reachedFirstComment) {
        this.downloadRunnable = downloadRunnable;
        this.reachedFirstComment = reachedFirstComment;
    }

    @Override
    public void run() {
        // With no comments, the no-comment text always wins; otherwise reachedFirstComment true
        // hides the footer and false shows the button.
        downloadRunnable.infoActivity.runOnUiThread((downloadRunnable.infoActivity.getCurNumOfComments() <= 0) ?
                downloadRunnable.infoActivity.footerNoCommentTextRun :
                ((reachedFirstComment) ? downloadRunnable.infoActivity.footerInvisibleRun : downloadRunnable.infoActivity.footerBtnRun));
    }
}
