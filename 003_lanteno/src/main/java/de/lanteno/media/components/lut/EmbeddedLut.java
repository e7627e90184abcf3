/*
 * Represents a LUT known only by an id and an optional title, with no readable content: asking for
 * its file or source throws UnsupportedOperationException, and every gamut and curve query returns
 * an empty Optional. Equality and hashing use only the id, so two instances with the same id but
 * different titles are equal.
 */
package de.lanteno.media.components.lut;

import de.lanteno.content.Entry;
import de.lanteno.content.InputSource2;

import java.util.Optional;

public class EmbeddedLut implements Lut {
    private final String id;
    /**
     * Stays null until setTitle is called, and toString then prints 'null'.
     */
    private String title;

    public EmbeddedLut(final String id) {
        super();
        this.id = id;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getTitle() {
        return title;
    }

    public void setTitle(final String title) {
        this.title = title;
    }

    public Entry getFile() {
        throw new UnsupportedOperationException("not yet implemented");
    }

    @Override
    public InputSource2 getSource() {
        throw new UnsupportedOperationException("not yet implemented");
    }

    @Override
    public Optional<ColorGamut> getGamut() {
        return Optional.empty();
    }

    @Override
    public Optional<ColorGamut> getTargetGamut() {
        return Optional.empty();
    }

    @Override
    public Optional<TransferCurve> getCurve() {
        return Optional.empty();
    }

    @Override
    public Optional<TransferCurve> getTargetCurve() {
        return Optional.empty();
    }


    @Override
    public String toString() {
        return "EmbeddedLut{" +
                "id='" + id + '\'' +
                ", title='" + title + '\'' +
                '}';
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        final EmbeddedLut that = (EmbeddedLut) o;

        // Two null ids count as equal; the title is ignored, so a hash-based set keeps one entry
        // per id.
        return getId() != null ? getId().equals(that.getId()) : that.getId() == null;
    }

    @Override
    public int hashCode() {
        return getId() != null ? getId().hashCode() : 0;
    }

}
