/*
 * Parses one JSON product listing into sku, type, price, title and description strings and keeps
 * the raw text for toString. Parsing happens only in the constructor, and the getters return the
 * stored values.
 */
package info.selmevia.taskmanager.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents an in-app product's listing details
 */
public class SkuDetails {
    private String sku;
    private String type;
    private String price;
    private String title;
    private String description;

    private String jsonString;

    public SkuDetails(String jsonString) throws JSONException {
        this("inapp", jsonString);
    }

    public SkuDetails(String itemType, String jsonString) throws JSONException {
        this.jsonString = jsonString;

        // Malformed JSON throws JSONException out of the constructor, and optString leaves a field
        // as an empty string when its key is missing.
        JSONObject o = new JSONObject(jsonString);
        this.sku = o.optString("productId");
        this.type = o.optString("type");
        this.price = o.optString("price");
        this.title = o.optString("title");
        this.description = o.optString("description");
    }

    public String getSku() {
        return sku;
    }

    public String getType() {
        return type;
    }

    public String getPrice() {
        return price;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public String toString() {
        return "SkuDetails:" + this.jsonString;
    }
}
