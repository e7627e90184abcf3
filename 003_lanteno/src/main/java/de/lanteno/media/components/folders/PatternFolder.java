/*
 * Detects a media folder layout by matching subfolder names against sequences of regular
 * expressions, one expression per directory level. A format is built through create, which
 * registers it together with the longest pattern's segment count. Detection succeeds only when
 * every pattern can be walked depth-first from the folder, recursing into each child whose name
 * matches the current segment. Symlinked folders count as having no children. Matching folders are
 * wrapped in a PathFormatContainer.
 */
package de.lanteno.media.components.folders;

import com.google.common.collect.Lists;

import de.lanteno.content.Folder;
import de.lanteno.content.ResourceException;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class PatternFolder extends MediaFormat {

	private List<PathPattern> patterns;

	public static class PathPattern {
		private final LinkedList<String> segments;

		public PathPattern(String... names) {
			this.segments = Lists.newLinkedList();
			Collections.addAll(this.segments, names);
		}

		public PathPattern(List<String> names) {
			this.segments = Lists.newLinkedList();
			this.segments.addAll(names);
		}

		public LinkedList<String> getSegments() {
			return segments;
		}
	}

	protected PatternFolder(String name, List<PathPattern> patterns, List<String> extensions) {
		super(name, extensions);
		this.patterns = patterns;
	}

	public static MediaFormat create(String name, List<PathPattern> patterns, List<String> extensions) {
		PatternFolder folder = new PatternFolder(name, patterns, extensions);
		MediaFormat.register(name, folder, maxSegmentCount(patterns));
		return folder;
	}

	public static MediaFormat createDefault(String name, List<PathPattern> patterns) {
		return create(name, patterns, null);
	}

	/**
	 * Longest pattern length, or 0 for an empty list; for example, patterns of 4 and 2 segments
	 * give 4.
	 */
	protected static int maxSegmentCount(List<PathPattern> patterns) {
		return patterns.stream()
				.map(p -> p.segments.size()).max(Integer::compare)
				.orElse(0);
	}

	@Override
	public MediaContainer newFolder(Folder folder) {
		return new PathFormatContainer(folder, this);
	}

	@Override
	protected boolean detect(Folder folder) {
		// allMatch over an empty pattern list yields true, so a format without patterns matches
		// any folder.
		return patterns.stream().allMatch(p-> matchFrom(folder, p, 0));
	}

	protected boolean matchesSegments(Folder folder, PathPattern pattern) {
		return matchFrom(folder, pattern, 0);
	}

	private List<Folder> listChildren(Folder directory) {
		// Returning no children means matching never descends through a link.
		if (directory.isSymlink()) {
			return Collections.emptyList();
		}

		try (Stream<Folder> s = directory.listSubfolders().stream()) {
			return s.collect(Collectors.toList());
		} catch (ResourceException e) {
			// Listing failures become unchecked exceptions and abort the whole detection.
			throw new RuntimeException("Error checking " + name + " folder structure", e);
		}
	}

	private boolean matchFrom(Folder current, PathPattern p, int index) {
		// Exit condition: If we have successfully matched every segment in the pattern
		LinkedList<String> segments = p.getSegments();
		// Reaching the end means each segment matched along one path, and a zero-segment pattern
		// matches at once.
		if (index == segments.size()) {
			return true;
		}

		List<Folder> children = listChildren(current);

		// Check if any child matches the current segment pattern
		return children.stream()
				.filter(child -> child.getName().matches(segments.get(index)))
				.anyMatch(matchingChild -> matchFrom(matchingChild, p, index + 1));
	}

	public List<PathPattern> getPatterns() {
		return patterns;
	}
}
