/*
 * Answer of a download sign call: a URL relative to the sfs endpoint.
 */
package jmms.plugins.sfs;

public class DownloadSignResult {

    protected String url;

    public DownloadSignResult(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}
