/*
 * Stand-in for the host engine's API model: a base path and its web settings, no more.
 */
package jmms.core.model;

import leap.lang.path.Paths;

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
        return Paths.suffixWithoutSlash(basePath) + path;
    }
}
