/*
 * Shows a live map position inside a WebView by loading a bundled asset page under a local origin,
 * inlining the MapLibre script and stylesheet, and serving the page's other requests from app
 * assets. POSITIONS keeps the latest coordinates for each WebView. The first showUrl for a view
 * configures it and loads the page. Later calls only push the new coordinates through JavaScript.
 * onPageFinished pushes the stored position again, so coordinates set while the page was loading
 * still reach it.
 */
package id.biz.satset.maps;

import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.WeakHashMap;

public final class VectorMaps {
    /**
     * Base URL for loaded pages; asset() serves only requests under this prefix.
     */
    private static final String ORIGIN = "https://satset.local/";
    /**
     * Weak keys let a discarded WebView be collected together with its stored position.
     */
    private static final WeakHashMap<WebView, double[]> POSITIONS = new WeakHashMap<>();

    /**
     * Reads the whole asset into memory as UTF-8; try-with-resources closes both streams.
     */
    private static String read(WebView view, String path) throws IOException {
        try (InputStream input = view.getContext().getAssets().open(path);
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = input.read(buffer)) != -1) output.write(buffer, 0, count);
            return output.toString(StandardCharsets.UTF_8.name());
        }
    }

    public static String url(double lat, double lon) {
        // Doubles are printed with Double.toString, for example -6.2 gives "lat=-6.2", which
        // showUrl parses back.
        return "https://satset.maps/?lat=" + lat + "&lon=" + lon;
    }

    public static void showUrl(WebView view, String url) {
        try {
            Uri uri = Uri.parse(url);
            // A missing lat or lon gives null, so parseDouble throws; the catch below logs it and
            // nothing changes.
            double lat = Double.parseDouble(uri.getQueryParameter("lat"));
            double lon = Double.parseDouble(uri.getQueryParameter("lon"));
            // Non-finite, out-of-range or exactly (0,0) coordinates return silently, leaving the
            // view and stored position untouched.
            if (!Double.isFinite(lat) || !Double.isFinite(lon)
                    || Math.abs(lat) > 85.05112878 || Math.abs(lon) > 180 || (lat == 0 && lon == 0)) return;
            // Read before put, so only the very first call for a view configures and loads the
            // page.
            boolean firstLoad = !POSITIONS.containsKey(view);
            POSITIONS.put(view, new double[]{lat, lon});
            if (firstLoad) {
                // JavaScript must be on for the inlined MapLibre code and for evaluateJavascript
                // in emit().
                view.getSettings().setJavaScriptEnabled(true);
                view.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
                view.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                // A height of 420 dp is turned into pixels, for example density 2.0 gives 840 px.
                view.setMinimumHeight((int) (420 * view.getResources().getDisplayMetrics().density));
                view.setWebViewClient(new WebViewClient() {
                    @Override public void onPageFinished(WebView loadedView, String loadedUrl) { emit(loadedView); }
                    // Returning true cancels every navigation, so the map page stays loaded.
                    @Override public boolean shouldOverrideUrlLoading(WebView loadedView, String requestedUrl) { return true; }
                    @Override public WebResourceResponse shouldInterceptRequest(WebView loadedView, WebResourceRequest request) { return asset(loadedView, request.getUrl().toString()); }
                });
                page(view, "maps/live.html");
            } else {
                // If the page is still loading, setPosition may not exist yet; onPageFinished then
                // emits the newest stored position.
                emit(view);
            }
        } catch (Exception ex) {
            Log.w("SatSetMaps", "Peta belum dapat dimuat", ex);
        }
    }

    private static void emit(WebView view) {
        double[] position = POSITIONS.get(view);
        // The "window.SatSetLiveMap&&" guard makes the call do nothing until the page script has
        // defined the object.
        if (position != null) view.evaluateJavascript("window.SatSetLiveMap&&SatSetLiveMap.setPosition(" + position[0] + "," + position[1] + ")", null);
    }

    // Inlines the bundled MapLibre script and stylesheet into the page before loading it.
    public static void page(WebView view, String path) {
        try {
            // The tags must match character for character. An unmatched tag stays in place and
            // resolves under ORIGIN, where asset() serves it. Any missing asset throws, so nothing
            // loads and the error is logged.
            String html = read(view, path)
                    .replace("<script src=\"../maps/maplibre-gl.js\"></script>", "<script>" + read(view, "maps/maplibre-gl.js") + "</script>")
                    .replace("<script src=\"maplibre-gl.js\"></script>", "<script>" + read(view, "maps/maplibre-gl.js") + "</script>")
                    .replace("<link rel=\"stylesheet\" href=\"../maps/maplibre-gl.css\">", "<style>" + read(view, "maps/maplibre-gl.css") + "</style>")
                    .replace("<link rel=\"stylesheet\" href=\"maplibre-gl.css\">", "<style>" + read(view, "maps/maplibre-gl.css") + "</style>");
            view.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            // With ORIGIN + path as the base, relative URLs in the page resolve under ORIGIN and
            // are routed to asset().
            view.loadDataWithBaseURL(ORIGIN + path, html, "text/html", "UTF-8", null);
        } catch (Exception ex) {
            Log.e("SatSetMaps", "Aset peta tidak tersedia", ex);
        }
    }

    public static WebResourceResponse asset(WebView view, String url) {
        // Returning null lets the WebView fetch other URLs itself.
        if (!url.startsWith(ORIGIN)) return null;
        try {
            String path = Uri.parse(url).getPath();
            // Rejecting ".." keeps requests inside the assets root.
            if (path == null || path.contains("..")) return null;
            // Drops the leading slash: "/maps/live.html" becomes the asset path "maps/live.html".
            path = path.substring(1);
            // Any other extension, such as .json or .svg, is labelled text/html.
            String mime = path.endsWith(".js") ? "application/javascript" : path.endsWith(".css") ? "text/css" : path.endsWith(".png") ? "image/png" : path.endsWith(".jpg") ? "image/jpeg" : "text/html";
            return new WebResourceResponse(mime, "UTF-8", view.getContext().getAssets().open(path));
        } catch (Exception ignored) {
            // A missing asset gets an empty 404 rather than being passed on to the network.
            return new WebResourceResponse("text/plain", "UTF-8", 404, "Not Found", Collections.emptyMap(), new ByteArrayInputStream(new byte[0]));
        }
    }
}
