/*
 * Represents a group-activity instructor, with id, name, employee flag and business-unit ids, and
 * loads the instructor list from the server. load requests only those four fields and hands each
 * list element to parse, which reads them by hand, including the nested business-unit array. As
 * with Product, equality and hashing use only the id.
 */
package se.talmevia.domain;

import android.content.Context;
import android.util.JsonReader;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

import se.talmevia.api.json.JSONParser2;
import se.talmevia.api.json.JSon2;
import se.talmevia.api.json.NoConnectionToServerException;

public class Resource implements Serializable, JSon2<Resource>, IdentifiableWithUnit {

    private Integer id;
    private String name;
    /**
     * False unless the employee key appears in the parsed object.
     */
    private boolean employee;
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

    public String toString() {
        return name;
    }

    public boolean isEmployee() {
        return employee;
    }

    /**
     * Closes the parser on every path and turns an IOException into NoConnectionToServerException;
     * the single key of the wrapping object is read without checking its name.
     */
    public static List<Resource> load(String baseUrl, Context c) throws NoConnectionToServerException {
        String url = String.format("%s/api/ver2/groupActivityInstructors.json?"
                        + "response.include=resources.resource.id"
                        + "&response.include=resources.resource.name"
                        + "&response.include=resources.resource.employee"
                        + "&response.include=resources.resource.businessunits.businessunit.id",
                baseUrl);
        JSONParser2 p = new JSONParser2(url, c);
        List<Resource> l;
        try {
            p.getData().beginObject();
            p.getData().nextName();
            l = p.getList(Resource.class);
            p.getData().endObject();
        } catch (IOException io) {
            throw new NoConnectionToServerException();
        } finally {
            p.close();
        }
        return l;
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || !(o instanceof Resource)) return false;

        Resource resource = (Resource) o;

        // Resources whose ids are both null compare equal.
        if (id != null ? !id.equals(resource.id) : resource.id != null)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Uses only the id, as equals does.
        return id != null ? id.hashCode() : 0;
    }

    /**
     * Reads one resource object, skipping unknown keys, and returns null if the reader throws
     * IOException. A resource without a businessunits key keeps units as null, and the filter in
     * FilterObjectListView then shows it regardless of the selected business units.
     */
    public Resource parse(JsonReader data) throws JSONException {
        Resource e;
        try {
            e = new Resource();
            data.beginObject();
            while (data.hasNext()) {
                String s = data.nextName();
                switch (s) {
                    case "id":
                        e.setId(data.nextInt());
                        break;
                    case "name":
                        e.setName(data.nextString());
                        break;
                    case "employee":
                        // presence of the key marks an employee, its value is ignored
                        e.employee = true;
                        data.skipValue();
                        break;
                    // Each array element is an object whose id is appended to units, and its other
                    // keys are skipped. For example [{"id":3,"name":"A"},{"id":5}] gives units [3,
                    // 5]. The list is created only once, so a repeated businessunits key adds to
                    // the same list.
                    case "businessunits":
                        if (e.getUnits() == null) {
                            e.setUnits(new ArrayList<Integer>());
                        }
                        data.beginArray();
                        while (data.hasNext()) {
                            data.beginObject();
                            while (data.hasNext()) {
                                String nextName = data.nextName();
                                if (nextName.equals("id")) {
                                    e.getUnits().add(data.nextInt());
                                } else {
                                    data.skipValue();
                                }
                            }
                            data.endObject();
                        }
                        data.endArray();
                        break;
                    default:
                        data.skipValue();
                        break;
                }
            }
            data.endObject();
        } catch (IOException io) {
            e = null;
        }
        return e;
    }

    public List<Integer> getUnits() {
        return units;
    }

    public void setUnits(List<Integer> units) {
        this.units = units;
    }
}
