/*
 * Answer of an upload sign call: the id to commit with later and a relative URL to PUT the bytes
 * to.
 */
package jmms.plugins.sfs;

public class UploadSignResult {

    protected String uploadId;
    protected String url;

    public UploadSignResult(String uploadId, String url) {
        this.uploadId = uploadId;
        this.url = url;
    }

    public String getUploadId() {
        return uploadId;
    }

    public String getUrl() {
        return url;
    }
}
