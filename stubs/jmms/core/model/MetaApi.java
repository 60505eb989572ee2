/*
 * Stand-in for the host engine's API model: a base path and its web settings, no more.
 */
package jmms.core.model;

public class MetaApi {

    protected final String  basePath;
    protected final MetaWeb web;

    public MetaApi(String basePath, MetaWeb web) {
        this.basePath = basePath;
        this.web = web;
    }

    public MetaWeb getWeb() {
        return web;
    }

    public String prefixWithBasePath(String path) {
        return basePath.endsWith("/") ? basePath.substring(0, basePath.length() - 1) + path : basePath + path;
    }
}
