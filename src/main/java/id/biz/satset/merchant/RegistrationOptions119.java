/*
 * Holds the payout choices and phone-number rules shared by the form and the registration logic.
 * LABELS and CODES are parallel by index: LABELS is shown in the spinner and CODES is stored.
 */
package id.biz.satset.merchant;

public final class RegistrationOptions119 {
    public static final String[] LABELS = {
            "Pilih bank / e-wallet", "BCA", "BRI", "BNI", "Mandiri", "SeaBank",
            "Superbank", "Krom Bank", "DANA", "ShopeePay", "GoPay"
    };
    public static final String[] CODES = {
            "", "BCA", "BRI", "BNI", "MANDIRI", "SEABANK", "SUPERBANK",
            "KROM", "DANA", "SHOPEEPAY", "GOPAY"
    };

    /**
     * Keeps digits and drops one leading "62" or "0", e.g. "+62 852-1234" gives "8521234".
     */
    public static String tail(String phone) {
        String digits = phone.replaceAll("[^0-9]", "");
        if (digits.startsWith("62")) return digits.substring(2);
        if (digits.startsWith("0")) return digits.substring(1);
        return digits;
    }

    public static String canonical(String phone) {
        String tail = tail(phone);
        // The tail must start with 8 and be 8–11 digits. "085212345678" gives tail "85212345678"
        // and returns "6285212345678".
        if (!tail.matches("8[0-9]{7,10}")) {
            throw new IllegalArgumentException("Isi nomor WhatsApp aktif, maksimal 11 digit setelah +62.");
        }
        return "62" + tail;
    }

    /**
     * Returns the digits to insert, cut to the room left. Example: 9 digits present with nothing
     * selected leaves a limit of 11 - 9 + 0 = 2.
     */
    public static String insert(String text, String dest, int dstart, int dend) {
        String digits = text.replaceAll("[^0-9]", "");
        // When the whole content is replaced, as by a paste, the pasted prefix "62" or "0" is
        // dropped first.
        if (dstart == 0 && dend == dest.length()) digits = tail(digits);
        // Room left for digits so the number stays at most 11 digits long.
        int limit = 11 - dest.length() + (dend - dstart);
        // An empty result blocks the edit.
        if (limit <= 0) return "";
        return digits.length() > limit ? digits.substring(0, limit) : digits;
    }
}
