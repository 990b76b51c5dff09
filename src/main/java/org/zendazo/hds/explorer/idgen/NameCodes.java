package org.zendazo.hds.explorer.idgen;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Codes built from names: each position has a list of candidate characters, and the first combination not already
 * existing is taken.
 */
final class NameCodes {

    private static final String DIGITS_1_TO_9 = "123456789";
    private static final String LETTERS_A_TO_Z = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
    private static final String FILL = DIGITS_1_TO_9 + LETTERS_A_TO_Z;

    private NameCodes() {
    }

    /** Code from the name of an area: its first letter, then further letters of the name or fill characters. */
    static String areaCode(String prefix, String name, int length, Collection<String> taken) {
        // A name with no letters or digits left after cleaning gives no code.
        String cleaned = clean(name);
        if (cleaned.isEmpty()) {
            return null;
        }
        List<String> positions = new ArrayList<>();
        positions.add(cleaned.substring(0, 1)); // at least the first letter of the area name
        for (int i = 1; i < length; i++) {
            boolean last = i == length - 1;
            String fromName = cleaned.length() > i ? cleaned.substring(i) : "";
            // Only the last position is padded with fill characters after the name's letters;
            // earlier positions draw only on the name, or on the fill when the name has run out.
            positions.add(fromName.isEmpty() ? FILL : last ? fromName + FILL : fromName);
        }
        return firstFree(prefix, positions, taken);
    }

    /**
     * User code: the letters after FW when the username is FW followed by three letters and the length is three,
     * otherwise built from the first and last name; null when either name is empty.
     */
    static String userCode(String prefix, String username, String firstName, String lastName, int length, Collection<String> taken) {
        // This shortcut does not check the taken codes.
        if (length == 3 && username != null && username.matches("^FW[A-Za-z]{3}$")) {
            return prefix + username.substring(2).toUpperCase();
        }

        String cleanFirst = clean(firstName);
        String cleanLast = clean(lastName);

        if (cleanFirst.isEmpty() || cleanLast.isEmpty()) {
            return null;
        }

        List<String> positions = new ArrayList<>();
        positions.add(cleanFirst);

        if (length > 1) {
            positions.add(cleanLast);
        }

        for (int i = 2; i < length; i++) {
            // Later positions try digits first, then the rest of the last name, then the alphabet.
            positions.add(DIGITS_1_TO_9 + (cleanLast.length() > 1 ? cleanLast.substring(1) : "") + LETTERS_A_TO_Z);
        }

        return firstFree(prefix, positions, taken);
    }

    /** Upper-case of the text with diacritics removed and only letters and digits kept. */
    static String clean(String text) {
        if (text == null) {
            return "";
        }
        String converted = Normalizer.normalize(text.trim().toUpperCase(), Normalizer.Form.NFD);
        // Decomposition splits accented letters so the marks can be removed, keeping the base
        // letter.
        return converted.replaceAll("\\p{M}", "").replaceAll("[^A-Z0-9]", ""); // blacklist non-alphanumerics
    }

    /**
     * Walks the combinations of the positions' characters, the last position changing fastest, and returns the first
     * code not taken, or null when all are.
     */
    private static String firstFree(String prefix, List<String> positions, Collection<String> taken) {
        int[] index = new int[positions.size()]; // starting with a zero in every position
        int p;
        do {
            StringBuilder code = new StringBuilder(prefix);
            for (int i = 0; i < index.length; i++) {
                code.append(positions.get(i).charAt(index[i]));
            }
            if (taken == null || !taken.contains(code.toString())) {
                return code.toString();
            }

            // carry over
            p = index.length - 1;
            // Advances the last position; when it wraps to zero the carry moves left, and when the
            // first position wraps every combination has been tried.
            while (p >= 0 && ++index[p] == positions.get(p).length()) {
                index[p--] = 0;
            }
        } while (p >= 0);
        return null;
    }
}
