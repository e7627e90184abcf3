/*
 * Enumerates direct-prediction modes, each tied to the integer that getValue returns.
 */
package de.lanteno.ffmpeg;

public enum DirectPredictionMode {
   NONE(0),
   SPATIAL(1),
   TEMPORAL(2),
   AUTO(3);

   private final int value;
   DirectPredictionMode(int value){
      this.value = value;
   }

   public int getValue() {
      return value;
   }
}
