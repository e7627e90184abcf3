package de.lanteno.inject.license;

/**
 * Marker for a part of the application that can be queried against a License.
 */
public interface Feature {

    // index starting from 0 used for a license (therefore uniqueness must be guaranteed with an implementation)
    int getIndex();
}
