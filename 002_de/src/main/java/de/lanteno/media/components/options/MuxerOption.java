/*
 * Immutable pairing of a muxer descriptor with the file extension used for its output. Both parts
 * are required, and equality, hashing and toString all use both.
 */
package de.lanteno.media.components.options;

import com.google.common.base.Preconditions;

import de.lanteno.media.codec.Descriptor;

public class MuxerOption {

    private final Descriptor muxer;
    private final String fileExtension;

    public MuxerOption(Descriptor muxer, String fileExtension) {
        Preconditions.checkNotNull(muxer, "Muxer must not be null");
        Preconditions.checkNotNull(fileExtension, "File extension must not be null");
        this.muxer = muxer;
        this.fileExtension = fileExtension;
    }

    public MuxerOption(Descriptor muxer) {
        // Takes the descriptor's first tag as the extension, so the descriptor needs at least one
        // tag. A null muxer throws a NullPointerException here, before the null check with its
        // message runs.
        this(muxer, muxer.getTags().get(0));
    }

    public Descriptor getMuxer() {
        return muxer;
    }

    public String getFileExtension() {
        return fileExtension;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        MuxerOption other = (MuxerOption) o;
        if (!this.muxer.equals(other.muxer)) return false;
        return this.fileExtension.equals(other.fileExtension);
    }

    @Override
    public int hashCode() {
        // Combines both fields in the same way equals compares them, so equal options hash alike.
        int result = this.muxer.hashCode();
        result = 31 * result + this.fileExtension.hashCode();
        return result;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("MuxerOption{");
        sb.append("muxer=").append(this.muxer);
        sb.append(", fileExtension='").append(this.fileExtension).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
