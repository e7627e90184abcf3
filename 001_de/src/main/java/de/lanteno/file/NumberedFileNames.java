/*
 * Generates numbered sibling names for a base file, starting at 2; FileUtils uses them as
 * candidates when searching for a free file name.
 */
package de.lanteno.file;

import static com.google.common.base.Preconditions.checkNotNull;

import com.google.common.base.Function;

import java.io.File;

class NumberedFileNames implements Function<Integer, File> {
	private final File baseFile;

	NumberedFileNames(File baseFile) {
		checkNotNull(baseFile);
		this.baseFile = baseFile;
	}

	public File numberedFile(Integer i) {
		String ext = FileUtils.getExtension(baseFile.getName());

		// Index i yields number i + 2 before the extension: for report.txt, 0 gives "report
		// (2).txt"; with no extension it gives "report (2)".
		return new File(baseFile.getParentFile(),
				FileUtils.removeExtension(baseFile.getName()) + " (" + (i + 2) + ")" + (ext != null ? '.' + ext : ""));
	}

	@Override
	public File apply(Integer i) {
		return numberedFile(i);
	}
}
