/*
 * Immutable holder for one primitive flag and one flag that may be null.
 */
package de.lanteno.media.components.index;

class FlagPair {
  public final boolean flag;
  public final Boolean nullableFlag;
  
  FlagPair(boolean flag, Boolean nullableFlag) {
    this.flag = flag;
    this.nullableFlag = nullableFlag;
  }
}
