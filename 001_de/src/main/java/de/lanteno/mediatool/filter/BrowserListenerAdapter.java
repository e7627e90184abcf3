package de.lanteno.mediatool.filter;

/**
 * No-op implementations, so subclasses override only the callbacks they need.
 */
public class BrowserListenerAdapter implements BrowserListener {

    @Override
    public void onSelectionChanged(ViewMode oldMode, ViewMode newMode) {}

    @Override
    public void onScrollChanged(int x, int y) {}

    @Override
    public void onChanged() {}
}
