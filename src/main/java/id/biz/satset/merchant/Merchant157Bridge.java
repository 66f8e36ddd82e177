/*
 * Routes a message from the order web view by prefix: chat load and send start a Merchant157IO
 * thread, cancel checks the order state and reason before calling
 * MainActivity.onCancelReasonChosen, and print checks a base64 payload and starts a view intent
 * for one fixed package. It returns false only when no prefix matches, leaving the message for
 * other handlers; otherwise it returns true and reports failures through Merchant157Result.reply.
 */
package id.biz.satset.merchant;

import android.content.Intent;
import android.net.Uri;

import org.json.JSONObject;

/**
 * Handles chat, cancel and print actions sent from the order web view.
 * Chat requests run on a background thread; printing is handed to RawBT.
 */
public final class Merchant157Bridge {
    public static boolean handle(Orders258.Host host, JSONObject order, String message) {
        // (?s) lets the payload after the prefix span newlines.
        if (!message.matches("(?s)(chat157:.*|cancel157:.*|print157:.*)")) return false;
        String orderId = order.optString("_id");
        // Chat branches keep "action", so a failure starting their thread is reported under that
        // op.
        String op = "action";
        try {
            if ("chat157:load".equals(message)) {
                new Thread(new Merchant157IO(host, orderId, "load", "")).start();
            } else if (message.startsWith("chat157:send:")) {
                // 13 is the length of "chat157:send:"; the decoded JSON is validated later on the
                // worker thread.
                new Thread(new Merchant157IO(host, orderId, "send",
                        Uri.decode(message.substring(13)))).start();
            } else if (message.startsWith("cancel157:")) {
                op = "cancel";
                // Refused when the order was picked up or its status contains any listed word,
                // case-insensitively, e.g. "ORDER_COMPLETED" matches COMPLET.
                if (order.optLong("pickedUpAt") > 0L || order.optString("status")
                        .matches("(?i).*(CANCEL|COMPLET|FINISH|DELIVER|ON_TRIP|PICKED_UP|EXPIRED|REJECT|SELESAI).*")) {
                    throw new IllegalStateException();
                }
                // 10 is the length of "cancel157:"; the payload is JSON with index and note.
                JSONObject value = new JSONObject(Uri.decode(message.substring(10)));
                int code = value.optInt("index", -1);
                String note = value.optString("note").trim();
                // index 4 needs a note of at least 3 characters, so {"index":4,"note":"ok"} is
                // rejected.
                if (code < 0 || code > 4 || note.length() > 300 || (code == 4 && note.length() < 3)) {
                    throw new IllegalArgumentException();
                }
                String[] reasons = {
                    "Stok menu atau produk habis", "Resto atau toko tutup",
                    "Pesanan tidak dapat diproses", "Customer meminta pembatalan",
                    "Alasan lainnya"
                };
                // Index 0 with note "habis sore" becomes the first reason, then " - habis sore".
                StringBuilder reason = new StringBuilder(reasons[code]);
                if (!note.isEmpty()) reason.append(" - ").append(note);
                ((MainActivity) host.activity).onCancelReasonChosen(
                        new String[]{reason.toString()}, order, null, 0);
                // Sent only after the cancellation call returns; an exception there is answered
                // with the general error message.
                Merchant157Result.reply(host, orderId, op, null, null);
            } else {
                op = "print";
                if (!message.startsWith("print157:")) {
                    throw new IllegalArgumentException();
                }
                // 9 is the length of "print157:".
                String encoded = message.substring(9);
                // At most 300000 characters of the standard base64 alphabet with up to two padding
                // signs; an empty payload fails the match.
                if (encoded.length() > 300000 || !encoded.matches("[A-Za-z0-9+/]+={0,2}")) {
                    throw new IllegalArgumentException();
                }
                Intent print = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("rawbt:base64," + encoded));
                // Fixing the package means startActivity throws when that app is absent, which is
                // answered with the print error message.
                print.setPackage("ru.a402d.rawbtprinter");
                host.activity.startActivity(print);
                Merchant157Result.reply(host, orderId, op, null, null);
            }
        } catch (Exception invalid) {
            Merchant157Result.reply(host, orderId, op, null,
                    "print".equals(op) ? "RawBT belum dapat dibuka. Pasang RawBT dan sambungkan printer Bluetooth di RawBT terlebih dahulu."
                            : "Tindakan belum dapat diproses. Muat ulang pesanan dan coba kembali.");
        }
        return true;
    }
}
