/*
 * Adds registration-form behaviour to an existing form layout and keeps the chosen payout details
 * and map point for later steps. enhance walks the layout's children and pairs each EditText with
 * the nearest TextView before it, treating that TextView's text as the field's label. It restyles
 * fields by their label, appends the payout inputs, and records the widgets in a State kept per
 * Activity in a weak map. validate and augment read that State later, so enhance must run first;
 * without it, validate passes and augment adds nothing. validate stores the payout under the
 * canonical phone, and attachPayout returns it to page scripts in a WebView.
 */
package id.biz.satset.merchant;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Locale;
import java.util.WeakHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public final class RegistrationForm114 {
    /**
     * Keys are weak and values are weak references, so an entry can vanish; every reader must
     * handle a missing State.
     */
    static final WeakHashMap<Activity, WeakReference<State>> states = new WeakHashMap<>();

    /**
     * Widgets found or created by enhance, plus the map point. NaN in lat means no point has been
     * picked yet.
     */
    static class State {
        EditText phone;
        EditText address;
        Spinner bank;
        EditText holder;
        EditText account;
        TextView accountLabel;
        double lat = Double.NaN;
        double lng = Double.NaN;
    }

    /**
     * Converts dp to pixels with rounding, e.g. 56 dp at density 2.75 gives 154 + 0.5, which
     * truncates to 154 px.
     */
    static int dp(Activity a, int v) {
        return (int) (v * a.getResources().getDisplayMetrics().density + 0.5f);
    }

    static EditText field(Activity a, LinearLayout root,
                                  String label, String hint, int type) {
        TextView tv = new TextView(a);
        tv.setText(label);
        tv.setTextColor(Color.rgb(5, 25, 52));
        root.addView(tv);
        EditText e = new EditText(a);
        e.setHint(hint);
        e.setInputType(type);
        root.addView(e, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(a, 56)));
        return e;
    }

    public static void enhance(Activity a, LinearLayout root) {
        State s = new State();
        states.put(a, new WeakReference<>(s));
        // Snapshots the children first, because the loop below removes, wraps and inserts views in
        // root, which would shift live indices.
        ArrayList<View> children = new ArrayList<>();
        for (int i = 0; i < root.getChildCount(); i++) children.add(root.getChildAt(i));

        View previous = null;
        // EditText is itself a TextView, so the EditText branch is tested first; otherwise an
        // input would become the "previous" label.
        for (View child : children) {
            if (child instanceof EditText) {
                EditText e = (EditText) child;
                // A field with no TextView before it gets an empty label and matches no rule
                // below.
                String label = previous == null ? "" : ((TextView) previous).getText().toString();
                if (label.contains("Nama resto")) e.setHint("Warung Sederhana");
                if (label.contains("Nomor HP")) {
                    s.phone = e;
                    e.setHint("85212345678");
                    e.setInputType(InputType.TYPE_CLASS_NUMBER);
                    // Each edit goes through insert, which keeps only digits and caps the number
                    // at 11 digits after the fixed prefix.
                    e.setFilters(new InputFilter[] {
                            (src, ss, end, d, ds, de) ->
                                    RegistrationOptions119.insert(src.subSequence(ss, end).toString(), d.toString(), ds, de)
                    });
                    // Swaps the field out of root for a horizontal row holding a fixed "+62"
                    // prefix and the field, placed at the field's old index so the form order is
                    // unchanged.
                    int position = root.indexOfChild(e);
                    root.removeView(e);
                    LinearLayout phone = new LinearLayout(a);
                    phone.setGravity(Gravity.CENTER_VERTICAL);
                    TextView tag = new TextView(a);
                    tag.setText("+62  ");
                    tag.setTextSize(18);
                    tag.setTextColor(Color.rgb(5, 25, 52));
                    phone.addView(tag);
                    phone.addView(e, new LinearLayout.LayoutParams(0, dp(a, 56), 1));
                    root.addView(phone, position);
                }
                if (label.contains("Alamat lengkap")) {
                    s.address = e;
                    e.setHint("Alamat lengkap usaha, bisa diedit");
                    e.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                    e.setSingleLine(false);
                    Button location = new Button(a);
                    location.setText("Pilih titik usaha di peta");
                    // The map picker fills State.lat and State.lng; validate rejects the form
                    // until this button has been used.
                    location.setOnClickListener(v -> map(a, s));
                    // Inserts the button directly below the address field rather than at the end
                    // of the form.
                    root.addView(location, root.indexOfChild(e) + 1,
                            new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(a, 52)));
                }
                if (label.contains("Jam buka") || label.contains("Jam tutup")) {
                    // A "Jam buka" label gets 09:00 and any other matching label gets 22:00.
                    e.setText(label.contains("buka") ? "09:00" : "22:00");
                    // Without focus the keyboard does not open, so a tap reaches the click
                    // listener and opens the time picker instead.
                    e.setFocusable(false);
                    e.setOnClickListener(v -> time(a, e));
                }
                if (label.contains("Estimasi persiapan")) {
                    // The preparation estimate is fixed at 15 and hidden, together with its label.
                    e.setText("15");
                    e.setVisibility(View.GONE);
                    if (previous != null) {
                        ((TextView) previous).setText("");
                        previous.setVisibility(View.GONE);
                    }
                }
            } else if (child instanceof TextView) previous = child;
        }
        TextView bankLabel = new TextView(a);
        bankLabel.setText("Bank / e-wallet pencairan");
        root.addView(bankLabel);
        s.bank = new Spinner(a);
        ArrayAdapter<String> bankAdapter = new ArrayAdapter<>(a,
                android.R.layout.simple_spinner_item, RegistrationOptions119.LABELS);
        bankAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        s.bank.setAdapter(bankAdapter);
        root.addView(s.bank, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(a, 56)));
        s.holder = field(a, root, "Nama pemilik rekening / e-wallet",
                "Sesuai nama pemilik akun", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        s.account = field(a, root, "Nomor rekening / akun e-wallet",
                "Nomor rekening, bukan nomor kartu", InputType.TYPE_CLASS_NUMBER);
        // Takes the child just before the account field, which field() always adds as its label.
        s.accountLabel = (TextView) root.getChildAt(root.indexOfChild(s.account) - 1);
        s.bank.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> p, View v, int i, long id) {
                // Positions 8 to 10 in LABELS are treated as e-wallets, where the account is a
                // phone number. Position 0 is the placeholder.
                boolean ewallet = i >= 8;
                s.accountLabel.setText(ewallet ? "Nomor akun e-wallet" : "Nomor rekening pencairan");
                s.account.setHint(ewallet ? "Nomor HP yang terdaftar pada e-wallet"
                        : "Nomor rekening, bukan nomor kartu");
            }
            @Override public void onNothingSelected(AdapterView<?> p) {}
        });
        TextView privacy = new TextView(a);
        privacy.setText("Rekening disimpan di perangkat ini untuk pendaftaran. Pastikan kembali data rekening saat pencairan.");
        privacy.setTextSize(12);
        root.addView(privacy);
    }

    private static String twoDigits(int value) {
        return String.format(Locale.US, "%02d", value);
    }

    private static void applyTime(NumberPicker hour, NumberPicker minute, EditText e,
                                  DialogInterface dialog, int which) {
        hour.clearFocus();
        minute.clearFocus();
        e.setText(String.format(Locale.US, "%02d:%02d", hour.getValue(), minute.getValue()));
    }

    static void time(Activity a, EditText e) {
        TimePicker129.open(a, e);
    }

    static void map(Activity a, State s) {
        // Opens the picker at the last chosen point, NaN when none, with the current address text.
        // The callback overwrites both the coordinates and the address.
        LocationPicker115.open(a, s.lat, s.lng, s.address.getText().toString(), (address, lat, lng) -> {
            s.lat = lat;
            s.lng = lng;
            s.address.setText(address);
        });
    }

    /**
     * Checks in order the map point, the bank, the holder name, the account number and the phone,
     * and stops at the first failure. The payout is saved only when every check passes.
     */
    public static boolean validate(Activity a) {
        WeakReference<State> reference = states.get(a);
        State s = reference == null ? null : reference.get();
        // No recorded State means enhance was not applied to this Activity, so the check is
        // skipped and passes.
        if (s == null) return true;
        if (Double.isNaN(s.lat)) {
            Toast.makeText(a, "Pilih titik alamat usaha pada peta.", Toast.LENGTH_LONG).show();
            return false;
        }
        // Position 0 is the placeholder, whose CODES entry is empty. Opening the dropdown prompts
        // the user to choose.
        if (s.bank.getSelectedItemPosition() <= 0) {
            Toast.makeText(a, "Pilih bank atau e-wallet pencairan.", Toast.LENGTH_LONG).show();
            s.bank.performClick();
            return false;
        }
        // The trimmed name needs at least 2 characters, so "  A " is rejected.
        if (s.holder.getText().toString().trim().length() < 2) {
            s.holder.setError("Isi nama pemilik rekening");
            return false;
        }
        String number = s.account.getText().toString();
        // matches needs the whole string to be digits, 6 to 30 of them, so "12-3456" fails.
        if (!number.matches("[0-9]{6,30}")) {
            s.account.setError("Nomor rekening 6–30 angka");
            return false;
        }
        final String phone;
        try {
            // canonical throws for a malformed number; its message becomes the phone field's
            // error.
            phone = RegistrationOptions119.canonical(s.phone.getText().toString());
        } catch (IllegalArgumentException error) {
            s.phone.setError(error.getMessage());
            return false;
        }
        // Keys are prefixed with the canonical phone, e.g. "6285212345678.bank", so several
        // merchants on one device stay apart. apply writes in the background.
        a.getSharedPreferences("merchantPayout114", Context.MODE_PRIVATE).edit()
                .putString(phone + ".bank", RegistrationOptions119.CODES[s.bank.getSelectedItemPosition()])
                .putString(phone + ".accountName", s.holder.getText().toString().trim())
                .putString(phone + ".accountNumber", number)
                .apply();
        return true;
    }

    /**
     * Adds coordinates only when a map point was picked; otherwise the profile is left untouched.
     */
    public static void augment(Activity a, JSONObject profile) throws JSONException {
        WeakReference<State> reference = states.get(a);
        State s = reference == null ? null : reference.get();
        if (s == null || Double.isNaN(s.lat)) return;
        profile.put("latitude", s.lat);
        profile.put("longitude", s.lng);
    }

    public static void attachPayout(Activity a, WebView w) {
        // Exposes saved() to the WebView's JavaScript under the name Payout114.
        w.addJavascriptInterface(new Object() {
            @JavascriptInterface public String saved() {
                try {
                    // Rebuilds the key prefix from the stored account phone: non-digits are
                    // stripped and a leading 0 becomes 62, so "0852-1234-5678" maps to
                    // "6285212345678", the form validate saves under.
                    String phone = a.getSharedPreferences("merchantAccount", Context.MODE_PRIVATE)
                            .getString("phone", "").replaceAll("[^0-9]", "");
                    if (phone.startsWith("0")) phone = "62" + phone.substring(1);
                    SharedPreferences p = a.getSharedPreferences("merchantPayout114", Context.MODE_PRIVATE);
                    JSONObject out = new JSONObject();
                    // Missing keys come back as empty strings, not nulls.
                    out.put("bank", p.getString(phone + ".bank", ""));
                    out.put("name", p.getString(phone + ".accountName", ""));
                    out.put("number", p.getString(phone + ".accountNumber", ""));
                    return out.toString();
                } catch (Exception ignored) {
                    return "{}";
                }
            }
        }, "Payout114");
    }
}
