/*
 * Gives an empty body to every BrowserListener method, so subclasses override only the events they
 * need.
 */
package de.lanteno.mediatool.filter;

public class BrowserListenerAdapter implements BrowserListener {

    @Override
    public void onViewModeChanged(ViewMode oldMode, ViewMode newMode) {}

    @Override
    public void onThumbnailSizeChanged(int oldSize, int newSize) {}

    @Override
    public void onChanged() {}
}
