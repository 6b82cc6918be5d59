package jp.co.evvetro.ppsdk.core.interfaces;

/**
 * One object of an S3 listing. Written in Java so that Kotlin callers may use both the property
 * form (s3Key) and the getter form (getS3Key()); the parser sets key and lastModified.
 */
public class PP3CS3DataEntity {
    public String key;
    public String lastModified;
    public String size;

    public String getS3Key() {
        return key;
    }

    public String getFileLastModified() {
        return lastModified;
    }
}
