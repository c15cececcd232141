// Stand-in for a minified library helper (Kotlin's Pair): two values.
package unnamed;

public final class sl {
    public final Object first;
    public final Object second;

    public sl(Object first, Object second) {
        this.first = first;
        this.second = second;
    }
}
