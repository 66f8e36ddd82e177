/*
 * Static helpers over org.json records that decide whether a profile is blocked, whether a value
 * grants admin rights, and whether an order may take the "depart" action, plus an order total
 * taken from Pricing184. The checks share the private state() normaliser, so stored values compare
 * case-insensitively and ignore surrounding spaces. Nothing is stored between calls.
 */
package id.biz.satset.integration;

import id.biz.satset.pricing.Pricing184;

import java.io.IOException;
import java.util.Locale;

import org.json.JSONObject;

public final class SharedSync {
    private SharedSync() {}

    /**
     * A missing key yields "", which matches none of the patterns below. Locale.US keeps
     * upper-casing stable on devices whose language changes letter casing.
     */
    private static String state(JSONObject record, String key) {
        return record.optString(key, "").trim().toUpperCase(Locale.US);
    }

    public static boolean blocked(JSONObject profile) {
        if (profile == null || profile.optBoolean("adminDisabled", false)) return true;
        // Blocks only when "approved" is present and false; a profile without the key passes this
        // step.
        if (profile.has("approved") && !profile.optBoolean("approved", false)) return true;
        for (String field : new String[]{"status", "approvalStatus", "registrationStatus"}) {
            // matches() needs the whole value to match, so " pending " blocks but
            // "PENDING_APPROVAL" does not.
            if (state(profile, field).matches("PENDING|PENDING_REVIEW|REJECTED|DISABLED|SUSPENDED")) return true;
        }
        return false;
    }

    public static boolean adminAllowed(Object value) {
        // Only Boolean.TRUE or a JSONObject can pass; a String "true" returns false.
        if (Boolean.TRUE.equals(value)) return true;
        if (!(value instanceof JSONObject)) return false;
        JSONObject profile = (JSONObject) value;
        // The disabled flags are checked before the role, so a disabled SUPER_ADMIN is refused.
        if (profile.optBoolean("disabled", false) || profile.optBoolean("adminDisabled", false)) return false;
        String role = state(profile, "role");
        return profile.optBoolean("isAdmin", false) || role.matches("ADMIN|SUPER_ADMIN|SUPERADMIN");
    }

    public static boolean canMove(JSONObject order, String action) throws IOException {
        // Only "depart" is gated, and orders with no merchant (empty or the literal "null") pass
        // without checks.
        if (!"depart".equals(action)) return true;
        String merchantUid = order.optString("merchantUid", "").trim();
        if (merchantUid.isEmpty() || "null".equalsIgnoreCase(merchantUid)) return true;
        String status = state(order, "status");
        String merchantStatus = state(order, "merchantStatus");
        if (status.matches("CANCELLED|CANCELED|REJECTED|DELIVERED|COMPLETED")) {
            throw new IOException("Pesanan sudah ditutup. Muat ulang pesanan.");
        }
        // Without merchantStatus, readiness falls back to merchantReady or status READY; once
        // merchantStatus is set, only READY counts. For example, merchantStatus "preparing" with
        // status "READY" throws.
        boolean ready = merchantStatus.isEmpty()
                ? order.optBoolean("merchantReady", false) || "READY".equals(status)
                : "READY".equals(merchantStatus);
        if (!ready) {
            throw new IOException("Pesanan toko belum siap. Tunggu merchant menandai Siap Diambil.");
        }
        return true;
    }

    public static long total(JSONObject order) {
        return Pricing184.total(order);
    }
}
