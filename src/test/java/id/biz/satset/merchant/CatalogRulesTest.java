/*
 * Checks that the catalog validators accept well-formed input, tidy it, and refuse input that
 * breaks a rule. Fixtures are written in the lenient syntax that org.json's parser takes (unquoted
 * keys, single quotes), which keeps each case on one line, and `refused` passes only when the call
 * throws. Each test covers one rule set: variation groups with their projection onto a menu item
 * and their revision check, shared variations that keep stock by name, catalog path bounds,
 * decoding of read replies, and whole-number stock and sort order.
 */
package id.biz.satset.merchant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** The catalog rules: variation groups, shared variations, catalog paths, stock and order. */
public class CatalogRulesTest {
    /**
     * A malformed fixture becomes an AssertionError, so the test fails at that point and callers
     * need no throws clause or catch for JSONException.
     */
    static JSONObject json(String text) {
        try { return new JSONObject(text); } catch (Exception e) { throw new AssertionError(e); }
    }

    /**
     * Unlike Runnable, this may throw checked exceptions, so validators declared with throws can
     * be passed to refused as lambdas.
     */
    interface Call { void run() throws Exception; }

    /**
     * fail() throws an AssertionError, which is an Error and not an Exception, so it escapes the
     * catch; a call that throws nothing therefore fails the test.
     */
    static void refused(Call call) {
        try { call.run(); fail("expected a refusal"); } catch (Exception expected) {}
    }

    /**
     * validate is expected to trim the title and option names (' Level ' becomes 'Level', ' Pedas
     * ' becomes 'Pedas'), stamp KIND and set deleted to false.
     */
    @Test public void variationGroupsAreCheckedProjectedAndVersioned() throws Exception {
        JSONObject group = Groups287.validate(json("{title:' Level ',required:true,options:[{id:'a',name:' Pedas ',price:1000},{id:'b',name:'Manis',price:0}]}"));
        assertEquals(Groups287.KIND, group.getString("kind"));
        assertEquals("Level", group.getString("title"));
        assertEquals("Pedas", group.getJSONArray("options").getJSONObject(0).getString("name"));
        assertFalse(group.getBoolean("deleted"));
        // Each list breaks one rule: no options, a comma in a name, a fractional price, names
        // equal ignoring case ('X' and 'x'), a repeated id, a slash in an id, and a price given as
        // a string.
        for (String options : new String[]{"[]", "[{id:'a',name:'x,y',price:1}]", "[{id:'a',name:'x',price:1.5}]",
                "[{id:'a',name:'X',price:1},{id:'b',name:'x',price:1}]", "[{id:'a',name:'x',price:1},{id:'a',name:'y',price:1}]",
                "[{id:'a/b',name:'x',price:1}]", "[{id:'a',name:'x',price:'1'}]"}) {
            refused(() -> Groups287.validate(json("{title:'Level',required:false,options:" + options + "}")));
        }
        // The same valid option with the one-letter title 'L' is refused, while 'Level' passed
        // above.
        refused(() -> Groups287.validate(json("{title:'L',required:false,options:[{id:'a',name:'x',price:1}]}")));

        // Parsing the text again gives a separate object, so adding updatedAt leaves group
        // unchanged; 77 is the timestamp the projection is expected to copy to
        // variationGroupUpdatedAt and that revision compares against.
        JSONObject stored = new JSONObject(group.toString()).put("updatedAt", 77);
        // The old menu holds stock 3 and 0 and a topping; the projection is expected to keep those
        // counts on the group's two options, take names from the group, and drop every topping
        // option.
        JSONObject menu = json("{variantOptions:[{id:'a',name:'old',stockQuantity:3},{name:'manis',stockQuantity:0}],toppingOptions:[{name:'T'}]}");
        JSONObject projection = Groups287.projection(stored, menu, "VG-1");
        assertEquals("VG-1", projection.getString("variationGroupId"));
        assertEquals(77, projection.getLong("variationGroupUpdatedAt"));
        assertEquals("Pedas, Manis", projection.getString("variants"));
        assertEquals(3, projection.getJSONArray("variantOptions").getJSONObject(0).getInt("stockQuantity"));
        assertEquals(0, projection.getJSONArray("variantOptions").getJSONObject(1).getInt("stockQuantity"));
        assertEquals(0, projection.getJSONArray("toppingOptions").length());
        // A negative stock on the existing menu makes the projection refuse rather than carry it
        // over.
        refused(() -> Groups287.projection(stored, json("{variantOptions:[{id:'a',stockQuantity:-1}]}"), "VG-1"));

        // With nothing stored, expectedRevision 0 is accepted; against the stored record, 77
        // equals updatedAt and is accepted, while the stale 76 is refused.
        Groups287.revision(json("{expectedRevision:0}"), null);
        Groups287.revision(json("{expectedRevision:77}"), stored);
        refused(() -> Groups287.revision(json("{expectedRevision:76}"), stored));
        refused(() -> Groups287.gp("m1", "G-1"));
        assertEquals("/merchantCategories/m1/VG-1", Groups287.gp("m1", "VG-1"));
        assertEquals("", Groups287.empty().getString("variationGroupId"));
    }

    /**
     * The product holds 'Besar' as a variant with stock 4 and as the topping 'besar ' with stock
     * 2; the new 'Besar' option is expected to get 2, so names match after trimming and ignoring
     * case. 'Kecil' has no match and gets no stockQuantity key, and the toppings text becomes
     * empty.
     */
    @Test public void sharedVariationsReplaceTheListAndKeepStockByName() throws Exception {
        JSONObject product = json("{variantOptions:[{name:'Besar',stockQuantity:4}],toppingOptions:[{name:'besar ',stockQuantity:2}]}");
        JSONObject patch = Shared286.patch(json("{value:{title:'Ukuran',required:true,options:[{name:'Besar',price:2000},{name:'Kecil',price:0}]}}"), product);
        assertEquals("Besar, Kecil", patch.getString("variants"));
        assertEquals(2, patch.getJSONArray("variantOptions").getJSONObject(0).getInt("stockQuantity"));
        assertFalse(patch.getJSONArray("variantOptions").getJSONObject(1).has("stockQuantity"));
        assertEquals("", patch.getString("toppings"));
        assertTrue(patch.getBoolean("variationRequired"));
        // Refused in turn: a one-letter title, no options, a fractional price, a comma in a name,
        // names equal ignoring case, and a price of 100000001.
        for (String value : new String[]{"{title:'U',required:true,options:[{name:'a',price:1}]}",
                "{title:'Ukuran',required:true,options:[]}", "{title:'Ukuran',required:true,options:[{name:'a',price:12.5}]}",
                "{title:'Ukuran',required:true,options:[{name:'a,b',price:1}]}", "{title:'Ukuran',required:true,options:[{name:'A',price:1},{name:'a',price:2}]}",
                "{title:'Ukuran',required:true,options:[{name:'a',price:100000001}]}"}) {
            refused(() -> Shared286.patch(json("{value:" + value + "}"), product));
        }
    }

    /**
     * A leading slash is dropped. Refused: null, a root with an empty or missing id, a root
     * outside the catalog ('orders'), a dot in a segment, too many segments, and a 161-character
     * segment.
     */
    @Test public void catalogPathsStayUnderTheCatalogRoots() {
        assertEquals("merchantMenus/m1/MENU-1", CatalogPath134.path("/merchantMenus/m1/MENU-1"));
        for (String bad : new String[]{null, "merchantMenus/", "merchantMenus", "orders/o1", "merchantMenus/m.1",
                "merchantMenus/a/b/c/d/e/f/g/h", "merchantToppings/" + "x".repeat(161)}) {
            refused(() -> CatalogPath134.path(bad));
        }
    }

    /**
     * A null body decodes to the text "null", a list body comes back as a JSON array, an inner
     * code such as 403 is reported as the result's code, and a reply with no body key is refused.
     */
    @Test public void catalogReadsTakeEmptyAndListNodes() throws Exception {
        assertEquals("null", CatalogRead146.decode(200, "{code:200,body:null}").body);
        assertEquals("[{\"name\":\"Teh\"}]", CatalogRead146.decode(200, "{code:200,body:[{name:'Teh'}]}").body);
        assertEquals(403, CatalogRead146.decode(200, "{code:403,body:'Akses ditolak'}").code);
        refused(() -> CatalogRead146.decode(200, "{code:200}"));
    }

    /**
     * A missing stockQuantity and 0 both pass; -1, 1.5, the string '3' and an explicit null are
     * refused. orderPatch copies value into sortOrder and refuses negatives and strings.
     */
    @Test public void stockAndSortOrderAreWholeNumbers() throws Exception {
        Features285.validateStocks(new JSONArray("[{name:'a'},{name:'b',stockQuantity:0},{stockQuantity:12}]"));
        for (String stock : new String[]{"-1", "1.5", "'3'", "null"}) {
            refused(() -> Features285.validateStocks(new JSONArray("[{stockQuantity:" + stock + "}]")));
        }
        assertEquals(3, Features285.orderPatch(json("{value:3}")).getLong("sortOrder"));
        refused(() -> Features285.orderPatch(json("{value:-1}")));
        refused(() -> Features285.orderPatch(json("{value:'2'}")));
    }
}
