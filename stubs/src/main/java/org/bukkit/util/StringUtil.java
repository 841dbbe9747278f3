// Stand-in for Paper's API, written from how AceKits calls it; not Paper's code.
package org.bukkit.util;

import java.util.Collection;

public final class StringUtil {
    private StringUtil() {}

    /** Adds to {@code collection} every string of {@code originals} that starts with {@code token}, ignoring case. */
    public static <T extends Collection<? super String>> T copyPartialMatches(String token, Iterable<String> originals, T collection) {
        // No argument checks here; Bukkit rejects null arguments.
        for (String s : originals) if (s.regionMatches(true, 0, token, 0, token.length())) collection.add(s);
        return collection;
    }
}
