/*
 * Orders index requests by descending priority: y is compared to x, so priority 10 sorts before 3.
 */
package de.lanteno.media.components.index;

import java.util.Comparator;

final class RequestPriorityComparator implements Comparator<IndexRequest> {

   public int compareRequests(IndexRequest x, IndexRequest y) {

      return new Integer(y.getPriority()).compareTo(x.getPriority());
      
   }
   
   @Override
   public int compare(final IndexRequest x, final IndexRequest y) {
      return compareRequests(x, y);
   }
}
