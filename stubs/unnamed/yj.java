// Stand-in for a minified library helper (Kotlin's mapOf): a map of the pairs, in their order.
package unnamed;

import java.util.LinkedHashMap;
import java.util.Map;

public final class yj {
    @SuppressWarnings("unchecked")
    public static <K, V> Map<K, V> x(sl... pairs) {
        Map<K, V> map = new LinkedHashMap<>();
        for (sl p : pairs) map.put((K) p.first, (V) p.second);
        return map;
    }
}
