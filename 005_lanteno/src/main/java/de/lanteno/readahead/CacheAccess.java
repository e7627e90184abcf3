package de.lanteno.readahead;

/**
 * One read request as the adaptive policy records it: where it started and how many bytes it
 * asked for.
 */
class CacheAccess {

  private final long position;
  private final int length;

  CacheAccess(long position, int length) {
    this.position = position;
    this.length = length;
  }

  long getPosition() {
    return position;
  }

  int getLength() {
    return length;
  }

  @Override
  public String toString() {
    return "CacheAccess{pos=" + position + ", length=" + length + '}';
  }
}
