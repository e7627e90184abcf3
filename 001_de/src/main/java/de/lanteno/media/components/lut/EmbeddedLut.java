/*
 * A LutItem identified only by its id, with a settable title, that reports no gamut, output gamut,
 * curve or color space. Equality and hash code depend on the id alone, so two instances with the
 * same id but different titles are equal.
 */
package de.lanteno.media.components.lut;

import de.lanteno.content.ByteSource;
import de.lanteno.content.RegularFile;

import java.util.Optional;

public class EmbeddedLut implements LutItem {

  private final String id;

  private String title;

  public EmbeddedLut(String id) {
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

  public void setTitle(String title) {
    this.title = title;
  }

  public RegularFile getSource2() {
    throw new UnsupportedOperationException("not yet implemented");
  }

  @Override
  public ByteSource getSource() {
    throw new UnsupportedOperationException("not yet implemented");
  }

  @Override
  public Optional<ColorGamut> getGamut() {
    // All four color queries return an empty Optional, so callers get no detected gamut or curve
    // for this kind of item.
    return Optional.empty();
  }

  @Override
  public Optional<ColorGamut> getOutputGamut() {
    return Optional.empty();
  }

  @Override
  public Optional<TransferCurve> getCurve() {
    return Optional.empty();
  }

  @Override
  public Optional<TransferCurve> getColorSpace() {
    return Optional.empty();
  }

  @Override
  public String toString() {
    return "EmbeddedLut{" + "id='" + id + '\'' + ", title='" + title + '\'' + '}';
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }

    EmbeddedLut that = (EmbeddedLut) o;

    // Null ids are allowed: two instances that both have a null id are equal, which matches
    // hashCode mapping a null id to 0.
    return getId() != null ? getId().equals(that.getId()) : that.getId() == null;
  }

  @Override
  public int hashCode() {
    return getId() != null ? getId().hashCode() : 0;
  }
}
