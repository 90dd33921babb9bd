/*
 * Contract for objects exposing a settable Integer id and a String name.
 */
package se.talmevia.domain;

public interface Identifiable {
    Integer getId();

    void setId(Integer id);

    String getName();

    void setName(String name);
}
