/*
 * Request body for uploadCommit; with @Valid, a missing or blank uploadId is rejected before the
 * map lookup.
 */
package jmms.plugins.sfs;

import org.hibernate.validator.constraints.NotBlank;

public class UploadCommitParams {

    @NotBlank
    protected String uploadId;

    public String getUploadId() {
        return uploadId;
    }

    public void setUploadId(String uploadId) {
        this.uploadId = uploadId;
    }
}
