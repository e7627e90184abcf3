package de.lanteno.media.components.telestream;

import de.lanteno.media.components.http.RestResource;

/**
 * One attachment of a Vantage job's inputs; it has the same fields as a media input.
 */
@RestResource
public class VantageJobInputsAttachment extends VantageJobInputsMedia {

  public VantageJobInputsAttachment() {
  }

  VantageJobInputsAttachment(VantageJobInputsAttachment src) {
    super(src);
  }
}
