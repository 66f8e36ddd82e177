/*
 * Wraps a labelled text field for opening hours so it starts and ends with normalized clock text,
 * using Hours130.normalize. field shows the normalized value, or the raw one when normalize
 * returns null. read marks the field and throws IllegalArgumentException when the text cannot be
 * normalized.
 */
package id.biz.satset.merchant;

import android.app.Activity;
import android.text.Editable;
import android.widget.EditText;
import android.widget.LinearLayout;

/** Operating-hour fields that keep normalized clock values. */
public final class TimeField130 {

    public static EditText field(Activity activity, LinearLayout parent, String label,
                                 String value, int inputTypes, int maxLength) {
        String normalized = Hours130.normalize(value);
        return Correction123.field(activity, parent, label,
                normalized == null ? value : normalized, inputTypes, maxLength);
    }

    public static Editable read(EditText input) {
        String value = input.getText().toString();
        String normalized = Hours130.normalize(value);
        if (normalized == null) {
            input.setError("Gunakan jam 00:00 sampai 23:59");
            throw new IllegalArgumentException("Jam tidak valid. Pilih jam buka dan jam tutup kembali.");
        }
        // Writes back only when the normalized text differs, then returns the field's Editable so
        // the caller reads the corrected value.
        if (!normalized.equals(value)) input.setText(normalized);
        input.setError(null);
        return input.getText();
    }
}
