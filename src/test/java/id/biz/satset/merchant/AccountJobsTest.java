/*
 * Drives whole account flows through the real activities under Robolectric. Each test seeds
 * accounts and store records with Device.signIn, Device.session or Device.database, then starts
 * MainActivity or MerchantGoogleActivity. It waits with Device.until for background work to land,
 * then checks the account preferences, the records read back with Device.read, and the page each
 * screen loads. Device.backend runs before every test and Device.settle after it.
 * signInFromWelcome and home assert each started intent's target class before building that
 * activity from the same intent, so a wrong navigation fails at that hop rather than at a later
 * assertion.
 */
package id.biz.satset.merchant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** Google sign-in and logout, store registration, registration status and correction, staff. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Device.RecordingWebView.class)
public class AccountJobsTest {
    /**
     * Runs after every test, including one that failed midway, so the shared Device helpers are
     * settled in one place rather than at the end of each test body.
     */
    @After public void settle() throws Exception {
        Device.settle();
    }

    /**
     * Runs before every test, so it comes ahead of any Device.signIn, Device.session or
     * Device.database call a test makes.
     */
    @Before public void backend() throws Exception {
        Device.backend();
    }

    /**
     * The account the app keeps lives in this preferences file. Tests read uid,
     * resolvedMerchantId113, provider, phone, expiry and refreshToken from it to check what
     * sign-in stored and what logout cleared.
     */
    static SharedPreferences account() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("merchantAccount", Context.MODE_PRIVATE);
    }

    /** From the welcome page's Google button to the sign-in screen, which works on its own. */
    static MerchantGoogleActivity signInFromWelcome(String sub, String email) throws Exception {
        // The Google account is registered before the welcome activity is built, so it is already
        // on the device when the sign-in screen starts.
        Device.googleAccount(sub, email);
        MainActivity welcome = Robolectric.buildActivity(MainActivity.class).setup().get();
        Device.open(welcome, "google");
        // Tapping the google action only records a start request. The intent is taken from the
        // welcome activity's shadow and must target MerchantGoogleActivity.
        Intent google = shadowOf(welcome).getNextStartedActivity();
        assertEquals(MerchantGoogleActivity.class.getName(), google.getComponent().getClassName());
        // The sign-in screen is built from the captured intent, so whatever the welcome screen put
        // on it reaches that screen.
        return Robolectric.buildActivity(MerchantGoogleActivity.class, google).setup().get();
    }

    static MainActivity home(Intent intent) {
        // Fails fast if navigation did not end on MainActivity. Otherwise it starts MainActivity
        // with that exact intent, so the caller's flags and extras apply.
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    @Test public void ownerSignsInToTheirStoreAndLogsOut() throws Exception {
        // The uid comes from the localId of the sign-in reply and becomes the store's ownerUid.
        // The Google sign-in below uses the same sub and email, which lets it find this store.
        String uid = Device.signIn("owner-1", "ani@example.com").getString("localId");
        // ProfileRest122.state gives READY for this profile: none of status, approvalStatus or
        // registrationStatus holds DISABLED, SUSPENDED, REJECTED or a pending value, and approved
        // is true.
        Device.database("PUT", "merchants/S1", new JSONObject().put("ownerUid", uid).put("name", "Warung Ani")
                .put("approved", true).put("status", "APPROVED").put("phone", "6281234567890"));
        MerchantGoogleActivity google = signInFromWelcome("owner-1", "ani@example.com");
        // The preference checks below depend on sign-in having completed, so the test waits until
        // the sign-in screen is finishing.
        Device.until(google::isFinishing);
        assertEquals(uid, account().getString("uid", ""));
        assertEquals("S1", account().getString("resolvedMerchantId113", ""));
        assertEquals("google.com", account().getString("provider", ""));
        assertEquals("6281234567890", account().getString("phone", ""));
        // Expiry is an absolute time in milliseconds. Requiring more than 3,000,000 ms beyond now
        // checks that it lies at least 50 minutes ahead of the clock at the moment of the
        // assertion.
        assertTrue(account().getLong("expiry", 0) > System.currentTimeMillis() + 3_000_000L);
        assertTrue(account().getString("refreshToken", "").length() > 10);

        // The home is started from the intent the finished sign-in screen issued. Its content only
        // becomes a WebView after the account is checked, hence the wait.
        MainActivity main = home(shadowOf(google).getNextStartedActivity());
        Device.until(() -> Device.content(main) instanceof WebView);
        assertEquals("file:///android_asset/storyboard.html", shadowOf((WebView) Device.content(main)).getLastLoadedUrl());
        // Logout clears uid and restarts with FLAG_ACTIVITY_CLEAR_TASK, so back navigation cannot
        // return to the signed-in home.
        Device.open(main, "logout");
        assertEquals("", account().getString("uid", ""));
        Intent restart = shadowOf(main).getNextStartedActivity();
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        MainActivity welcome = home(restart);
        // With uid now empty, the restarted home loads the welcome page instead of the storyboard.
        assertEquals("file:///android_asset/merchant-welcome.html", shadowOf((WebView) Device.content(welcome)).getLastLoadedUrl());
    }

    @Test public void newOwnerRegistersAStoreThroughTheForm() throws Exception {
        // No store record is seeded for this account, and sign-in answers with the registration
        // form as an AlertDialog. The wait covers the lookup that happens before the form is
        // shown.
        MerchantGoogleActivity google = signInFromWelcome("owner-2", "bayu@example.com");
        Device.until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog form = (AlertDialog) ShadowDialog.getLatestDialog();
        View root = form.getWindow().getDecorView();
        // Fields are located by the form's own wording passed to Device.text, so rewording a hint
        // or label in the form breaks these lookups.
        Device.text(root, EditText.class, "Warung Sederhana").setText("Warung Bayu");
        EditText phone = Device.text(root, EditText.class, "85212345678");
        // An invalid number is typed first so the first submit is refused. It is replaced before
        // the second submit.
        phone.setText("71234567");
        Device.text(root, EditText.class, "Nama lengkap pengelola").setText("Bayu");
        Device.text(root, EditText.class, "Alamat lengkap usaha, bisa diedit").setText("Jl. Kenanga 5");
        // The selection listener is invoked by hand right after setSelection, so whatever the form
        // changes on a type choice happens before the category is picked. Category index 2 later
        // reads back as Mi & bakso, and index 1 of the third spinner as bank BCA.
        Spinner type = Device.views(root, Spinner.class).get(0), category = Device.views(root, Spinner.class).get(1);
        type.setSelection(1);
        type.getOnItemSelectedListener().onItemSelected(type, null, 1, 1);
        category.setSelection(2);
        Device.views(root, Spinner.class).get(2).setSelection(1);
        Device.text(root, EditText.class, "Sesuai nama pemilik akun").setText("Bayu Putra");
        Device.text(root, EditText.class, "Nomor rekening, bukan nomor kartu").setText("1234567890");
        // The map button opens a second dialog holding the location picker, so getLatestDialog now
        // returns the picker, not the form.
        Device.text(root, Button.class, "Pilih titik usaha di peta").performClick();
        WebView map = Device.views(ShadowDialog.getLatestDialog().getWindow().getDecorView(), WebView.class).get(0);
        assertEquals("file:///android_asset/maps/merchant-location114.html", shadowOf(map).getLastLoadedUrl());
        // "My location": the permission prompt is granted, then the picker hands the page the fix.
        Device.call(map, "MerchantLocation", "requestLocation");
        ShadowActivity.PermissionsRequest asked = shadowOf(google).getLastRequestedPermission();
        shadowOf(google.getApplication()).grantPermissions(asked.requestedPermissions);
        // The permission request went to the sign-in activity. The grant is made on the shadow
        // application, then onRequestPermissionsResult is called with two results of 0
        // (PERMISSION_GRANTED), replaying the system's answer by hand.
        google.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{0, 0});
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(-6.25);
        here.setLongitude(106.8);
        here.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) google.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        // The fix reaches the page as a receiveLocation call. accuracy reads 0 because the
        // simulated Location never had an accuracy set.
        Device.until(() -> Device.scripts().contains("window.receiveLocation&&window.receiveLocation({\"lat\":-6.25,\"lng\":106.8,\"accuracy\":0})"));
        // Calls the page's select callback as the map would on a chosen point. This address and
        // these coordinates are what the saved record later holds.
        Device.call(map, "MerchantLocation", "select", "Jl. Kenanga 5, Jakarta Selatan", -6.25, 106.8);

        // The phone must be an Indonesian mobile number: the form keeps the dialog and says why.
        form.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertNotNull(phone.getError());
        // The refused submit wrote nothing: the merchants node is still empty.
        assertEquals(0, Device.read("merchants").length());

        // As the phone assertion below shows, 81234567890 is stored as 6281234567890, with 62 put
        // in front of the number as typed.
        phone.setText("81234567890");
        form.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Device.until(google::isFinishing);
        String uid = account().getString("uid", "");
        JSONObject store = Device.read("merchants/" + uid);
        assertEquals("Warung Bayu", store.getString("name"));
        assertEquals("6281234567890", store.getString("phone"));
        assertEquals(uid, store.getString("ownerUid"));
        // A new store starts with approved false. With no blocking status field,
        // ProfileRest122.state reads it as PENDING.
        assertEquals(false, store.getBoolean("approved"));
        assertEquals("Jl. Kenanga 5, Jakarta Selatan", store.getString("address"));
        assertEquals(-6.25, store.getDouble("latitude"), 0);
        // Hours were never entered, so 09:00–22:00 here is the value the form supplies itself.
        assertEquals("09:00\u201322:00", store.getString("hours"));
        assertEquals("Bayu", store.getString("ownerName"));
        assertEquals("Mi & bakso", store.getString("category"));
        // A store made by the form is keyed by the owner's uid (merchants/uid), and
        // resolvedMerchantId113 holds that same key.
        assertEquals(uid, account().getString("resolvedMerchantId113", ""));
        // The bank choice is kept on the device in merchantPayout114 under the stored phone
        // followed by .bank, not in the store record.
        assertEquals("BCA", RuntimeEnvironment.getApplication().getSharedPreferences("merchantPayout114", 0)
                .getString("6281234567890.bank", ""));
    }

    @Test public void rejectedStoreIsCorrectedResubmittedAndApproved() throws Exception {
        // The session is set up directly, without the Google flow. The store is written under the
        // uid itself, as the registration form does.
        String uid = Device.session("owner-3", "citra@example.com", null).getString("localId");
        // ProfileRest122.state gives REJECTED here: status REJECTED sets the result, and no field
        // says DISABLED or SUSPENDED.
        Device.database("PUT", "merchants/" + uid, new JSONObject().put("ownerUid", uid).put("name", "Warung Citra")
                .put("ownerName", "Citra").put("phone", "6281311112222").put("address", "Jl. Melati 7, Bandung")
                .put("category", "Lainnya").put("hours", "08:00\u201320:00").put("latitude", -6.9).put("longitude", 107.6)
                .put("approved", false).put("status", "REJECTED").put("reason", "Foto tidak jelas"));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The home shows the correction screen, together with the stored reason, instead of
        // loading the storyboard.
        Device.until(() -> Device.shows(Device.content(main), "Perbaikan Data Resto"));
        View page = Device.content(main);
        assertTrue(Device.shows(page, "Foto tidak jelas"));

        // The form keeps an unsent edit as a draft when it is closed and opened again.
        Device.text(page, Button.class, "Perbaiki Data & Ajukan Ulang").performClick();
        Device.until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog form = (AlertDialog) ShadowDialog.getLatestDialog();
        Device.views(form.getWindow().getDecorView(), EditText.class).get(0).setText("Warung Citra Rasa");
        form.dismiss();
        Device.text(page, Button.class, "Perbaiki Data & Ajukan Ulang").performClick();
        // The wait requires a dialog other than the dismissed form, because getLatestDialog keeps
        // returning the old one until a new dialog is shown.
        Device.until(() -> ShadowDialog.getLatestDialog() != form && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog again = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText name = Device.views(again.getWindow().getDecorView(), EditText.class).get(0);
        assertEquals("Warung Citra Rasa", name.getText().toString());

        again.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Submitting opens a confirmation dialog. Only its positive button sends the resubmission.
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The resubmission sets status to PENDING, which state reports as PENDING now that no
        // field holds REJECTED. revision123 is 1 after this first resubmission.
        Device.until(() -> "PENDING".equals(Device.read("merchants/" + uid).optString("status")));
        JSONObject store = Device.read("merchants/" + uid);
        assertEquals("Warung Citra Rasa", store.getString("name"));
        assertEquals(1, store.getInt("revision123"));

        // Pending review until the admin approves; then the status reload opens the home.
        MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A freshly built home shows the pending-review message while the admin has not yet
        // approved.
        Device.until(() -> Device.shows(Device.content(next), "sedang diperiksa Admin"));
        // After this patch, all three status fields hold APPROVED and approved is true, so
        // ProfileRest122.state gives READY.
        Device.database("PATCH", "merchants/" + uid, new JSONObject().put("approved", true).put("status", "APPROVED").put("registrationStatus", "APPROVED"));
        // The reload button re-reads the status in place: the same activity switches to the
        // storyboard WebView without being rebuilt.
        Device.text(Device.content(next), Button.class, "Muat Ulang Status").performClick();
        Device.until(() -> Device.content(next) instanceof WebView);
        assertEquals("file:///android_asset/storyboard.html", shadowOf((WebView) Device.content(next)).getLastLoadedUrl());
    }

    @Test public void invitedStaffSignsInToStaffModeAndLeaves() throws Exception {
        String owner = Device.signIn("owner-4", "dodi@example.com").getString("localId");
        Device.database("PUT", "merchants/S4", new JSONObject().put("ownerUid", owner).put("name", "Kopi Dodi").put("approved", true));
        // The store belongs to another uid. The staff entry lists the email of the Google account
        // that signs in next, and that account owns no store.
        Device.database("PUT", "merchantTools275/S4/staff/k1", new JSONObject().put("email", "eka@example.com").put("role", "staff"));
        MerchantGoogleActivity google = signInFromWelcome("staff-1", "eka@example.com");
        // Instead of the registration form, the sign-in screen shows a role choice here. The test
        // takes the invited-staff option.
        Device.until(() -> Device.shows(Device.content(google), "GOOGLE-ROLE"));
        Device.text(Device.content(google), Button.class, "Sudah diundang? Masuk sebagai staf").performClick();
        Device.until(google::isFinishing);
        // Staff mode is a flag in the merchantTools275 preferences, and it is already set by the
        // time the sign-in screen finishes.
        assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("merchantTools275", 0).getBoolean("staffMode", false));
        MainActivity staff = home(shadowOf(google).getNextStartedActivity());
        View screen = Device.content(staff);
        assertTrue(Device.shows(screen, "Akun Staf"));
        WebView tools = Device.views(ShadowDialog.getLatestDialog().getWindow().getDecorView(), WebView.class).get(0);
        // The staff home opens the growth tools page in a dialog over the Akun Staf screen.
        assertEquals("file:///android_asset/growth275.html", shadowOf(tools).getLastLoadedUrl());
        Device.text(screen, Button.class, "Keluar akun staf").performClick();
        // Leaving the staff account removes uid entirely (the null default comes back) and clears
        // the staff flag.
        assertNull(account().getString("uid", null));
        assertTrue(!RuntimeEnvironment.getApplication().getSharedPreferences("merchantTools275", 0).getBoolean("staffMode", false));
    }
}
