/*
 * Unchecked exception for VideoToolbox failures. Both constructors prefix the message with
 * "VideoToolboxException: ", and the enum form appends the numeric code.
 */
package de.lanteno.apple.frameworks.videotoolbox;

public class VideoToolboxException extends RuntimeException {

    public VideoToolboxException(VideoToolboxErrorCode error) {
        super("VideoToolboxException: " + error.getX());
    }

    public VideoToolboxException(String ex) {
        super("VideoToolboxException: " + ex);
    }


}
