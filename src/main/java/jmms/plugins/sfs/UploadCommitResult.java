/*
 * Answer of an upload commit: the stored file's id and the number of bytes stored, which the test
 * checks against the uploaded length.
 */
package jmms.plugins.sfs;

public class UploadCommitResult {

    protected String id;
    protected long   contentLength;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public long getContentLength() {
        return contentLength;
    }

    public void setContentLength(long contentLength) {
        this.contentLength = contentLength;
    }
}
