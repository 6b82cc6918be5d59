package jp.co.evvetro.ppsdk.notice.interfaces;

/**
 * The S3 key and LastModified of a stored notice, as the resource sync compares them with the S3
 * listing. Java getters and setters, so that Kotlin callers may use either form.
 */
public class PP3NNoticeS3FilePathEntity {
    private String noticeS3FilePath;
    private String lastUpdateTime;

    public String getNoticeS3FilePath() {
        return noticeS3FilePath;
    }

    public void setNoticeS3FilePath(String noticeS3FilePath) {
        this.noticeS3FilePath = noticeS3FilePath;
    }

    public String getLastUpdateTime() {
        return lastUpdateTime;
    }

    public void setLastUpdateTime(String lastUpdateTime) {
        this.lastUpdateTime = lastUpdateTime;
    }
}
