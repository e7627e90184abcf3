/*
 * Property source backed by a map, with lookup and containsKey reading straight from it. The
 * public constructor views a Properties object as that map through a cast, not a copy.
 */
package de.lanteno.base;

import java.util.Map;
import java.util.Properties;

public class MapPropertySource extends PropertySource2<Map<String, Object>> {

    @SuppressWarnings("unchecked")
    public MapPropertySource(String name, Properties properties) {
        super(name, (Map) properties);
    }

    protected MapPropertySource(String name, Map<String, Object> source) {
        super(name, source);
    }

    @Override
    public Object lookup(String key) {
        return this.source.get(key);
    }

    @Override
    public boolean containsKey(String key) {
        return this.source.containsKey(key);
    }

}
