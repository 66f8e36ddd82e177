/*
 * Signs a merchant in with a Google account on the device and takes them to their store. onCreate
 * picks the account, signIn fetches its token for AUDIENCE, and exchange posts that token to
 * SIGN_IN on a worker thread. It then builds session from the reply and passes it to
 * GoogleRouting120.route. Routing answers through onStoreReady120, which saves the account and
 * restarts MainActivity in a new task, or through onRouteError120, which shows the error. The form
 * callbacks drive the registration form and hand a submitted form to RegistrationEngine121.
 */
package id.biz.satset.merchant;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import id.biz.satset.growth.Hub;

import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * Google sign-in of the merchant. The Google account comes from the device's AccountManager (a
 * "com.google" account and its ID token), exchanged for the app's session at the sign-in server;
 * then the account is routed to its store or to the registration form.
 */
public class MerchantGoogleActivity extends Activity implements GoogleRouting120.Host {
    /**
     * The authTokenType asked of AccountManager in signIn; the token it returns is sent to SIGN_IN
     * as id_token.
     */
    static final String AUDIENCE = "audience:server:client_id:satset-merchant";
    /**
     * The endpoint exchange posts to; its reply must carry localId, idToken and refreshToken.
     */
    static final String SIGN_IN = "https://identitytoolkit.googleapis.com/v1/accounts:signInWithIdp?key=YOUR_FIREBASE_API_KEY";
    /**
     * Null until exchange succeeds; onRouteError120 and the form callbacks read it.
     */
    JSONObject session;
    TextView status;
    TextView state;
    LinearLayout body;
    /**
     * Keeps the staff button to one per activity.
     */
    boolean staffOffered;

    public static void launch(Activity activity) {
        activity.startActivity(new Intent(activity, MerchantGoogleActivity.class));
    }

    /** Forgets the account on this device and starts over on the welcome page. */
    public static void logout(Activity activity) {
        // commit writes synchronously, so the MainActivity started below already finds no uid and
        // shows the welcome page.
        for (String name : new String[]{"merchantAccount", "merchant", "merchantTools275"}) {
            activity.getSharedPreferences(name, MODE_PRIVATE).edit().clear().commit();
        }
        // The order service is stopped, so it no longer runs for the forgotten account.
        activity.stopService(new Intent(activity, MerchantOrderService.class));
        // Clearing the task removes every screen of the old account from the back stack.
        activity.startActivity(new Intent(activity, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
    }

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        Registration235.startup(this);
        status = new TextView(this);
        status.setGravity(Gravity.CENTER);
        status.setPadding(32, 48, 32, 16);
        status.setText("Menghubungkan akun Google…");
        body.addView(status, 0);
        Account[] accounts = AccountManager.get(this).getAccountsByType("com.google");
        // With no account only a hint is shown and the screen stays open. One account signs in
        // directly; several get a picker, and cancelling the picker closes this screen.
        if (accounts.length == 0) {
            status.setText("Tambahkan akun Google di perangkat ini, lalu coba lagi.");
        } else if (accounts.length == 1) {
            signIn(accounts[0]);
        } else {
            String[] names = new String[accounts.length];
            for (int i = 0; i < accounts.length; i++) names[i] = accounts[i].name;
            new AlertDialog.Builder(this).setTitle("Pilih akun Google")
                    .setItems(names, (dialog, which) -> signIn(accounts[which]))
                    .setOnCancelListener(dialog -> finish()).show();
        }
    }

    void signIn(Account account) {
        // With a null handler the callback runs on the main thread, so the network exchange moves
        // to its own thread. A failed token lookup goes straight to onRouteError120.
        AccountManager.get(this).getAuthToken(account, AUDIENCE, null, this, future -> {
            try {
                String idToken = future.getResult().getString(AccountManager.KEY_AUTHTOKEN);
                new Thread(() -> exchange(idToken), "merchant-google").start();
            } catch (Exception error) {
                onRouteError120(error);
            }
        }, null);
    }

    /** Exchanges the Google ID token for the app's session, then routes it. */
    void exchange(String idToken) {
        try {
            // The Google token goes form-encoded inside postBody, and URLEncoder keeps characters
            // such as + and = intact. returnSecureToken asks for idToken and refreshToken in the
            // reply.
            JSONObject reply = RegistrationNetwork118.request("POST", SIGN_IN, new JSONObject()
                    .put("postBody", "id_token=" + URLEncoder.encode(idToken, "UTF-8") + "&providerId=google.com")
                    .put("requestUri", "http://localhost").put("returnSecureToken", true), null);
            // getString throws when localId, idToken or refreshToken is missing, so an incomplete
            // reply takes the error path with session still null. email and emailVerified default
            // to empty and false.
            session = new JSONObject().put("email", reply.optString("email"))
                    .put("emailVerified", reply.optBoolean("emailVerified"))
                    .put("providerId", reply.optString("providerId", "google.com"))
                    .put("localId", reply.getString("localId")).put("idToken", reply.getString("idToken"))
                    .put("refreshToken", reply.getString("refreshToken"));
            runOnUiThread(() -> status.setText("Memeriksa toko " + session.optString("email") + "…"));
            // route does its network work on this worker thread and reports back on the UI thread.
            GoogleRouting120.route(this, session);
        } catch (Exception error) {
            // Here session is still null unless only a later step failed, so in most cases no
            // staff button follows.
            runOnUiThread(() -> onRouteError120(error));
        }
    }

    /** Saves the session for the store and opens the merchant home in a fresh task. */
    @Override public void onStoreReady120(JSONObject session, JSONObject profile, String id) {
        // A null profile gives an empty phone.
        String phone = profile == null ? "" : profile.optString("phone");
        // Clearing first drops every value of a previous account, and commit writes before
        // MainActivity reads them. The expiry is 3,540,000 ms, 59 minutes from now.
        getSharedPreferences("merchantAccount", MODE_PRIVATE).edit().clear()
                .putString("uid", session.optString("localId"))
                .putString("idToken", session.optString("idToken"))
                .putString("refreshToken", session.optString("refreshToken"))
                .putLong("expiry", System.currentTimeMillis() + 3_540_000L)
                .putString("provider", session.optString("providerId"))
                .putString("email", session.optString("email"))
                .putString("phone", phone)
                .putString("resolvedMerchantId113", id).commit();
        // The phone is also copied to the "merchant" preferences.
        getSharedPreferences("merchant", MODE_PRIVATE).edit().putString("phone", phone).commit();
        startActivity(new Intent(this, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        finish();
    }

    /** The registration map's location prompt answers here. */
    @Override public void onRequestPermissionsResult(int request, String[] permissions, int[] results) {
        LocationPicker115.permissionResult(this, request);
    }

    /** Shows why, and offers the staff sign-in for an account that was invited to a store. */
    @Override public void onRouteError120(Exception error) {
        status.setText(RegistrationNetwork118.safeError(error));
        // The staff button appears only once a session exists, and at most once.
        if (session != null && !staffOffered) {
            staffOffered = true;
            Hub.staffButton(this, body);
        }
    }

    /**
     * Cancelling the registration form closes the sign-in screen.
     */
    void formCancel(DialogInterface dialog) {
        finish();
    }

    void formShown(AlertDialog dialog, EditText name, EditText phone, Spinner type, DialogInterface shown) {
        // Names the account the registration is for.
        status.setText("Lengkapi pendaftaran untuk " + session.optString("email") + ".");
    }

    /** The form passed its checks: registers on a worker thread with the phone and the type. */
    void formSubmit(EditText name, EditText phone, Spinner type, AlertDialog dialog, View button) {
        // Locking cancel and both buttons keeps the form from being sent twice or closed
        // mid-request.
        dialog.setCancelable(false);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(false);
        status.setText("Mendaftarkan usaha…");
        // Values are read on the UI thread before the worker starts; the name is trimmed, the
        // phone is passed as typed.
        String storeName = name.getText().toString().trim(), number = phone.getText().toString();
        String kind = String.valueOf(type.getSelectedItem());
        // Copied to a local so the worker uses this session even if the field changes.
        JSONObject account = session;
        new Thread(() -> RegistrationEngine121.run(this, number, account, storeName, kind, dialog),
                "merchant-register").start();
    }
}
