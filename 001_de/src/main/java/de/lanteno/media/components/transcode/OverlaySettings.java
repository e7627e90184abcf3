/*
 * Describes an image overlay: its content, a corner from OverlayPosition and integer offsets.
 * equals and hashCode judge the content through FileUtils.fromContent rather than the IoSource
 * object, so two sources that map to equal values compare equal.
 */
package de.lanteno.media.components.transcode;

import com.google.common.base.Preconditions;

import de.lanteno.content.IoSource;
import de.lanteno.file.FileUtils;

public class OverlaySettings {

    /**
     * These fields are never reassigned after the constructor, though they are not declared final.
     */
    private IoSource content;
    private OverlayPosition position;
    private int x;
    private int y;


    /**
     * checkNotNull throws NullPointerException for a null overlay; position may be null and the
     * offsets are stored unchecked, negatives included.
     */
    public OverlaySettings(IoSource overlay, OverlayPosition position, int offsetX, int offsetY) {
        Preconditions.checkNotNull(overlay);
        this.content = overlay;
        this.position = position;
        this.x = offsetX;
        this.y = offsetY;
    }

    /**
     * @return the content
     */
    public IoSource getContent() {
        return content;
    }
    /**
     * @return the position
     */
    public OverlayPosition getPosition() {
        return position;
    }
    /**
     * @return the x
     */
    public int getX() {
        return x;
    }
    /**
     * @return the y
     */
    public int getY() {
        return y;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Uses the same FileUtils.fromContent conversion as equals, keeping hash codes consistent
        // with it.
        result = prime * result + ((content == null) ? 0 : FileUtils.fromContent(content).hashCode());
        result = prime * result + ((position == null) ? 0 : position.hashCode());
        result = prime * result + x;
        result = prime * result + y;
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        OverlaySettings other = (OverlaySettings) obj;
        if (content == null) {
            if (other.content != null) {
                return false;
            }
        }
        else if (!FileUtils.fromContent(content).equals(FileUtils.fromContent(other.content))) {
            return false;
        }
        // Identity comparison is enough for enum constants; a null position equals only another
        // null.
        if (position != other.position) {
            return false;
        }
        if (x != other.x) {
            return false;
        }
        if (y != other.y) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "OverlaySettings [content=" + content + ", position=" + position + ", x=" + x + ", y=" + y + "]";
    }



}
