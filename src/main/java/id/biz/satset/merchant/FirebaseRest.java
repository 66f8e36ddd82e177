package id.biz.satset.merchant;

import android.content.Context;

import org.json.JSONObject;

/** The merchant REST entry points: the signed-in pair and reads and writes of the database. */
public final class FirebaseRest {
    private FirebaseRest() {}

    /** The signed-in account's uid and its current ID token. */
    public static final class Auth {
        public final String uid;
        public final String token;

        public Auth(String uid, String token) {
            this.uid = uid;
            this.token = token;
        }
    }

    /**
     * May refresh the token, so it is called off the UI thread. Null when no session is saved or
     * it cannot be renewed.
     */
    public static Auth auth(Context context) {
        try {
            return SessionFix.auth(context);
        } catch (Exception error) {
            return null;
        }
    }

    /** Read with the per-path pause of MerchantSync. */
    public static JSONObject get(String path, String token) throws Exception {
        return MerchantSync.read(path, token);
    }

    public static JSONObject getRaw(String path, String token) throws Exception {
        return SessionFix.getRaw(path, token);
    }

    public static void patch(String path, String token, JSONObject body) throws Exception {
        SessionFix.patch(path, token, body);
    }
}
