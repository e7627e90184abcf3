/*
 * Merges cache accesses into one contiguous range: an access starting inside the range or exactly
 * at its end grows the range to cover it. A block at 100 of size 50 grows to 70 for an access at
 * 140 of length 30, but rejects an access at 151.
 */
package de.lanteno.readahead;

class Block {

  final long position;
  private long size;

  Block(CacheAccess cacheAccess) {
    this.position = cacheAccess.getPosition();
    this.size = cacheAccess.getLength();
  }

  boolean tryExtend(CacheAccess cacheAccess) {
    long thisEnd = this.position + this.size;
    if (cacheAccess.getPosition() >= this.position && cacheAccess.getPosition() <= thisEnd) {
      this.size += Math.max(0, cacheAccess.getPosition() + cacheAccess.getLength() - thisEnd);
      return true;
    }
    return false;
  }

  int getSize() {
    return (int)size;
  }

  @Override
  public String toString() {
    return "Block{" +
        "pos=" + position +
        ", size=" + size +
        ", end=" + (position + size) +
        '}';
  }
}
