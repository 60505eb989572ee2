/*
 * Request body for signing a download, posted as JSON to the download sign endpoint: the id of a
 * committed file, an optional sign lifetime in seconds, and optional headers to answer the
 * download with.
 */
package jmms.plugins.sfs;

import java.util.Map;

import org.hibernate.validator.constraints.NotBlank;

public class DownloadParams {

    /**
     * An empty fileId is refused with 400 before any sign is made, as the download test with an
     * empty id shows.
     */
    @NotBlank
    protected String              fileId;
    protected Integer             expires;                 //the seconds the sign lives, null takes 'sfs.signExpires'
    protected Map<String, String> responseHeaderOverrides; //headers the download answers with

    public String getFileId() {
        return fileId;
    }

    public void setFileId(String fileId) {
        this.fileId = fileId;
    }

    public Integer getExpires() {
        return expires;
    }

    public void setExpires(Integer expires) {
        this.expires = expires;
    }

    public Map<String, String> getResponseHeaderOverrides() {
        return responseHeaderOverrides;
    }

    public void setResponseHeaderOverrides(Map<String, String> responseHeaderOverrides) {
        this.responseHeaderOverrides = responseHeaderOverrides;
    }
}
