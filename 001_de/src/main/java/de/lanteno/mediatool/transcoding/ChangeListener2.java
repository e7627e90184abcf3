/*
 * Callback that DisplayActions.notifyChanged calls with the object it is given as the change
 * source.
 */
package de.lanteno.mediatool.transcoding;

public interface ChangeListener2 {

    void onChange(Object src);
}
