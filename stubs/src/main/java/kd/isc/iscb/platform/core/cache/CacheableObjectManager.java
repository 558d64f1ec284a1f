// Stand-in for the base library's cache of parsed objects (per type and id).
package kd.isc.iscb.platform.core.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.LongFunction;

public class CacheableObjectManager {
    private static final Map<Class<?>, LongFunction<?>> LOADERS = new ConcurrentHashMap<Class<?>, LongFunction<?>>();
    private static final Map<Class<?>, Map<Long, Object>> CACHE = new ConcurrentHashMap<Class<?>, Map<Long, Object>>();

    public static <T> void register(Class<T> type, LongFunction<T> loader) {
        LOADERS.put(type, loader);
    }

    // Not computeIfAbsent: a loader may get other objects from here while it runs.
    @SuppressWarnings("unchecked")
    public static <T> T get(Class<T> type, long id) {
        Map<Long, Object> objects = CACHE.computeIfAbsent(type, k -> new ConcurrentHashMap<Long, Object>());
        Object obj = objects.get(id);
        if (obj == null) {
            try {
                // Its static init registers the loader of the type.
                Class.forName(type.getName(), true, type.getClassLoader());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            obj = LOADERS.get(type).apply(id);
            if (obj != null) {
                objects.put(id, obj);
            }
        }
        return (T) obj;
    }

    public static void clear() {
        CACHE.clear();
    }
}
