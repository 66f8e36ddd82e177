/*
 * Validates a request to replace a product's variation group and builds the field updates to store
 * for it. It reads a title, a required flag and a list of named, priced options from
 * request.value. Each option's stock quantity is carried over, by case-insensitive name, from the
 * product's existing variantOptions or toppingOptions, and the result is checked with
 * Features285.validateStocks. The returned object puts every option into variantOptions, clears
 * the topping fields and stamps updatedAt.
 */
package id.biz.satset.merchant;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/** Shared merchant catalog normalization. */
public class Shared286 {

    public static JSONObject patch(JSONObject request, JSONObject product) throws Exception {
        JSONObject value = request.getJSONObject("value");
        String title = value.getString("title").trim();
        JSONArray options = value.getJSONArray("options");
        // The title is trimmed before the 2 to 60 length check, so "  A " counts as one character
        // and is rejected; the option count must be 1 to 40.
        if (title.length() < 2 || title.length() > 60
                || options.length() < 1 || options.length() > 40) {
            throw new Exception("Periksa judul dan pilihan variasi.");
        }
        JSONArray next = new JSONArray();
        HashSet<String> names = new HashSet<>();
        // Stock is keyed by trimmed, lower-cased name; variantOptions is read first, so a
        // toppingOptions entry with the same name overwrites its stock.
        HashMap<String, Object> stockByName = new HashMap<>();
        String[] legacyKeys = {"variantOptions", "toppingOptions"};
        for (String key : legacyKeys) {
            JSONArray source = product.optJSONArray(key);
            if (source == null) continue;
            for (int index = 0; index < source.length(); index++) {
                JSONObject legacy = source.optJSONObject(index);
                // Entries without a stockQuantity key add nothing, so an option matching only them
                // is saved with no stock field.
                if (legacy == null || !legacy.has("stockQuantity")) continue;
                stockByName.put(legacy.optString("name").trim().toLowerCase(Locale.ROOT),
                        legacy.get("stockQuantity"));
            }
        }
        StringBuilder labels = new StringBuilder();
        for (int index = 0; index < options.length(); index++) {
            JSONObject option = options.getJSONObject(index);
            String name = option.getString("name").trim();
            Object rawPrice = option.get("price");
            if (!(rawPrice instanceof Number)) {
                throw new Exception("Harga variasi tidak valid");
            }
            Number number = (Number) rawPrice;
            long price = number.longValue();
            // Prices must be whole numbers from 0 to 100000000: 1500.5 gives longValue 1500 but
            // doubleValue 1500.5, so it fails. The names set rejects a repeat in any case, so
            // "Pedas" then "pedas" throws. Commas are refused because names are joined with ", "
            // into the variants label.
            if (name.isEmpty() || name.length() > 60 || name.contains(",")
                    || price < 0 || price > 100000000 || number.doubleValue() != price
                    || !names.add(name.toLowerCase(Locale.ROOT))) {
                throw new Exception("Nama dan harga variasi tidak valid");
            }
            JSONObject saved = new JSONObject().put("name", name).put("price", price);
            // Example: option {name:"Pedas", price:2000} with an old topping {name:"pedas",
            // stockQuantity:5} is saved as {name:"Pedas", price:2000, stockQuantity:5}.
            Object stockQuantity = stockByName.get(name.toLowerCase(Locale.ROOT));
            if (stockQuantity != null) saved.put("stockQuantity", stockQuantity);
            next.put(saved);
            if (index > 0) labels.append(", ");
            labels.append(name);
        }
        // Runs only after every option is built, so the check sees the carried-over stock values.
        Features285.validateStocks(next);
        return new JSONObject()
                .put("variationTitle", title)
                .put("variationRequired", value.getBoolean("required"))
                .put("variantOptions", next)
                .put("variants", labels.toString())
                .put("toppingOptions", new JSONArray())
                .put("toppings", "")
                .put("updatedAt", System.currentTimeMillis());
    }
}
