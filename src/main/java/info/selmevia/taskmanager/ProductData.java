/*
 * Holds one product's name, id, image URL, description and purchased flag.
 */
package info.selmevia.taskmanager;

public class ProductData {
    String productName;
    String productId;
    String imageUrl;
    String description;
    boolean purchased = false;
}
