package de.lanteno.media.av.pipeline;

import de.lanteno.io.FileTarget;
import de.lanteno.io.WriteOption;
import de.lanteno.media.codec.Descriptor;
import de.lanteno.media.av.common.Duration2;
import de.lanteno.property.Property2;

import java.util.Date;
import java.util.List;

/**
 * Most settings are returned as Property2 holders, not as plain values.
 */
public interface MediaStreamSettings extends StreamFilterHost {

  Property2<Boolean> isEnabled();
  
  Property2<Boolean> isLive();
  
  Property2<FileTarget> getLevel();
  
  Property2<Boolean> isSeekable();
  
  List<StreamPacketInfo> getStreams2();
  
  String getName2();
  
  Property2<WriteOption> getMetadata();
  
  Property2<Descriptor> getSampleType();
  
  Property2<Duration2> getDescriptor();
  
  Property2<Date> getTimestamp();
  
  Property2<List<StreamConfig>> getStreamConfigs();
  
}
