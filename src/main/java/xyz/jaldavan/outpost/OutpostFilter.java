/*
 * Decides whether a name contains a listed word, checking both the plain lower-cased text and a
 * normalised form in which common digit and symbol look-alikes become letters and every other
 * non-alphanumeric character is dropped. isBlocked drives scrub, which swaps a whole blocked name
 * for asterisks, and kickReason supplies the fixed message.
 */
package xyz.jaldavan.outpost;

import java.util.Locale;

/** Slur filter for names, including common digit/symbol substitutions. */
public final class OutpostFilter {

    /**
     * Words are matched as substrings, so a listed word inside a longer name also blocks it.
     */
    private static final String[] BLOCKED = {
        "nigger", "nigga", "niggers", "nigg", "faggot", "faggots", "fag", "fags", "retard", "retarded", "retards", "kike", "kikes", "spic", "spics"
        , "chink", "chinks", "gook", "gooks", "tranny", "trannies", "troon", "beaner"
        , "wetback", "raghead", "coon", "coons", "shemale"
        , "n1gger", "n1gga", "f4ggot", "r3tard"
    };

    private OutpostFilter() {}

    public static boolean isBlocked(String text) {
        if (text == null || text.isEmpty()) return false;
        String lower = text.toLowerCase(Locale.US);
        String norm = normalize(text);
        for (int i = 0; i < BLOCKED.length; i++) {
            String w = BLOCKED[i];
            // Each listed word is normalised too, so both sides use the same mapping.
            if (lower.contains(w) || norm.contains(normalize(w))) return true;
        }
        return false;
    }

    public static String scrub(String text) {
        // Null becomes an empty string; a blocked name is replaced as a whole, not letter by
        // letter.
        if (text == null) return "";
        if (!isBlocked(text)) return text;
        return "****";
    }

    public static String kickReason() {
        return "That name is not allowed on Outpost.";
    }

    private static String normalize(String s) {
        StringBuilder out = new StringBuilder();
        String lower = s.toLowerCase(Locale.US);
        for (int i = 0; i < lower.length(); i++) {
            char c = lower.charAt(i);
            if (c == '0') c = 'o';
            else if (c == '1' || c == '!') c = 'i';
            else if (c == '3') c = 'e';
            else if (c == '4' || c == '@') c = 'a';
            else if (c == '5' || c == '$') c = 's';
            else if (c == '7') c = 't';
            // Only letters and digits survive, so C0-0L becomes cool; unmapped digits stay as they
            // are.
            if ((c >= 'a' && c <= 'z') || (c >= '0' && c <= '9')) out.append(c);
        }
        return out.toString();
    }
}
