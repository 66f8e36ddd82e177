/*
 * Sends catalog changes through the catalog page's Catalog bridge, as the page itself would. Each
 * change is a JSON op posted by mutate, and the reply is found among the scripts the app evaluates
 * back into the page. Before each test, a signed-in owner gets approved store S8, and MainActivity
 * runs until its home WebView shows. open taps a home action, takes the WebView from the newest
 * dialog, reports it loaded and waits for the first receiveCatalog call. The tests then check
 * records directly under merchantMenus/S8 and merchantCategories/S8.
 */
package id.biz.satset.merchant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** Every catalog change through the catalog page's bridge, against the stand-in backend. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Device.RecordingWebView.class)
public class CatalogJobsTest {
    MainActivity main;
    WebView catalog;
    /**
     * Counts mutate calls. JUnit builds a fresh instance for each test, so request ids restart at
     * r1 in every test.
     */
    int request;

    @After public void settle() throws Exception {
        Device.settle();
    }

    @Before public void ownerWithAStore() throws Exception {
        Device.backend();
        // Cleared so that only scripts evaluated during this test are searched by the waits in
        // open and mutate.
        Device.scripts().clear();
        String uid = Device.session("owner-8", "hana@example.com", "S8").getString("localId");
        Device.database("PUT", "merchants/S8", new JSONObject().put("ownerUid", uid).put("name", "Kedai Hana").put("approved", true));
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Device.until(() -> Device.content(main) instanceof WebView);
    }

    void open(String action) throws Exception {
        Device.open(main, action);
        // The catalog page lives in a dialog, and its first WebView is the page that bridge calls
        // go to. A second open over an earlier one picks the newer dialog.
        catalog = Device.views(ShadowDialog.getLatestDialog().getWindow().getDecorView(), WebView.class).get(0);
        assertEquals("file:///android_asset/catalog253.html", shadowOf(catalog).getLastLoadedUrl());
        // The load is reported by hand, as AppStart.settle does, before the test waits for the
        // page's first receiveCatalog call.
        Device.loaded(catalog);
        Device.until(() -> Device.scripts().toString().contains("window.receiveCatalog("));
    }

    /** Sends one change as the page does and returns the reply: the saved catalog, or the error. */
    JSONObject mutate(String json) throws Exception {
        // Ids run r1, r2 and onward within a test. A unique _requestId287 per call keeps replies
        // to earlier calls from matching this one.
        String id = "r" + (++request);
        Device.call(catalog, "Catalog", "mutate", new JSONObject(json).put("_requestId287", id).toString());
        String[] reply = new String[1];
        Device.until(() -> {
            // The script list is read while holding its lock, since replies may be appended from
            // other threads during the scan.
            synchronized (Device.scripts()) {
                for (String script : Device.scripts()) {
                    // A reply counts only if it is a catalogSaved or catalogError287 call carrying
                    // this id in quotes. If several match, the last one scanned wins.
                    if ((script.startsWith("window.catalogSaved(") || script.startsWith("window.catalogError287("))
                            && script.contains("\"" + id + "\"")) reply[0] = script;
                }
            }
            return reply[0] != null;
        });
        // The argument runs from just after the first opening parenthesis up to, but not
        // including, the last character. For example, window.catalogSaved({...}) yields {...}.
        return new JSONObject(reply[0].substring(reply[0].indexOf('(') + 1, reply[0].length() - 1));
    }

    static JSONObject menu(String id) throws Exception {
        return Device.read("merchantMenus/S8/" + id);
    }

    @Test public void productsAreCreatedEditedSoldOutArchivedAndDeleted() throws Exception {
        open("menu");
        // The name is trimmed and the data URL prefix dropped: ' Nasi Uduk ' saves as Nasi Uduk,
        // and imageBase64 keeps only AAEC. The createId MENU-a1 becomes the record key, and a new
        // menu is active.
        JSONObject saved = mutate("{op:'productSave',id:'',createId:'MENU-a1',data:{name:' Nasi Uduk ',price:12000,category:'Makanan',imageBase64:'data:image/jpeg;base64,AAEC'}}");
        assertEquals("Nasi Uduk", saved.getJSONObject("menus").getJSONObject("MENU-a1").getString("name"));
        assertEquals("AAEC", menu("MENU-a1").getString("imageBase64"));
        assertTrue(menu("MENU-a1").getBoolean("active"));
        // A non-empty id edits MENU-a1 in place, so the price becomes 15000.
        mutate("{op:'productSave',id:'MENU-a1',data:{name:'Nasi Uduk Spesial',price:15000}}");
        assertEquals(15000, menu("MENU-a1").getInt("price"));
        // A one-letter name is refused with the name-and-price message.
        assertEquals("Periksa nama dan harga menu.", mutate("{op:'productSave',id:'',createId:'MENU-a2',data:{name:'N',price:1000}}").getString("message"));
        assertTrue(mutate("{op:'productSave',id:'MENU-a1',data:{name:'Nasi',price:1,toppingOptions:[{name:'Telur',price:1},{name:'telur',price:2}]}}")
                .getString("message").startsWith("Periksa nama dan harga variasi"));
        mutate("{op:'productStatus',id:'MENU-a1',soldOut:true}");
        assertTrue(menu("MENU-a1").getBoolean("soldOut"));
        // archiveDelete is refused for a menu not yet deleted. After productDelete sets deleted
        // true, archiveDelete removes the record, and read returns an empty object.
        assertEquals("Menu bukan arsip. Muat ulang daftar sebelum menghapus.", mutate("{op:'archiveDelete',id:'MENU-a1'}").getString("message"));
        mutate("{op:'productDelete',id:'MENU-a1'}");
        assertTrue(menu("MENU-a1").getBoolean("deleted"));
        mutate("{op:'archiveDelete',id:'MENU-a1'}");
        assertEquals(0, menu("MENU-a1").length());

        open("menu"); // opened again over the open one: the photo reaches the new dialog
        Device.call(catalog, "Catalog", "photo");
        ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        // The photo action starts a picker for result with request code 253, and the result is fed
        // back through that same intent.
        assertEquals(253, pick.requestCode);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // A 1920x1080 JPEG is served for the picked content URI. The reply reaches the page as a
        // JPEG data URL in receivePhoto, with the slash escaped in the evaluated JSON string.
        Bitmap.createBitmap(1920, 1080, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        Uri picked = Uri.parse("content://media/external/images/9");
        shadowOf(main.getContentResolver()).registerInputStreamSupplier(picked, () -> new ByteArrayInputStream(jpeg.toByteArray()));
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
        Device.until(() -> Device.scripts().toString().contains("window.receivePhoto(\"data:image\\/jpeg;base64,"));
    }

    @Test public void bulkChangesPatchOneFieldEach() throws Exception {
        open("catalog");
        mutate("{op:'productSave',id:'',createId:'MENU-b1',data:{name:'Es Teh',price:5000,variantOptions:[{name:'Besar',price:1000,stockQuantity:4}]}}");
        mutate("{op:'productBulkPatch',id:'MENU-b1',field:'price',value:6000}");
        mutate("{op:'productBulkPatch',id:'MENU-b1',field:'category',value:'Minuman'}");
        // Availability false turns active off and also sets soldOut, as the checks below show.
        mutate("{op:'productBulkPatch',id:'MENU-b1',field:'availability',value:false}");
        mutate("{op:'productBulkPatch',id:'MENU-b1',field:'sortOrder',value:3}");
        // The options are replaced by name and price. The existing Besar option keeps its stock of
        // 4 under the new spelling besar, and Kecil is added after it.
        mutate("{op:'productBulkPatch',id:'MENU-b1',field:'sharedVariations',value:{title:'Ukuran',required:true,options:[{name:'besar',price:2000},{name:'Kecil',price:0}]}}");
        JSONObject drink = menu("MENU-b1");
        assertEquals(6000, drink.getInt("price"));
        assertEquals("Minuman", drink.getString("category"));
        assertFalse(drink.getBoolean("active"));
        assertTrue(drink.getBoolean("soldOut"));
        assertEquals(3, drink.getInt("sortOrder"));
        assertEquals("besar, Kecil", drink.getString("variants"));
        assertEquals(4, drink.getJSONArray("variantOptions").getJSONObject(0).getInt("stockQuantity"));
        // A negative price and a patch of the name field are both refused, and the stored price
        // stays at 6000.
        assertTrue(mutate("{op:'productBulkPatch',id:'MENU-b1',field:'price',value:-1}").has("message"));
        assertTrue(mutate("{op:'productBulkPatch',id:'MENU-b1',field:'name',value:'x'}").has("message"));
        assertEquals(6000, menu("MENU-b1").getInt("price"));
    }

    @Test public void categoriesAreUniqueAndKeptWhileUsed() throws Exception {
        open("categories");
        // Opening on categories tells the page to select that tab.
        assertTrue(Device.scripts().contains("window.selectTab(\"categories\")"));
        JSONObject added = mutate("{op:'categoryAdd',name:'Minuman'}");
        String id = added.getJSONObject("categories").keys().next();
        // Names are compared trimmed and regardless of case, so ' minuman ' matches Minuman.
        assertEquals("Kategori sudah tersedia.", mutate("{op:'categoryAdd',name:' minuman '}").getString("message"));
        mutate("{op:'productSave',id:'',createId:'MENU-c1',data:{name:'Kopi',price:8000,category:'MINUMAN'}}");
        // A menu with category MINUMAN counts as a use of Minuman. Deletion is refused until that
        // menu moves to Kopi.
        assertEquals("Kategori masih digunakan. Pindahkan kategori menu terlebih dahulu.", mutate("{op:'categoryDelete',id:'" + id + "'}").getString("message"));
        mutate("{op:'productBulkPatch',id:'MENU-c1',field:'category',value:'Kopi'}");
        mutate("{op:'categoryDelete',id:'" + id + "'}");
        // Deletion only marks the record deleted. Adding Minuman again therefore creates a second
        // record, giving two under merchantCategories/S8.
        assertTrue(Device.read("merchantCategories/S8/" + id).getBoolean("deleted"));
        mutate("{op:'categoryAdd',name:'Minuman'}");
        assertEquals(2, Device.read("merchantCategories/S8").length());
    }

    @Test public void variationsAndTheStockSection() throws Exception {
        open("toppings253");
        mutate("{op:'productSave',id:'',createId:'MENU-d1',data:{name:'Mie Ayam',price:13000}}");
        mutate("{op:'productVariations',id:'MENU-d1',title:'Porsi',required:true,options:[{name:'Jumbo',price:4000,stockQuantity:2},{name:'Biasa',price:0}]}");
        JSONObject noodle = menu("MENU-d1");
        // Option names are joined with a comma and a space into variants, in the order given.
        assertEquals("Jumbo, Biasa", noodle.getString("variants"));
        assertTrue(noodle.getBoolean("variationRequired"));
        // A fractional stock of 1.5 is refused with a message starting with Stok.
        assertTrue(mutate("{op:'productVariations',id:'MENU-d1',title:'Porsi',options:[{name:'Jumbo',price:1,stockQuantity:1.5}]}").getString("message").startsWith("Stok"));
        mutate("{op:'productVariations',id:'MENU-d1',title:'x',required:true,options:[]}");
        // An empty option list clears the title and turns variationRequired off, even though
        // required was sent as true.
        assertFalse(menu("MENU-d1").getBoolean("variationRequired"));
        assertEquals("", menu("MENU-d1").getString("variationTitle"));

        open("stock263");
        // The stock263 action opens the same page on the stock tab.
        assertTrue(Device.scripts().contains("window.selectTab(\"stock\")"));
        mutate("{op:'stockStatus',id:'MENU-d1',enabled:false}");
        assertTrue(menu("MENU-d1").getBoolean("soldOut"));
        // Disabling stock marks the menu sold out. From this tab, productStatus is refused with a
        // pointer to Menu, and the photo action starts no picker.
        assertEquals("Detail menu hanya dapat diedit melalui Menu.", mutate("{op:'productStatus',id:'MENU-d1',soldOut:false}").getString("message"));
        Device.call(catalog, "Catalog", "photo");
        assertEquals(null, shadowOf(main).getNextStartedActivityForResult());
    }

    @Test public void variationGroupsAreSharedAssignedAndRemovedWhenUnused() throws Exception {
        open("toppings253");
        mutate("{op:'productSave',id:'',createId:'MENU-e1',data:{name:'Bakso',price:15000,variantOptions:[{id:'o1',name:'Level 1',price:0,stockQuantity:5}]}}");
        // With expectedRevision 0, VG-1 is created under merchantCategories, marked with
        // Groups287.KIND.
        mutate("{op:'variationGroupSave287',id:'VG-1',expectedRevision:0,data:{title:'Level',required:true,options:[{id:'o1',name:'Level 1',price:0},{id:'o2',name:'Level 2',price:1000}]}}");
        JSONObject group = Device.read("merchantCategories/S8/VG-1");
        assertEquals(Groups287.KIND, group.getString("kind"));
        // expectedRevision 1 does not match the group's updatedAt, which the calls below pass as
        // the revision, so this save is refused.
        assertTrue(mutate("{op:'variationGroupSave287',id:'VG-1',expectedRevision:1,data:{title:'Level',required:true,options:[{id:'o1',name:'L',price:0}]}}")
                .getString("message").startsWith("Grup sudah berubah"));
        long revision = group.getLong("updatedAt");
        // Assigning the group writes its option names into variants, while option o1 keeps the
        // stock of 5 it had before.
        mutate("{op:'variationGroupAssign287',id:'MENU-e1',groupId:'VG-1',expectedRevision:" + revision + "}");
        JSONObject bakso = menu("MENU-e1");
        assertEquals("VG-1", bakso.getString("variationGroupId"));
        assertEquals("Level 1, Level 2", bakso.getString("variants"));
        assertEquals(5, bakso.getJSONArray("variantOptions").getJSONObject(0).getInt("stockQuantity"));
        // Deleting the group is refused while MENU-e1 still uses it.
        assertTrue(mutate("{op:'variationGroupDelete287',id:'VG-1',expectedRevision:" + revision + "}").getString("message").startsWith("Grup masih dipakai menu"));

        // variationStocks287 sets per-option stock at save time: o2 gets 3 and o1 gets none. The
        // field itself is not stored on the menu.
        mutate("{op:'productSave',id:'',createId:'MENU-e2',data:{name:'Soto',price:14000,variationGroupId:'VG-1',variationGroupUpdatedAt:" + revision
                + ",variationStocks287:[{id:'o1'},{id:'o2',stockQuantity:3}]}}");
        assertEquals(3, menu("MENU-e2").getJSONArray("variantOptions").getJSONObject(1).getInt("stockQuantity"));
        assertFalse(menu("MENU-e2").has("variationStocks287"));
        mutate("{op:'variationGroupDetach289',id:'MENU-e1',groupId:'VG-1'}");
        mutate("{op:'productSave',id:'MENU-e2',data:{name:'Soto',price:14000,variationGroupId:'',variationGroupUpdatedAt:0}}");
        assertEquals("", menu("MENU-e1").getString("variationGroupId"));
        // Once both menus are unlinked, one by detach and one by saving an empty group id, the
        // delete succeeds and only marks VG-1 deleted.
        mutate("{op:'variationGroupDelete287',id:'VG-1',expectedRevision:" + revision + "}");
        assertTrue(Device.read("merchantCategories/S8/VG-1").getBoolean("deleted"));
    }
}
