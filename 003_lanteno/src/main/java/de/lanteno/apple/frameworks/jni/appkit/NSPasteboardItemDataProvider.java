/*
 * Java callbacks that supply a pasteboard item's data for a requested type and learn when the
 * pasteboard is finished.
 */
package de.lanteno.apple.frameworks.jni.appkit;

import de.lanteno.apple.frameworks.jni.foundation.NSString;

public interface NSPasteboardItemDataProvider
{
    void pasteboard_item_provideDataForType(NSPasteboard pasteboard, NSPasteboardItem item, NSString type);
    void pasteboardFinishedWithDataProvider();
}
