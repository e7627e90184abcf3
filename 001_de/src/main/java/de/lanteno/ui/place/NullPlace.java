/*
 * Sentinel place equal only to its own instance.
 */
package de.lanteno.ui.place;

class NullPlace extends Place {
    @Override
    public boolean equals(Object obj) {
        return obj == this;
    }
}
