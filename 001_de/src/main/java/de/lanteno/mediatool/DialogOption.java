/*
 * Describes one OptionDialog button: its label, its hover tooltip and the CleanupAction values
 * that become the dialog result when it is chosen.
 */
package de.lanteno.mediatool;

import com.google.common.base.Preconditions;

import java.util.Arrays;

/**
 * Class for adding buttons to an {@link OptionDialog}.
 *
 */
public class DialogOption {
	
	public DialogOption(String label, String tooltip, CleanupAction... options) {
		// An empty array is allowed, and a null element throws IllegalArgumentException.
		Preconditions.checkArgument(Arrays.stream(options).noneMatch(o -> o == null), "No null option allowed");
		this.label = label;
		this.options = options;
		this.tooltip = tooltip;
	}
	
	String label;

	CleanupAction[] options;
	
	String tooltip;
}
