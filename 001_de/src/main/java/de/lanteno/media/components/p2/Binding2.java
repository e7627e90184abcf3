/*
 * Immutable pair holding a Key with its Title, set once through the constructor.
 */
package de.lanteno.media.components.p2;

public class Binding2 {
    private Key key;

    private Title value;

    public Binding2(Key key, Title value) {
        this.key = key;
        this.value = value;
    }

    public Key getKey() {
        return key;
    }

    public Title getValue() {
        return value;
    }

}
