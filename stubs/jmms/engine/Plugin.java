/*
 * Stand-in for the host engine's plug-in interface: the host is not served by any registry,
 * so this holds only what the sfs plug-in implements.
 */
package jmms.engine;

import jmms.core.model.MetaApi;

import leap.orm.OrmContext;
import leap.web.api.dyna.DynaApi;

public interface Plugin {

    boolean isDefaultEnabled();

    void postCreateApi(MetaApi api, OrmContext oc, DynaApi dynaApi);
}
