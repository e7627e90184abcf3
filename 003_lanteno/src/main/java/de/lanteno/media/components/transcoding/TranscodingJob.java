/*
 * Bundles what one transcoding run needs: the source, preset options, input files, primary and
 * auxiliary outputs, and the engine and progressListener values.
 */
package de.lanteno.media.components.transcoding;

import de.lanteno.content.Entry;
import de.lanteno.content.FileObject;
import de.lanteno.media.components.SourceItem;
import de.lanteno.media.components.i18n.Translator;
import de.lanteno.media.components.metadata.DescriptiveMetaData;

import java.util.Collections;
import java.util.List;

public class TranscodingJob {

  final SourceItem engine;
  final Entry source;
  final Preset options;
  final List<FileObject> inputs;
  final List<Entry> outputs;
  final List<Entry> auxiliaryOutputs;
  final DescriptiveMetaData progressListener;

  public TranscodingJob(
      SourceItem engine,
      Entry source,
      Preset options,
      List<FileObject> inputs,
      List<Entry> outputs,
      List<Entry> aux,
      DescriptiveMetaData progressListener) {
    this.engine = engine;
    this.source = source;
    this.options = options;
    // The lists are wrapped as read-only views. A null list therefore throws here, and later
    // changes to the caller's lists still show through.
    this.inputs = Collections.unmodifiableList(inputs);
    this.outputs = Collections.unmodifiableList(outputs);
    this.auxiliaryOutputs = Collections.unmodifiableList(aux);
    this.progressListener =progressListener;
  }

  /**
   * Formats a translated message from the engine item's name and the source name.
   */
  public String getDescription() {
    return Translator.format("Transcoding.Job.Description.Converting", engine.getItem().getName(), source.getName());
  }

}
