package id.biz.satset.merchant;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.Properties;

public final class DraftRecord131 {
    public final String[] fields; public final String type; public final double lat; public final double lng;

    public DraftRecord131(String[] values, String type, double lat, double lng) {
        if (values == null || values.length != 7) throw new IllegalArgumentException();
        this.fields = values.clone();
        for (String value : this.fields) if (value == null) throw new IllegalArgumentException();
        this.type = type == null ? "" : type;
        this.lat = lat;
        this.lng = lng;
    }

    public static String key(String user, String id, String revision) {
        if (user == null || user.trim().isEmpty() || id == null || id.trim().isEmpty()) return null;
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest((user + "\u0000" + id + "\u0000" + (revision == null ? "" : revision)).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder("draft-");
            for (byte b : hash) hex.append(String.format(Locale.ROOT, "%02x", b & 0xff));
            return hex.toString();
        } catch (NoSuchAlgorithmException error) { throw new IllegalStateException(error); }
    }

    public static boolean location(double lat, double lng) {
        return !Double.isNaN(lat) && !Double.isInfinite(lat) && !Double.isNaN(lng)
                && !Double.isInfinite(lng) && lat >= -90 && lat <= 90 && lng >= -180 && lng <= 180;
    }

    public String encode() {
        Properties p = new Properties(); p.setProperty("schema", "1");
        for (int i = 0; i < 7; i++) p.setProperty("field" + i, fields[i]);
        p.setProperty("type", type);
        if (location(lat, lng)) { p.setProperty("lat", Double.toString(lat)); p.setProperty("lng", Double.toString(lng)); }
        try { StringWriter out = new StringWriter(); p.store(out, null); return out.toString(); } catch (IOException error) { throw new IllegalStateException(error); }
    }

    public static DraftRecord131 decode(String text) {
        if (text == null || text.length() > 64 * 1024) return null;
        try {
            Properties p = new Properties(); p.load(new StringReader(text));
            if (!"1".equals(p.getProperty("schema"))) return null;
            String[] fields = new String[7];
            for (int i = 0; i < 7; i++) { fields[i] = p.getProperty("field" + i); if (fields[i] == null) return null; }
            double lat = Double.NaN, lng = Double.NaN;
            if (p.containsKey("lat") && p.containsKey("lng")) {
                lat = Double.parseDouble(p.getProperty("lat"));
                lng = Double.parseDouble(p.getProperty("lng"));
                if (!location(lat, lng)) { lat = Double.NaN; lng = Double.NaN; }
            }
            return new DraftRecord131(fields, p.getProperty("type", ""), lat, lng);
        } catch (Exception error) { return null; }
    }
}
