/*
 * Describes an overlay by its content source, an anchor corner and x and y values; all are fixed
 * at construction because there are no setters. Equality and hashing compare the content through
 * FileUtils.fromContent rather than comparing the IoSource objects. So two distinct sources that
 * map to equal values count as the same overlay.
 */
package de.lanteno.media.components.options;

import com.google.common.base.Preconditions;

import de.lanteno.content.IoSource;
import de.lanteno.file.FileUtils;

public class OverlaySettings {

    private IoSource content;
    private OverlayPosition position;
    private int x;
    private int y;

    public OverlaySettings(IoSource content, OverlayPosition position, int x, int y) {
        // Only content is checked; position may be null, and equals and hashCode handle that.
        Preconditions.checkNotNull(content);
        this.content = content;
        this.position = position;
        this.x = x;
        this.y = y;
    }

    public IoSource getContent() {
        return content;
    }

    public OverlayPosition getPosition() {
        return position;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Hashes the converted content, matching the conversion equals uses, so equal settings
        // keep equal hashes.
        result = prime * result + ((content == null) ? 0 : FileUtils.fromContent(content).hashCode());
        result = prime * result + ((position == null) ? 0 : position.hashCode());
        result = prime * result + x;
        result = prime * result + y;
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        OverlaySettings other = (OverlaySettings) obj;
        if (content == null) {
            if (other.content != null)
                return false;
        } else if (!FileUtils.fromContent(content).equals(FileUtils.fromContent(other.content))) {
            return false;
        }
        // Identity comparison is enough for enum constants, and it also treats two null positions
        // as equal.
        if (position != other.position)
            return false;
        if (x != other.x)
            return false;
        if (y != other.y)
            return false;
        return true;
    }

    @Override
    public String toString() {
        return "OverlaySettings [content=" + content + ", position=" + position + ", x=" + x + ", y=" + y + "]";
    }
}
