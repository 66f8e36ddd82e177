package id.biz.satset.merchant;

import java.net.URLEncoder;
import java.util.Locale;

import org.json.JSONObject;

/** Reads a store profile and tells its registration state. */
public final class ProfileRest122 {
    private ProfileRest122() {}

    /** An absent store gives an empty object. */
    public static JSONObject read(String uid, String bearer) throws Exception {
        return RegistrationNetwork118.request("GET", "https://merchant-rtdb.example/merchants/"
                + uid + ".json?auth=" + URLEncoder.encode(bearer, "UTF-8"), null, null);
    }

    /**
     * READY, PENDING, REJECTED, DISABLED or SUSPENDED from the fields SharedSync.blocked reads. A
     * disabled flag wins, then suspension, rejection and a pending review; a store that is not
     * blocked is READY.
     */
    public static String state(JSONObject profile) {
        if (profile == null || profile.optBoolean("adminDisabled") || profile.optBoolean("disabled")) {
            return "DISABLED";
        }
        String found = "READY";
        for (String field : new String[]{"status", "approvalStatus", "registrationStatus"}) {
            String value = profile.optString(field, "").trim().toUpperCase(Locale.US);
            if (value.equals("DISABLED") || value.equals("SUSPENDED")) return value;
            if (value.equals("REJECTED")) found = value;
            else if (value.matches("PENDING|PENDING_REVIEW") && found.equals("READY")) found = "PENDING";
        }
        if (found.equals("READY") && profile.has("approved") && !profile.optBoolean("approved")) {
            found = "PENDING";
        }
        return found;
    }
}
