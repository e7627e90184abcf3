/*
 * Keeps the last capacity cache accesses and derives statistics from them: the mean request
 * length, and the mean and largest size of blocks built by merging overlapping or adjacent
 * accesses.
 */
package de.lanteno.readahead;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public class RecentBlockStats {

  /** Number of most recent accesses that are kept */
  private final int capacity;
  private final Queue<CacheAccess> recentAccesses = new LinkedList<>();

  RecentBlockStats(int capacity) {
    this.capacity = capacity;
  }

  void add(CacheAccess cacheAccess) {
    // Once the window holds more than capacity accesses, the oldest one is evicted.
    recentAccesses.add(cacheAccess);
    if (recentAccesses.size() > capacity)
      recentAccesses.remove();
  }

  public int averageBlockSize() {
    var blocks = buildBlocks();
    // The sum is divided by the block count, so with no recorded accesses this throws
    // ArithmeticException; averageRequestSize behaves the same way.
    return blocks.stream().map(Block::getSize).reduce(0, Integer::sum) / blocks.size();
  }

  public int averageRequestSize() {
    return recentAccesses.stream().map(CacheAccess::getLength).reduce(0, Integer::sum) / recentAccesses.size();
  }

  public int maxBlockSize() {
    return buildBlocks().stream().map(Block::getSize).reduce(0, Integer::max);
  }

  /**
   * Greedy merge in access order: each access extends the first block that accepts it, otherwise
   * it starts a new block. Blocks are never merged with each other, so accesses 20+10 then 0+10
   * stay two blocks.
   */
  private List<Block> buildBlocks() {
    List<Block> blocks = new ArrayList<>();
    for (var cacheAccess : recentAccesses) {
      boolean added = false;
      for (var candidate : blocks) {
        if (candidate.tryExtend(cacheAccess)) {
          added = true;
          break;
        }
      }
      if (!added)
        blocks.add(new Block(cacheAccess));
    }
    return blocks;
  }

}
