/*
 * Bundles a source item, an output file, a preset, three file lists and descriptive metadata for
 * one transcode run. getDescription builds a localized message from the source item's name and the
 * output file's name.
 */
package de.lanteno.media.components.transcode;

import de.lanteno.content.FsNode;
import de.lanteno.content.RegularFile;
import de.lanteno.media.components.SourceItem;
import de.lanteno.media.components.i18n.Localizer;
import de.lanteno.media.components.metadata.DescriptiveMetaData;

import java.util.Collections;
import java.util.List;

public class TranscodeJob {
	final SourceItem input;
	final RegularFile output;
	final Preset profile;
	final List<FsNode> inputs;
	final List<FsNode> extraInputs;
	final List<RegularFile> outputs;
	final DescriptiveMetaData settings;
	
	public TranscodeJob(SourceItem input, RegularFile output, Preset profile, List<FsNode> inputs, List<FsNode> extraInputs,
			List<RegularFile> outputs, DescriptiveMetaData settings) {
		this.input = input;
		this.output = output;
		this.profile = profile;
		// The lists are wrapped as read-only views, not copied, so later changes to the caller's
		// lists show through; a null list throws NullPointerException.
		this.inputs = Collections.unmodifiableList(inputs);
		this.extraInputs = Collections.unmodifiableList(extraInputs);
		this.outputs = Collections.unmodifiableList(outputs);
		this.settings = settings;
	}

	public String getDescription() {
		return Localizer.format("Transcoding.Job.Description.Converting", input.getItem().getName(), output.getName());
	}
}
