/*
 * Callbacks that a ListenableFilter's registered listeners receive on attach and detach.
 */
package de.lanteno.mediatool.filter;

public interface FilterChangeListener {

    void onAttached(ListenableFilter filter);

    void onDetached(ListenableFilter filter);
}
