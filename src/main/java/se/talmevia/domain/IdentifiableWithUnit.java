/*
 * Marks an identifiable item that also carries a list of unit ids.
 */
package se.talmevia.domain;

import java.util.List;

public interface IdentifiableWithUnit extends Identifiable {

    List<Integer> getUnits();

    void setUnits(List<Integer> ids);
}
