/*
 * Filters a Google account's role list down to owner merchants and checks each merchant's profile
 * against the account uid. candidates walks the roles in order and skips non-owner entries and
 * repeated ids. It loads each remaining profile through the supplied Profiles loader and uses
 * owner to read the profile's owner uid. Any bad id, uid mismatch or disabled profile aborts the
 * whole call with an IllegalStateException rather than skipping that merchant.
 */
package id.biz.satset.merchant;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public final class GoogleStorePolicy120 {
    public interface Profiles { JSONObject load(String merchantId) throws Exception; }

    /** Returns the owner merchants linked to the Google account, each with its loaded profile. */
    public static JSONArray candidates(String apiUid, JSONArray roles, Profiles profiles) throws Exception {
        // An empty uid or more than 100 roles is rejected before any profile is loaded.
        if (apiUid.isEmpty() || roles.length() > 100) {
            throw new IllegalStateException("Data akun resto belum dapat diproses. [GOOGLE-DATA]");
        }
        JSONArray out = new JSONArray();
        Set<String> seen = new HashSet<>();
        for (int i = 0; i < roles.length(); i++) {
            JSONObject role = roles.getJSONObject(i);
            if (!"owner".equals(role.optString("role"))) continue;
            String id = role.getString("id");
            if (!id.matches("[A-Za-z0-9_-]{1,160}")) {
                throw new IllegalStateException("Identitas resto tidak valid. [GOOGLE-DATA]");
            }
            // Repeated owner ids are skipped here, so each profile is loaded and returned once.
            if (!seen.add(id)) continue;
            JSONObject profile = profiles.load(id);
            if (!apiUid.equals(owner(profile))) {
                throw new IllegalStateException("Data pemilik resto belum konsisten dengan akun Google. Hubungi Admin SatSet. [GOOGLE-OWNER]");
            }
            if (profile.optBoolean("disabled") || profile.optBoolean("adminDisabled")) {
                throw new IllegalStateException("Akun resto dinonaktifkan. Hubungi Admin SatSet. [GOOGLE-DISABLED]");
            }
            out.put(new JSONObject().put("id", id).put("profile", profile));
        }
        // A non-empty roles array with no owner entry fails, while an empty roles array returns an
        // empty result.
        if (out.length() == 0 && roles.length() > 0) {
            throw new IllegalStateException("Akun Google terhubung sebagai staf. Gunakan akun Google pemilik resto. [GOOGLE-ROLE]");
        }
        return out;
    }

    /**
     * Returns the first non-blank value of ownerUid, authUid or firebaseUid, trimmed; e.g. a blank
     * ownerUid and an authUid of " u1 " give "u1". It returns an empty string when none is set,
     * which can never equal the non-empty apiUid.
     */
    public static String owner(JSONObject profile) {
        for (String key : new String[]{"ownerUid", "authUid", "firebaseUid"}) {
            String value = profile.optString(key, "").trim();
            if (!value.isEmpty()) return value;
        }
        return "";
    }
}
