package se.talmevia.util;

/**
 * Two values held together, such as a calendar id and its display name.
 */
public class Pair<F, S> {

    /**
     * Both fields are final and set only in the constructor; either may be null.
     */
    public final F first;
    public final S second;

    public Pair(F first, S second) {
        this.first = first;
        this.second = second;
    }
}
