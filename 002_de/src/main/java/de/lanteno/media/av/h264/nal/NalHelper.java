/*
 * Package-private class that declares no fields or methods.
 */
package de.lanteno.media.av.h264.nal;

class NalHelper {
}
