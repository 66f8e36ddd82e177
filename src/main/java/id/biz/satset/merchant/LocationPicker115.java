/*
 * Shows a full-screen dialog holding a web view that loads a bundled map page and exposes this
 * object to the page script as MerchantLocation. The page reads the starting point, asks for
 * reverse geocoding and device location, and finally reports a chosen address, which goes to the
 * Selection callback once before the dialog closes. When location permission is missing, the
 * picker is parked in a weak map keyed by activity, and the host activity must forward its
 * permission result to permissionResult to resume locating. Answers reach the page through
 * evaluateJavascript calls to window functions, and dismissal tears everything down.
 */
package id.biz.satset.merchant;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.lang.ref.WeakReference;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import org.json.JSONObject;

/** Full-screen web map dialog that lets the merchant pick a store address and location. */
public final class LocationPicker115 implements LocationListener {
    /**
     * Passed to requestPermissions and matched in permissionResult, so the host must forward the
     * request code it receives.
     */
    static final int REQUEST = 11562;
    /**
     * Keys and values are both weak, so neither an activity nor a dismissed picker is kept alive
     * by this map; each activity holds at most one entry, the last picker that asked.
     */
    static final WeakHashMap<Activity, WeakReference<LocationPicker115>> pending = new WeakHashMap<>();

    /**
     * Called on the UI thread with the trimmed address, at most once per picker.
     */
    public interface Selection {
        void select(String address, double lat, double lng);
    }

    final Activity activity;
    final Dialog dialog;
    final WebView web;
    final Selection selection;
    final String initial;
    final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A single thread runs lookups one at a time in submission order; after dismissal shutdownNow
     * makes execute throw RejectedExecutionException, which reverseGeocode swallows.
     */
    final ExecutorService addressWorker = Executors.newSingleThreadExecutor();
    /**
     * Posted by locate only when no fresh cached fix exists, and removed by stop.
     */
    final Runnable timeout = () -> fail("Lokasi belum ditemukan. Coba di area terbuka, lalu ketuk Lokasi saya lagi.");
    volatile boolean closed;
    /**
     * Generation counter: each reverseGeocode call and the dismissal increment it, so any task
     * holding an older number discards its result.
     */
    volatile long addressRequest;
    LocationManager manager;
    /**
     * Read and written only on the main thread; it blocks a second requestLocation while listeners
     * are registered.
     */
    boolean locating;

    private LocationPicker115(Activity activity, double lat, double lng, String address, Selection selection) {
        this.activity = activity;
        this.selection = selection;
        JSONObject json = new JSONObject();
        try {
            // If either coordinate is NaN, both are omitted, e.g. (NaN, 106.8, "Jl. X") yields
            // only {"address":"Jl. X"}; a null address leaves the key out, since put with null
            // removes it.
            if (!Double.isNaN(lat) && !Double.isNaN(lng)) {
                json.put("lat", lat);
                json.put("lng", lng);
            }
            json.put("address", address);
        } catch (Exception ignored) {}
        initial = json.toString();

        dialog = new Dialog(activity, android.R.style.Theme_Material_Light_NoActionBar);
        web = new WebView(activity);
        web.getSettings().setJavaScriptEnabled(true);
        web.getSettings().setDomStorageEnabled(true);
        // Every public method marked @JavascriptInterface becomes callable from the page, on a
        // thread other than the main one, which is why UI work is posted with runOnUiThread.
        web.addJavascriptInterface(this, "MerchantLocation");
        dialog.setContentView(web);
        // closed is set first so in-flight callbacks bail out, then pending geocodes are
        // invalidated and updates stopped; the map entry is removed only if it still points to
        // this picker, so a newer picker on the same activity is not unregistered.
        dialog.setOnDismissListener(view -> {
            closed = true;
            addressRequest++;
            addressWorker.shutdownNow();
            stop();
            WeakReference<LocationPicker115> registered = pending.get(activity);
            if (registered != null && registered.get() == this) pending.remove(activity);
            handler.removeCallbacksAndMessages(null);
            web.removeJavascriptInterface("MerchantLocation");
            web.destroy();
        });
        dialog.show();
        web.loadUrl("file:///android_asset/maps/merchant-location114.html");
    }

    /**
     * The instance is not returned; it stays reachable through the dialog's listener and the web
     * view's script interface.
     */
    public static void open(Activity activity, double lat, double lng, String address, Selection selection) {
        new LocationPicker115(activity, lat, lng, address, selection);
    }

    @JavascriptInterface
    public String getInitial() { return initial; }

    @JavascriptInterface
    public void select(String address, double lat, double lng) {
        // Calls with fewer than 10 characters after trimming, or non-finite or out-of-range
        // coordinates, are ignored without any reply to the page.
        if (address.trim().length() < 10 || !Double.isFinite(lat) || !Double.isFinite(lng)
                || Math.abs(lat) > 90 || Math.abs(lng) > 180) return;
        activity.runOnUiThread(() -> {
            // Stops a second select from reaching the callback: closed is set here, as the dismiss
            // listener runs only later.
            if (closed) return;
            closed = true;
            selection.select(address.trim(), lat, lng);
            dialog.dismiss();
        });
    }

    @JavascriptInterface
    public void reverseGeocode(double lat, double lng, String requestId) {
        // requestId must be 1 to 12 digits; it is echoed back so the page can match the answer to
        // its request, and invalid calls get no answer.
        if (closed || !Double.isFinite(lat) || !Double.isFinite(lng) || Math.abs(lat) > 90 || Math.abs(lng) > 180 || !requestId.matches("[0-9]{1,12}")) return;
        // Example: calls numbered 1 and 2 arrive quickly; when task 1 starts, 1 no longer equals
        // 2, so it returns and only request 2 is answered.
        final long request = ++addressRequest;
        try {
            addressWorker.execute(() -> {
                // Checked before the slow lookup so superseded requests waste no geocoder call.
                if (closed || request != addressRequest) return;
                String address = "";
                try {
                    if (Geocoder.isPresent()) {
                        Geocoder geocoder = new Geocoder(activity.getApplicationContext(), new Locale("id", "ID"));
                        List<Address> results = geocoder.getFromLocation(lat, lng, 1);
                        if (results != null && !results.isEmpty()) {
                            Address value = results.get(0);
                            // Keeps lines in first-seen order and drops exact duplicates.
                            java.util.LinkedHashSet<String> parts = new java.util.LinkedHashSet<>();
                            for (int i = 0; i <= value.getMaxAddressLineIndex(); i++) {
                                String line = value.getAddressLine(i);
                                if (line != null && !line.trim().isEmpty()) parts.add(line.trim());
                            }
                            // Fallback to single fields only when no address line had text.
                            if (parts.isEmpty()) {
                                for (String part : new String[] { value.getFeatureName(), value.getThoroughfare(), value.getSubLocality(), value.getLocality(), value.getSubAdminArea(), value.getAdminArea(), value.getPostalCode(), value.getCountryName() }) {
                                    if (part != null && !part.trim().isEmpty()) parts.add(part.trim());
                                }
                            }
                            // Parts {"Jl. A", "Bandung"} become "Jl. A, Bandung".
                            StringBuilder builder = new StringBuilder();
                            for (String part : parts) {
                                if (builder.length() > 0) builder.append(", ");
                                builder.append(part);
                            }
                            address = builder.toString();
                        }
                    }
                } catch (Exception ignored) {}
                final String resolved = address;
                activity.runOnUiThread(() -> {
                    // Checked again on the UI thread because a newer request or a dismissal may
                    // have happened during the lookup.
                    if (closed || request != addressRequest) return;
                    try {
                        JSONObject json = new JSONObject();
                        json.put("id", requestId);
                        json.put("address", resolved);
                        callJs("receiveAddress", json.toString());
                    } catch (Exception ignored) {}
                });
            });
        } catch (RejectedExecutionException ignored) {}
    }

    @JavascriptInterface
    public void requestLocation() {
        activity.runOnUiThread(() -> {
            if (closed || locating) return;
            if (!permission()) {
                // Registered before asking, so permissionResult can find this picker when the
                // answer arrives.
                pending.put(activity, new WeakReference<>(this));
                activity.requestPermissions(new String[]{
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION
                }, REQUEST);
            } else locate();
        });
    }

    @JavascriptInterface
    public void cancelLocation() {
        activity.runOnUiThread(() -> {
            // Also removes the activity's pending entry, so a later permission answer does not
            // start locating.
            stop();
            pending.remove(activity);
        });
    }

    @JavascriptInterface
    public void openLocationSettings() {
        activity.runOnUiThread(() -> {
            if (!closed) activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
        });
    }

    /**
     * Either fine or coarse permission is enough to start locating.
     */
    boolean permission() {
        return activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || activity.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Returns true whenever the code matches, even when no live picker is found, so the caller
     * treats the result as consumed; the entry is removed so each answer is handled once.
     */
    public static boolean permissionResult(Activity activity, int requestCode) {
        if (requestCode != REQUEST) return false;
        WeakReference<LocationPicker115> reference = pending.remove(activity);
        LocationPicker115 picker = reference == null ? null : reference.get();
        if (picker != null && !picker.closed) {
            if (picker.permission()) picker.locate();
            else picker.fail("Izin lokasi ditolak. Izinkan lokasi pada Setelan aplikasi, atau geser peta secara manual.");
        }
        return true;
    }

    void callJs(String function, String argument) {
        // The guard skips calls to functions the page has not defined; argument must already be
        // JavaScript literal text, such as JSON or a quoted string.
        if (!closed) web.evaluateJavascript("window." + function + "&&window." + function + "(" + argument + ")", null);
    }

    void fail(String message) {
        stop();
        callJs("locationFailure", JSONObject.quote(message));
    }

    /**
     * Safe to call repeatedly and before manager is set; it also cancels the pending timeout.
     */
    void stop() {
        locating = false;
        handler.removeCallbacks(timeout);
        if (manager != null) {
            try { manager.removeUpdates(this); } catch (Exception ignored) {}
        }
    }

    void locate() {
        if (closed) return;
        // Clears any earlier listener and timeout before registering anew.
        stop();
        locating = true;
        manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        try {
            boolean gps = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            boolean network = manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            if (!gps && !network) {
                fail("Lokasi perangkat mati. Aktifkan lokasi lewat tombol Pengaturan lokasi.");
                return;
            }
            Location best = null;
            String[] providers = { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER };
            for (String provider : providers) {
                if (!manager.isProviderEnabled(provider)) continue;
                try {
                    Location last = manager.getLastKnownLocation(provider);
                    // Smaller getAccuracy means a tighter radius, so a 15 m GPS fix beats a 40 m
                    // network fix.
                    if (last != null && fresh(last) && (best == null || last.getAccuracy() < best.getAccuracy())) best = last;
                    // Updates are requested every 1000 ms with no minimum distance and delivered
                    // on the main looper, keeping all state changes on one thread.
                    manager.requestLocationUpdates(provider, 1000, 0, this, Looper.getMainLooper());
                } catch (SecurityException ignored) {}
            }
            // A cached fix is reported at once, and its stop call removes the updates just
            // registered.
            if (best != null) onLocationChanged(best);
            else handler.postDelayed(timeout, 25000);
        } catch (Exception e) {
            fail("Lokasi belum tersedia. Periksa izin dan pengaturan lokasi perangkat.");
        }
    }

    boolean fresh(Location location) {
        // Age on the elapsed-time clock; 120000000000 ns is 120 seconds, and a negative age from a
        // fix stamped after now is rejected.
        long age = SystemClock.elapsedRealtimeNanos() - location.getElapsedRealtimeNanos();
        return age >= 0 && age <= 120000000000L;
    }

    @Override
    public void onLocationChanged(Location location) {
        // Stale fixes are ignored while listening continues, leaving the 25 second timeout to end
        // the attempt.
        if (closed || !locating || !fresh(location)) return;
        double lat = location.getLatitude();
        double lng = location.getLongitude();
        if (!Double.isFinite(lat) || !Double.isFinite(lng) || Math.abs(lat) > 90 || Math.abs(lng) > 180) return;
        // The first accepted fix ends locating; another requires a new requestLocation call.
        stop();
        try {
            JSONObject json = new JSONObject();
            json.put("lat", lat);
            json.put("lng", lng);
            // Negative accuracy is sent as 0.
            json.put("accuracy", Math.max(0, location.getAccuracy()));
            callJs("receiveLocation", json.toString());
        } catch (Exception e) {
            fail("Koordinat lokasi tidak valid. Silakan coba lagi.");
        }
    }

    /**
     * Provider changes are not tracked; if no fix arrives, the timeout reports failure.
     */
    @Override public void onProviderDisabled(String provider) {}
    @Override public void onProviderEnabled(String provider) {}
    @Override public void onStatusChanged(String provider, int status, Bundle extras) {}
}
