/*
 * Holds OutputPlanner's telecine outcome: doubling, telecine and its pattern; doubling makes the
 * frame multiplier 2.
 */
package de.lanteno.media.components.options;

class TelecineDecision {
  final boolean doubled;
  final boolean telecined;
  final String pattern;

  int getFrameMultiplier() {
    return doubled ? 2 : 1;
  }

  TelecineDecision(boolean doubled, boolean telecined, String pattern) {
    this.doubled = doubled;
    this.telecined = telecined;
    this.pattern = pattern;
  }
}
