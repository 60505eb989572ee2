/*
 * Registers SfsConfig and SfsController as Spring beans, and the plugin is enabled by default.
 * After each API is created, it writes the storage service's /$sfs path into the API's web
 * settings under service.ufs.endpoint.
 */
package jmms.plugins.sfs;

import jmms.core.model.MetaApi;
import jmms.core.model.MetaWeb;
import jmms.engine.Plugin;

import leap.lang.path.Paths;
import leap.orm.OrmContext;
import leap.web.api.dyna.DynaApi;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class SfsPlugin implements Plugin {

    protected static final String WEB_SETTINGS_KEY = "service.ufs.endpoint";

    @Override
    public boolean isDefaultEnabled() {
        return true;
    }

    @Bean
    public SfsConfig config() {
        return new SfsConfig();
    }

    @Bean
    public SfsController controller() {
        return new SfsController();
    }

    @Override
    public void postCreateApi(MetaApi api, OrmContext oc, DynaApi dynaApi) {
        MetaWeb web = api.getWeb();
        // An endpoint that is already configured, even nested, is left untouched.
        if(null != web && !web.containsDynaPropertyNested(WEB_SETTINGS_KEY)) {
            web.setDynaProperty(WEB_SETTINGS_KEY, Paths.prefixWithoutSlash(api.prefixWithBasePath("/$sfs")));
        }
    }
}
