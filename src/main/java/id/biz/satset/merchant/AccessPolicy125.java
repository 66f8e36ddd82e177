/*
 * Classifies a failed server call from its HTTP status and error text. It decides whether the
 * failure is a permission problem and whether the session should be refreshed, and builds an
 * Indonesian message that ends in a bracketed diagnostic tag. Every method is static and keeps no
 * state.
 */
package id.biz.satset.merchant;

import java.util.Locale;

public final class AccessPolicy125 {
    private static String lower(String value) {
        // Null becomes "", so the contains() checks never fail on null.
        return value == null ? "" : value.toLowerCase(Locale.US);
    }

    public static boolean permission(int status, String code) {
        String value = lower(code);
        // A 403 always counts; a 401 counts only with a permission phrase, for example
        // "PERMISSION_DENIED" lowercases to "permission_denied".
        return status == 403 || (status == 401 && (value.contains("permission denied") || value.contains("permission_denied") || value.contains("insufficient permission")));
    }

    public static boolean refresh(int status, String code) {
        // Ignores code, so a 401 that permission() classifies as a permission error also triggers
        // a refresh.
        return status == 401;
    }

    public static String failure(int status, String code, String path) {
        // "/orders/12" maps to pesanan, "/merchant..." maps to toko, and anything else, including
        // null, maps to aplikasi.
        String area = path != null && path.startsWith("/orders") ? "pesanan" : path != null && path.startsWith("/merchant") ? "toko" : "aplikasi";
        if (permission(status, code)) return "Akses data " + area + " ditolak server. Hubungi Admin SatSet untuk memeriksa izin akun. [ACCESS-" + status + "]";
        String value = lower(code);
        if (value.contains("token berasal dari proyek lain")) return "Konfigurasi akun aplikasi dan server belum cocok. Hubungi Admin SatSet. [AUTH-PROJECT]";
        if (value.contains("firebase_auth_rejected")) return "Server belum dapat memverifikasi akun Google. Masuk ulang melalui Akun; jika tetap gagal, hubungi Admin SatSet. [AUTH-WORKER]";
        if (value.contains("expired") || value.contains("invalid_token") || value.contains("token tidak valid") || value.contains("login diperlukan") || value.contains("sesi login tidak valid")) return "Sesi Google sudah tidak berlaku. Masuk ulang melalui Akun. [AUTH-SESSION]";
        // This fallback is tagged ACCESS-401 whatever the status, so a 500 with empty text also
        // gets [ACCESS-401].
        return "Akses data " + area + " belum berhasil setelah sesi diperbarui. Coba masuk ulang melalui Akun. [ACCESS-401]";
    }
}
