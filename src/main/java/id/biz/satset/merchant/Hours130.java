package id.biz.satset.merchant;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Accepts H:mm or H.mm input (also with a full-width colon) and returns the canonical HH:mm value. */
public final class Hours130 {
    public static String normalize(String raw) {
        // Returns null for null or unparseable input.
        if (raw == null) return null;
        Matcher m = Pattern.compile("^([0-9]{1,2})\\s*[:.]\\s*([0-9]{1,2})$")
                .matcher(raw.trim().replace('：', ':'));
        if (!m.matches()) return null;
        int h = Integer.parseInt(m.group(1)), min = Integer.parseInt(m.group(2));
        // 24:00 is rejected. Fields are zero-padded, so "7.5" becomes "07:05", not "07:50".
        if (h >= 24 || min >= 60) return null;
        return String.format(java.util.Locale.ROOT, "%02d:%02d", h, min);
    }
}
