/*
 * Opens a 24-hour time picker for a text field and writes the chosen time back as text. At most
 * one dialog per field is tracked in a weak map, and a second open while one shows is ignored. The
 * dialog closes when the field leaves the window, and its dismiss listener clears both the map
 * entry and the attach listener. If building or showing it fails, the tracked dialog is dismissed
 * and a toast appears while the screen is still usable.
 */
package id.biz.satset.merchant;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.TimePicker;
import android.widget.Toast;

import java.util.Map;
import java.util.WeakHashMap;

/** Native clock picker that keeps one dialog per field. */
public final class TimePicker129 {
    /**
     * Weak keys let an entry go once its field is no longer referenced elsewhere.
     */
    private static final Map<EditText, TimePickerDialog> ACTIVE = new WeakHashMap<>();

    private static boolean usable(Activity activity, EditText input) {
        return activity != null && input != null && !activity.isFinishing()
                && !activity.isDestroyed() && input.isAttachedToWindow();
    }

    public static void open(Activity activity, EditText input) {
        if (!usable(activity, input)) return;
        TimePickerDialog current = ACTIVE.get(input);
        if (current != null && current.isShowing()) return;
        // value[0] and value[1] become the picker's starting hour and minute.
        int[] value = ClockValue129.parse(input.getText().toString());
        try {
            TimePickerDialog dialog = new TimePickerDialog(activity,
                    new TimePickerDialog.OnTimeSetListener() {
                        @Override
                        public void onTimeSet(TimePicker picker, int hour, int minute) {
                            // The screen may have closed while the dialog was open, so usability
                            // is checked again before writing; invalid times are dropped.
                            if (!usable(activity, input) || !ClockValue129.valid(hour, minute)) return;
                            input.setText(ClockValue129.format(hour, minute));
                            input.setError(null);
                        }
                    }, value[0], value[1], true);
            dialog.setTitle("Pilih jam operasional");
            // The dialog itself handles the positive button so the chosen time is delivered.
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, "Simpan", dialog);
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Batal",
                    new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    // cancel also dismisses the dialog, so the dismiss cleanup below still runs.
                    dialogInterface.cancel();
                }
            });
            View.OnAttachStateChangeListener lifecycle = new View.OnAttachStateChangeListener() {
                @Override public void onViewAttachedToWindow(View view) {}
                // Dismissing when the field detaches keeps the dialog from outliving its field.
                @Override public void onViewDetachedFromWindow(View view) { dialog.dismiss(); }
            };
            input.addOnAttachStateChangeListener(lifecycle);
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dismissed) {
                    ACTIVE.remove(input);
                    input.removeOnAttachStateChangeListener(lifecycle);
                }
            });
            // Registered before show, so a failure inside show can still find and dismiss the
            // dialog in the catch block.
            ACTIVE.put(input, dialog);
            dialog.show();
            // Dialog buttons exist only after show, so the colors are set afterwards, with a null
            // check for each button.
            for (int button : new int[]{DialogInterface.BUTTON_POSITIVE,
                    DialogInterface.BUTTON_NEGATIVE}) {
                if (dialog.getButton(button) != null) {
                    dialog.getButton(button).setTextColor(0xFF142B49);
                }
            }
        } catch (RuntimeException error) {
            // Removing the entry lets a later open try again instead of finding a stale dialog.
            TimePickerDialog failed = ACTIVE.remove(input);
            if (failed != null) {
                try { failed.dismiss(); }
                catch (RuntimeException ignored) {}
            }
            if (usable(activity, input)) {
                Toast.makeText(activity,
                        "Pemilih jam belum dapat dibuka. Tutup formulir lalu coba kembali.",
                        Toast.LENGTH_SHORT).show();
            }
        }
    }
}
