/*
 * Command-line tool that writes sample file paths, relative to the sample store's root, to the
 * file named by the first argument. It loads the sample database from properties and checks that
 * the root directory is readable. It then collects every sample and logs their count and total
 * size. For each sample it lists the sample, then the sibling files whose names start with the
 * sample's name and are longer. The whole list is built in memory and written with a single
 * append.
 */
package de.lanteno.media.metadata;

import com.google.common.base.Preconditions;
import com.google.common.base.Predicates;
import com.google.common.base.Stopwatch;

import de.lanteno.base.LineSeparators;
import de.lanteno.content.ByteUnit;
import de.lanteno.content.FsNode;
import de.lanteno.content.Listing;
import de.lanteno.content.RegularFile;
import de.lanteno.content.StreamCopier;
import de.lanteno.file.FileUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SyncListWriter {

	public static void main(String[] args) {
		try {
			Preconditions.checkArgument(args.length > 0,
					"Must specify sync list file as argument");
			File file = new File(args[0]);
			Logger logger = LoggerFactory.getLogger(SyncListWriter.class);
			logger.info("Writing to sync list file " + file.getAbsolutePath());
			Stopwatch sw = Stopwatch.createStarted();
			SampleDb sdb = SampleDb.fromProperties();
			File baseFile = FileUtils.fromResource(sdb.getStore().getRoot());
			Preconditions.checkState(
					baseFile.isDirectory() && baseFile.canRead(), "basedir "
							+ baseFile + " does not seem to be accessible. "
							+ "Check if the volume is mounted.");
			logger.info("Looking for matching samples ...");
			List<RegularFile> samples = sdb.findSamples(Predicates.alwaysTrue());
			if (samples.isEmpty()) {
				logger.info("No matching samples found");
				// With no samples the JVM exits with status 0 before the output file is opened, so
				// no empty list file is created.
				System.exit(0);
			}
			long totalBytes = 0L;
			for (RegularFile smp : samples) {
				totalBytes += smp.getSize();
			}
			logger.info("Found {} matching samples, total size {}", samples.size(),
					ByteUnit.forBytes(totalBytes).format(totalBytes, 2));
			Writer w = new BufferedWriter(new FileWriter(file));
			StringWriter tw = new StringWriter();
			PrintWriter pw = new PrintWriter(tw);
			String list = null;
			try {
				for (RegularFile smp : samples) {
					pw.println(relativePath(baseFile, smp));
					try (Listing<RegularFile> dirContent = smp.getContainingFolder().listFiles()) {
						for (RegularFile f : dirContent) {
							String fn = f.getName();
							String name = smp.getName();
							// The length test keeps the sample itself out. For sample a.wav, a
							// sibling named a.wav.xml is listed, but a.wav is not listed a second
							// time.
							if (fn.startsWith(name) && fn.length() > name.length()) {
								pw.println(relativePath(baseFile, f));
							}
						}
					}
				}
				list = tw.toString();
				w.append(list);
			} finally {
				// Both writers are closed even when listing fails; closing w flushes the buffered
				// text to the file.
				StreamCopier.closeQuietly(pw);
				StreamCopier.closeQuietly(w);
			}
			logger.debug("Fetched file list to {} in {}", file, sw);
			logger.debug("File list:\n{}", list);
		} catch (Throwable t) {
			throw sneakyRethrow(t);
		}
	}

	private static String relativePath(final File base, RegularFile file) {
		// Converts the node to a java.io.File and hands both absolute paths to
		// LineSeparators.relativize, the file first and the base second.
		return LineSeparators.relativize(FileUtils.fromResource((FsNode) file)
				.getAbsolutePath(), base.getAbsolutePath());
	}

	// rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyRethrow(Throwable t) throws T {
		throw (T) t;
	}

}
