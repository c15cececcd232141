// Stand-in for a minified library helper (Kotlin's CharSequence.indexOf): the index of key in
// text from startIndex, or -1.
package unnamed;

public final class is {
    public static int P(CharSequence text, String key, int startIndex, boolean ignoreCase) {
        String s = text.toString();
        for (int i = Math.max(startIndex, 0); i <= s.length() - key.length(); i++) {
            if (s.regionMatches(ignoreCase, i, key, 0, key.length())) return i;
        }
        return -1;
    }
}
