/*
 * The only delimiter is a tab: toString yields the tab, and name() yields TABS.
 */
package de.lanteno.media.components.ale;

enum FieldDelimiter {

  TABS("\t");

  private final String delimiter;

  FieldDelimiter(final String delimiter) {
    this.delimiter = delimiter;
  }

  @Override public String toString() {
    return delimiter;
  }
}
