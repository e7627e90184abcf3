/*
 * Lets an object hold a single RunListener that can be set and read back.
 */
package de.lanteno.scheduling.impl;

import de.lanteno.scheduling.RunListener;

public interface RunListenerHolder {

    void setListener(RunListener listener);

    RunListener getListener();
}
