/*
 * Element interface combining stream-filter hosting with enable, live and seek flags, metadata,
 * timing and per-stream configuration; getStreams2 and getName2 return plain values.
 */
package de.lanteno.media.av.pipeline;

import de.lanteno.io.FileTarget;
import de.lanteno.content.WriteOption;
import de.lanteno.media.codec.Descriptor;
import de.lanteno.media.av.time.Timecode;
import de.lanteno.attribute.Attribute2;

import java.util.Date;
import java.util.List;

/**
 * Most settings are returned as Attribute2 holders, not as plain values.
 */
public interface MediaStreamSettings extends StreamFilterHost {

  Attribute2<Boolean> isEnabled();
  
  Attribute2<Boolean> isLive();
  
  Attribute2<FileTarget> getLevel();
  
  Attribute2<Boolean> isSeekable();
  
  List<StreamPacketInfo> getStreams2();
  
  String getName2();
  
  Attribute2<WriteOption> getMetadata();
  
  Attribute2<Descriptor> getSampleType();
  
  Attribute2<Timecode> getDescriptor();
  
  Attribute2<Date> getTimestamp();
  
  /**
   * Holder of the StreamConfig list, one entry per configured stream.
   */
  Attribute2<List<StreamConfig>> getStreamConfigs();
  
}
