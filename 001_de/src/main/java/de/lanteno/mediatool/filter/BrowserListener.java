package de.lanteno.mediatool.filter;

/**
 * Receives view mode changes as old and new ViewMode, thumbnail size changes as old and new
 * size, and general changes.
 */
public interface BrowserListener {

    void onViewModeChanged(ViewMode oldMode, ViewMode newMode);

    void onThumbnailSizeChanged(int oldSize, int newSize);

    void onChanged();
}
