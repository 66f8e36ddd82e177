/*
 * Decides which merchant profile a signed-in session owns, creating one when none exists. register
 * first checks the session, then looks up a record keyed by uid and then one keyed by the
 * canonical phone. If neither exists, it creates a record from the template and re-reads it to
 * confirm. Every record returned passes owned, which rejects records of another owner and disabled
 * ones. Store hides the backend, and an empty JSONObject from get means no record.
 */
package id.biz.satset.merchant;

import org.json.JSONObject;

public final class RegistrationLogic121 {
    /**
     * get must return an empty object for a missing path. create reports a write race by throwing
     * IllegalStateException with REG-CONFLICT in its message.
     */
    public interface Store {
        JSONObject get(String path) throws Exception;
        void create(String path, JSONObject value) throws Exception;
    }

    /**
     * Throws unless the owner GoogleStorePolicy120 reports for the profile equals uid, or if
     * either disable flag is true.
     */
    static void owned(String uid, JSONObject profile) {
        if (!uid.equals(GoogleStorePolicy120.owner(profile))) {
            throw new IllegalStateException("Nomor resto sudah terdaftar pada akun lain. "
                    + "Gunakan akun Google pemilik atau verifikasi akun lama melalui Admin. [REG-EXISTING-OWNER]");
        }
        if (profile.optBoolean("disabled") || profile.optBoolean("adminDisabled")) {
            throw new IllegalStateException("Akun resto dinonaktifkan. Hubungi Admin SatSet. [REG-DISABLED]");
        }
    }

    public static JSONObject register(JSONObject session, String phone, String name, String type,
            JSONObject template, long now, Store store) throws Exception {
        if (!session.optBoolean("emailVerified") || !"google.com".equals(session.optString("providerId"))) {
            throw new IllegalStateException("Gunakan akun Google yang terverifikasi. [REG-SESSION]");
        }
        String uid = session.getString("localId");
        // Restricts the id to 1–128 safe characters, since it is used directly as the store path.
        if (!uid.matches("[A-Za-z0-9_-]{1,128}")) {
            throw new IllegalStateException("Identitas akun tidak valid. [REG-SESSION]");
        }
        String canonicalPhone = RegistrationOptions119.canonical(phone);
        JSONObject uidProfile = store.get(uid);
        if (uidProfile.length() > 0) {
            owned(uid, uidProfile);
            return new JSONObject().put("id", uid).put("profile", uidProfile);
        }
        // A phone-keyed record is still returned if this uid owns it, so an existing number is not
        // registered twice.
        String phoneId = "PHONE-" + canonicalPhone;
        JSONObject phoneProfile = store.get(phoneId);
        if (phoneProfile.length() > 0) {
            owned(uid, phoneProfile);
            return new JSONObject().put("id", phoneId).put("profile", phoneProfile);
        }
        // Copies the template by text round trip so the caller's template is not modified.
        JSONObject profile = new JSONObject(template.toString());
        profile.put("merchantId", uid).put("ownerUid", uid).put("phone", canonicalPhone)
                .put("name", name).put("merchantName", name).put("merchantType", type)
                .put("authProvider", "google.com").put("googleEmail", session.optString("email"))
                .put("active", false).put("open", false).put("approved", false)
                .put("createdAt", now).put("appVersionCode", 21430)
                .put("appVersionName", "2.2.122");

        try {
            store.create(uid, profile);
        } catch (IllegalStateException error) {
            if (error.getMessage() == null || !error.getMessage().contains("REG-CONFLICT")) {
                throw error;
            }
            JSONObject confirmed = store.get(uid);
            if (confirmed.length() == 0) {
                throw error;
            }
            owned(uid, confirmed);
            return new JSONObject().put("id", uid).put("profile", confirmed);
        }

        // Re-reads after create so the caller gets the profile as the store holds it, not the
        // local copy.
        JSONObject confirmed = store.get(uid);
        if (confirmed.length() == 0) {
            throw new IllegalStateException(
                    "Pendaftaran belum terkonfirmasi. Coba kembali untuk memeriksa data. [REG-CONFIRM]");
        }
        owned(uid, confirmed);
        return new JSONObject().put("id", uid).put("profile", confirmed);
    }
}
