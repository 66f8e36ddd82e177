/*
 * Checks the rules behind sign-in, registration and the status screen, with the database replaced
 * by an in-memory Store and profile loading by a counting lambda. The register and candidates
 * helpers rethrow checked exceptions as IllegalStateException with the same message. That lets
 * fails look for the tag each rule writes into its message. The registration test first reuses one
 * Store for a create and a repeat call, then uses fresh stores for the ownership, race and session
 * cases.
 */
package id.biz.satset.merchant;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** The rules sign-in, registration and the status screen rest on. */
public class RegistrationRulesTest {
    static final JSONObject SESSION = json("{localId:'u1',email:'a@b.id',emailVerified:true,providerId:'google.com'}");

    static JSONObject json(String text) {
        try { return new JSONObject(text); } catch (Exception e) { throw new AssertionError(e); }
    }

    /**
     * Passes when the call throws a RuntimeException whose message contains tag. String.valueOf
     * keeps a null message from breaking the check, and an empty tag accepts any message.
     */
    static void fails(String tag, Runnable call) {
        try { call.run(); fail("expected " + tag); }
        catch (RuntimeException error) { assertTrue(error.getMessage(), String.valueOf(error.getMessage()).contains(tag)); }
    }

    /** A store map standing in for the database; conflict makes the first create answer 412. */
    static class Store implements RegistrationLogic121.Store {
        final Map<String, JSONObject> data = new HashMap<>();
        JSONObject raced;
        /**
         * An absent path reads as an empty JSONObject, not null, so the rules see missing data as
         * a record with no fields.
         */
        @Override public JSONObject get(String path) { return data.getOrDefault(path, new JSONObject()); }
        @Override public void create(String path, JSONObject value) {
            // With raced set, the competing record is stored first and then the conflict is
            // thrown, as if another writer won between the read and the create.
            if (raced != null) { data.put(path, raced); throw new IllegalStateException("Data berubah [REG-CONFLICT]"); }
            data.put(path, value);
        }
    }

    static JSONObject register(JSONObject session, Store store) {
        try { return RegistrationLogic121.register(session, "0852-1234-5678", "Warung", "Food", json("{address:'Jl. A'}"), 5, store); }
        catch (RuntimeException e) { throw e; } catch (Exception e) { throw new IllegalStateException(e.getMessage(), e); }
    }

    @Test public void registrationCreatesOnceAndOnlyForTheOwner() throws Exception {
        Store store = new Store();
        JSONObject made = register(SESSION, store);
        assertEquals("u1", made.getString("id"));
        JSONObject profile = store.data.get("u1");
        // The number is stored in canonical form (0852-1234-5678 becomes 6285212345678), and a new
        // store starts unapproved.
        assertEquals("6285212345678", profile.getString("phone"));
        assertEquals("u1", profile.getString("ownerUid"));
        assertEquals(false, profile.getBoolean("approved"));
        assertEquals("Jl. A", profile.getString("address"));
        // An existing store of the account is returned, not written again.
        store.data.get("u1").put("name", "Lama");
        assertEquals("Lama", register(SESSION, store).getJSONObject("profile").getString("name"));

        Store phone = new Store();
        // The index entry under PHONE- plus the canonical number decides ownership. Another owner
        // is refused, and the same owner is refused when disabled.
        phone.data.put("PHONE-6285212345678", json("{ownerUid:'other'}"));
        fails("REG-EXISTING-OWNER", () -> register(SESSION, phone));
        phone.data.put("PHONE-6285212345678", json("{ownerUid:'u1',adminDisabled:true}"));
        fails("REG-DISABLED", () -> register(SESSION, phone));

        Store raced = new Store();
        // After a conflict the winning record decides the outcome: one owned by u1 is returned as
        // the profile, and one owned by someone else is refused.
        raced.raced = json("{ownerUid:'u1',name:'Race'}");
        assertEquals("Race", register(SESSION, raced).getJSONObject("profile").getString("name"));
        Store taken = new Store();
        taken.raced = json("{ownerUid:'other'}");
        fails("REG-EXISTING-OWNER", () -> register(SESSION, taken));

        // An unverified email, or a uid containing a slash, fails the session check.
        fails("REG-SESSION", () -> register(json("{localId:'u1',emailVerified:false,providerId:'google.com'}"), new Store()));
        fails("REG-SESSION", () -> register(json("{localId:'u/1',emailVerified:true,providerId:'google.com'}"), new Store()));
        // A create that stores nothing leaves the store reading back an empty object, and that
        // must fail with REG-CONFIRM instead of reporting success.
        Store lost = new Store() { @Override public void create(String path, JSONObject value) {} };
        fails("REG-CONFIRM", () -> register(SESSION, lost));
    }

    @Test public void googleStoresAreTheOwnersOwnAndEnabled() throws Exception {
        JSONObject profiles = json("{s1:{ownerUid:'u1',name:'A'},s2:{authUid:'u1'},s3:{ownerUid:'x'},s4:{ownerUid:'u1',disabled:true}}");
        int[] loads = {0};
        GoogleStorePolicy120.Profiles load = id -> { loads[0]++; return profiles.getJSONObject(id); };
        // The duplicate s1 is loaded once and the staff entry s9 is skipped without loading, so
        // two loads give two stores. s2 qualifies through authUid.
        JSONArray found = GoogleStorePolicy120.candidates("u1", new JSONArray(
                "[{id:'s1',role:'owner'},{id:'s1',role:'owner'},{id:'s9',role:'staff'},{id:'s2',role:'owner'}]"), load);
        assertEquals(2, found.length());
        assertEquals("s2", found.getJSONObject(1).getString("id"));
        assertEquals(2, loads[0]);
        assertEquals(0, GoogleStorePolicy120.candidates("u1", new JSONArray(), load).length());
        // A list whose only entry is unusable fails with a tag naming the reason, while an empty
        // list just yields nothing.
        fails("GOOGLE-ROLE", () -> candidates("[{id:'s9',role:'staff'}]", load));
        fails("GOOGLE-OWNER", () -> candidates("[{id:'s3',role:'owner'}]", load));
        fails("GOOGLE-DISABLED", () -> candidates("[{id:'s4',role:'owner'}]", load));
        fails("GOOGLE-DATA", () -> candidates("[{id:'a/b',role:'owner'}]", load));
    }

    static void candidates(String roles, GoogleStorePolicy120.Profiles load) {
        try { GoogleStorePolicy120.candidates("u1", new JSONArray(roles), load); }
        catch (RuntimeException e) { throw e; } catch (Exception e) { throw new IllegalStateException(e); }
    }

    @Test public void phoneAndPayoutFieldsKeepToTheirFormat() {
        // A leading +62 or 0 becomes 62 and separators are dropped, while 0712345678 and the short
        // 81234 are refused.
        assertEquals("6285212345678", RegistrationOptions119.canonical("+62 852-1234-5678"));
        assertEquals("6281234567", RegistrationOptions119.canonical("081234567"));
        fails("WhatsApp", () -> RegistrationOptions119.canonical("0712345678"));
        fails("WhatsApp", () -> RegistrationOptions119.canonical("81234"));
        // insert drops the prefix and non-digits from pasted text and caps the local part at 11
        // digits. With 9 digits present, pasting 1234 keeps only 12; with 11 present, nothing is
        // taken.
        assertEquals("812", RegistrationOptions119.insert("+62 812", "", 0, 0));
        assertEquals("", RegistrationOptions119.insert("1", "81234567890", 11, 11));
        assertEquals("12", RegistrationOptions119.insert("1234", "812345678", 9, 9));
        assertEquals(RegistrationOptions119.LABELS.length, RegistrationOptions119.CODES.length);
    }

    @Test public void clockValuesAreStrictTwentyFourHour() {
        // Input is trimmed, a dot or full-width colon is accepted and both parts are zero-padded.
        // 24:00 and non-clock text give null.
        assertEquals("07:05", Hours130.normalize(" 7.5 "));
        assertEquals("09:30", Hours130.normalize("9：30"));
        assertNull(Hours130.normalize("24:00"));
        assertNull(Hours130.normalize("9 pagi"));
        assertArrayEquals(new int[]{7, 5}, ClockValue129.parse("07:05"));
        // parse falls back to 0:00 for an out-of-range minute, while format throws for an
        // out-of-range hour.
        assertArrayEquals(new int[]{0, 0}, ClockValue129.parse("23:60"));
        assertEquals("23:59", ClockValue129.format(23, 59));
        fails("Jam", () -> ClockValue129.format(24, 0));
    }

    @Test public void draftsRoundTripAndDropBadPoints() {
        String[] fields = {"Warung", "Ana", "812", "Jl. Mawar 1", "Lainnya", "09:00", "22:00"};
        DraftRecord131 back = DraftRecord131.decode(new DraftRecord131(fields, "Food", -6.2, 106.8).encode());
        assertArrayEquals(fields, back.fields);
        assertEquals(106.8, back.lng, 0);
        // A latitude of 95 is out of range and decodes as NaN, and an unknown schema decodes to
        // null.
        assertTrue(Double.isNaN(DraftRecord131.decode(new DraftRecord131(fields, "", 95, 1).encode()).lat));
        assertNull(DraftRecord131.decode("schema=2"));
        assertNull(DraftRecord131.key(" ", "s1", "1"));
        // Keys are draft- plus 64 hex characters and change when the last argument changes. A
        // blank first argument gives null.
        assertTrue(DraftRecord131.key("u1", "s1", "1").matches("draft-[0-9a-f]{64}"));
        assertTrue(!DraftRecord131.key("u1", "s1", "1").equals(DraftRecord131.key("u1", "s1", "2")));
        // A record with six fields is refused.
        fails("", () -> new DraftRecord131(new String[6], "", 0, 0));
    }

    @Test public void profileStateReadsEveryStatusField() {
        // adminDisabled wins over a pending status, and a rejected status wins over a pending
        // registrationStatus. approved:false, approvalStatus and registrationStatus can each set a
        // pending or suspended state.
        assertEquals("READY", ProfileRest122.state(json("{approved:true,status:'APPROVED'}")));
        assertEquals("PENDING", ProfileRest122.state(json("{approved:false}")));
        assertEquals("PENDING", ProfileRest122.state(json("{approvalStatus:' pending_review '}")));
        assertEquals("REJECTED", ProfileRest122.state(json("{status:'rejected',registrationStatus:'PENDING'}")));
        assertEquals("SUSPENDED", ProfileRest122.state(json("{registrationStatus:'SUSPENDED'}")));
        assertEquals("DISABLED", ProfileRest122.state(json("{status:'PENDING',adminDisabled:true}")));
    }

    @Test public void networkErrorsBecomeTaggedMessages() {
        // Status codes and error bodies map to REG- tags, and timeouts and unknown hosts get their
        // own tags. An IllegalStateException's message passes through unchanged.
        assertTrue(RegistrationNetwork118.httpError(412, "").contains("REG-CONFLICT"));
        assertTrue(RegistrationNetwork118.httpError(400, "{\"error\":\"TOKEN_EXPIRED\"}").contains("REG-SESSION"));
        assertTrue(RegistrationNetwork118.httpError(401, "Permission denied").contains("REG-PERMISSION"));
        assertTrue(RegistrationNetwork118.httpError(503, "").contains("REG-HTTP-503"));
        assertTrue(RegistrationNetwork118.safeError(new SocketTimeoutException()).contains("REG-TIMEOUT"));
        assertTrue(RegistrationNetwork118.safeError(new UnknownHostException()).contains("REG-NETWORK"));
        assertEquals("Pesan [X]", RegistrationNetwork118.safeError(new IllegalStateException("Pesan [X]")));
    }
}
