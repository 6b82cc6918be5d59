package jp.co.evvetro.ppsdk.notice.interfaces;

/**
 * One row of the notice table (notice.ppdb): the notice's JSON, the S3 key it came from and that
 * file's LastModified. Java getters and setters, so that Kotlin callers may use either form.
 */
public class PP3NNoticeDBEntity {
    private String created;
    private int noticeID;
    private String noticeData;
    private String noticeS3FilePath;
    private String lastUpdateTime;

    public String getCreated() {
        return created;
    }

    public void setCreated(String created) {
        this.created = created;
    }

    public int getNoticeID() {
        return noticeID;
    }

    public void setNoticeID(int noticeID) {
        this.noticeID = noticeID;
    }

    public String getNoticeData() {
        return noticeData;
    }

    public void setNoticeData(String noticeData) {
        this.noticeData = noticeData;
    }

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
