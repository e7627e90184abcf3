/*
 * Callbacks that a Java object implements to act as the source of a drag session started through
 * NSView. The long operation values have the same type as the NSDragOperation mask constants.
 */
package de.lanteno.apple.frameworks.jni.appkit;

import de.lanteno.apple.frameworks.jni.foundation.NSPoint;

public interface NSDraggingSource
{
    long draggingSession_sourceOperationMaskForDraggingContext(NSDraggingSession theSession, NSDraggingContext context);

    boolean ignoreModifierKeysForDraggingSession(NSDraggingSession session);

    void draggingSession_willBeginAtPoint(NSDraggingSession session, NSPoint screenPoint);

    void draggingSession_movedToPoint(NSDraggingSession session, NSPoint screenPoint);

    void draggingSession_endedAtPoint_operation(NSDraggingSession session, NSPoint screenPoint, long operation);

}
