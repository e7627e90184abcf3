/*
 * Unchecked exception for VideoToolbox failures; both constructors prefix the message with
 * "VideoToolboxException: ".
 */
package de.lanteno.apple.frameworks.videotoolbox;

public class VideoToolboxException extends RuntimeException {

    public VideoToolboxException(VideoToolboxError error) {
        super("VideoToolboxException: " + error.getX());
    }

    public VideoToolboxException(String msg) {
        super("VideoToolboxException: " + msg);
    }

}
