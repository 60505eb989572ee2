/*
 * Stand-in for the host engine's web settings: a map of dyna properties, which may hold nested maps.
 */
package jmms.core.model;

import java.util.Map;

public class MetaWeb {

    protected final Map<String, Object> dynaProperties;

    public MetaWeb(Map<String, Object> dynaProperties) {
        this.dynaProperties = dynaProperties;
    }

    public Map<String, Object> getDynaProperties() {
        return dynaProperties;
    }

    public void setDynaProperty(String key, Object value) {
        dynaProperties.put(key, value);
    }

    //true when the key is there as it is, or as nested maps along its dotted parts
    public boolean containsDynaPropertyNested(String key) {
        if(dynaProperties.containsKey(key)) {
            return true;
        }
        Object value = dynaProperties;
        for(String part : key.split("\\.")) {
            if(!(value instanceof Map) || !((Map<?, ?>) value).containsKey(part)) {
                return false;
            }
            value = ((Map<?, ?>) value).get(part);
        }
        return true;
    }
}
