// Stand-in for a minified library helper (Kotlin's listOf): a list of its arguments, in order.
package unnamed;

import java.util.Arrays;
import java.util.List;

public final class b4 {
    @SafeVarargs
    public static <T> List<T> P(T... elements) { return Arrays.asList(elements); }
}
