// Stand-in for the server's player profile, reached by reflection: its properties (the skin's "textures").
package standin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GameProfile {
    private final Properties properties = new Properties();

    public Properties getProperties() { return properties; }

    /** Several values per name, as the profile's property map holds them. */
    public static class Properties {
        private final Map<Object, List<Object>> map = new LinkedHashMap<Object, List<Object>>();

        public Collection<Object> removeAll(Object key) { List<Object> l = map.remove(key); return l == null ? new ArrayList<Object>() : l; }
        public boolean put(Object key, Object value) {
            if (!map.containsKey(key)) map.put(key, new ArrayList<Object>());
            return map.get(key).add(value);
        }
        public Collection<Object> get(Object key) { List<Object> l = map.get(key); return l == null ? new ArrayList<Object>() : l; }
    }
}
