/*
 * Holds a bookable group-activity product with its id, name and the ids of its business units, and
 * loads the list from the server. load asks only for the id, name and business-unit id fields and
 * passes each element to parse, which delegates to Utils.parse. Equality and hashing use only the
 * id, so lists and sets match products by id alone.
 */
package se.talmevia.domain;

import android.content.Context;
import android.util.JsonReader;

import java.io.IOException;
import java.io.Serializable;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;

import se.talmevia.api.json.JSONParser2;
import se.talmevia.api.json.JSon2;
import se.talmevia.api.json.NoConnectionToServerException;
import se.talmevia.util.Utils;

public class Product implements Serializable, JSon2<Product>, IdentifiableWithUnit {

    private Integer id;
    private String name;
    private List<Integer> units;

    @Override
    public Integer getId() {
        return id;
    }

    @Override
    public void setId(Integer id) {
        this.id = id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    /**
     * ArrayAdapter and the text filter in FilterObjectListView both use toString, so the name is
     * what is shown and matched.
     */
    public String toString() {
        return name;
    }

    public static List<Product> load(String baseUrl, Context c) throws NoConnectionToServerException {
        String productUrl = String.format("%s/api/ver2/products.json?bookablefrominternet=true&producttype=groupActivity&includeassociatedbusinessunits=false&language=%s" +
                "&response.include=products.product.id" +
                "&response.include=products.product.name" +
                "&response.include=products.product.businessunits.businessunit.id",
                baseUrl, Locale.getDefault().getLanguage());
        JSONParser2 p = new JSONParser2(productUrl, c);
        List<Product> l;
        try {
            // The response wraps the list in an object with one key, and that key is skipped
            // unread. An IOException is rethrown as NoConnectionToServerException.
            p.getData().beginObject();
            p.getData().nextName();
            l = p.getList(Product.class);
            p.getData().endObject();
        } catch (IOException e) {
            throw new NoConnectionToServerException();
        } finally {
            p.close();
        }
        return l;
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || !(o instanceof Product)) return false;

        Product product = (Product) o;

        // Two products whose ids are both null are equal.
        if (id != null ? !id.equals(product.id) : product.id != null)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Uses only the id, as equals does.
        return id != null ? id.hashCode() : 0;
    }

    public Product parse(JsonReader data) throws JSONException {
        return Utils.parse(data, Product.class);
    }

    public List<Integer> getUnits() {
        return units;
    }

    public void setUnits(List<Integer> units) {
        this.units = units;
    }
}
