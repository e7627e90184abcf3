/*
 * Holds the result of scanning export entries: whether any subclip markers overlap, whether any
 * entry is rejected, and the best rating found. Values are collected on the nested mutable
 * Builder, whose getters let the scanner read back what it has set so far. build() then copies
 * them once into this object.
 */
package de.lanteno.media.components.fcpxml.export;

import de.lanteno.media.components.metadata.Rating;

public class RatingSummary {
  
  private final boolean overlapping;
  private final boolean rejected;
  private final Rating rating;

  public RatingSummary(Builder builder) {
    
    this.overlapping = builder.overlapping;
    this.rejected = builder.rejected;
    this.rating = builder.rating;
  }

  public boolean isOverlapping() {
    return overlapping;
  }

  public boolean isRejected() {
    return rejected;
  }

  public Rating getRating() {
    return rating;
  }

  static Builder builder() {
    return new Builder();
  }

  /**
   * Starts with both flags false and no rating, and each setter returns the builder so calls can
   * be chained.
   */
  static class Builder {
    
    private boolean overlapping = false;
    private boolean rejected = false;
    private Rating rating = null;

    private Builder() {
    }
    
    public Builder setOverlapping(boolean overlapping) {
      this.overlapping = overlapping;
      return this;
    }
    
    public boolean isOverlapping() {
      return this.overlapping;
    }
    
    public Builder setRejected(boolean rejected) {
      this.rejected = rejected;
      return this;
    }
    
    public boolean isRejected() {
      return this.rejected;
    }
    
    public Builder setRating(Rating rating) {
      this.rating = rating;
      return this;
    }
    
    public Rating getRating() {
      return this.rating;
    }
    
    RatingSummary build() {
      return new RatingSummary(this);
    }
  }
  
}
