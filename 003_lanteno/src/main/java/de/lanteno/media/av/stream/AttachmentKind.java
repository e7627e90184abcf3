/*
 * Kinds of attachment a track can carry, checked through Track.hasAttachmentKind.
 */
package de.lanteno.media.av.stream;

public enum AttachmentKind {
    ATTACHED_IMAGE
}
