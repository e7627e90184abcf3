/*
 * Mirrors the remote sample store into a local directory by running rsync as an external process,
 * configured entirely from system properties with defaults. When a list file name is given, that
 * list is first copied from the remote into a temp file and then passed as --files-from, so only
 * the listed paths are fetched; otherwise everything is synced. Both rsync runs echo their merged
 * output to standard out.
 */
package de.lanteno.media.metadata;

import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;

import de.lanteno.process.Platform;
import de.lanteno.process.ProcessCommand;

import java.io.File;
import java.nio.file.Files;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tool to sync the local sample db with the sample db master via rsync.
 */
public class SampleDbSync {
	
	@SneakyThrows
	public static void syncSamples(String[] args) {
		Logger LOG = LoggerFactory.getLogger(SampleDbSync.class);
		
		Stopwatch stopwatch = Stopwatch.createStarted();
		
		// obtaining arguments
		String master = System.getProperty("lp.samples.master", "admin@samples-host.example::samples");
		String fileListFile = System.getProperty("lp.samples.fileListFile");
		
		String passwordFilePath = System.getProperty("lp.samples.passwordFile", System.getProperty("user.home") + "/.rsync/auth.stor.admin.txt");
		
		File localTarget = new File(System.getProperty("lp.samples.target", SampleDb.DEFAULT_LOCATION));
		LOG.info("Fetching from {} into {}", master, localTarget);
		
		// An existing but non-writable directory also lands here; mkdirs then returns false, so
		// the check throws IllegalStateException before any sync.
		if (!localTarget.isDirectory() || !Files.isWritable(localTarget.toPath()))
			Preconditions.checkState(localTarget.mkdirs(), "local target dir " + localTarget + " is neither an existing writable directory nor could it be created");
		
		// sync listfile from remote to local temp file
		
		File listFile = null;
		if (fileListFile == null)
			LOG.info("No file list file specified. Syncing all. If that is not what you want to do, set the system property lp.samples.fileListFile");
		else {
			listFile = File.createTempFile("sample-db-fetchlist", ".tmp");
			
			ProcessCommand fetchListCmd = new ProcessCommand(rsyncCommand(), "-av", "--progress");
			if (passwordFilePath != null) {
				fetchListCmd.addArgument("--password-file");
				fetchListCmd.addArgument(toRsyncPath(passwordFilePath));
			}
			// The list path is taken relative to the remote location, joined with a slash.
			fetchListCmd.addArgument(master + "/" + fileListFile);
			fetchListCmd.addArgument(toRsyncPath(listFile.getAbsolutePath()));
			
			fetchListCmd.setRedirectErrors(true);
			fetchListCmd.setOutputListener(s -> System.out.println(s));
			LOG.info("Syncing file list with command line {}", fetchListCmd.toCommandLine());
			fetchListCmd.call();
			LOG.debug("Fetched file list to {}", listFile);
		}
		
		// sync samples from remote
		ProcessCommand syncDbCmd = new ProcessCommand(rsyncCommand(), "-avz", "--progress");
		if (fileListFile != null) {
			// listFile is set whenever fileListFile is non-null, because both branches test the
			// same property.
			syncDbCmd.addArgument("--files-from=" + toRsyncPath(listFile.getAbsolutePath()));
		}
		if (passwordFilePath != null) {
			syncDbCmd.addArgument("--password-file");
			syncDbCmd.addArgument(toRsyncPath(passwordFilePath));
		}
		// The trailing slash makes rsync copy the remote contents straight into the target rather
		// than into a subfolder.
		syncDbCmd.addArgument(master + "/");
		syncDbCmd.addArgument(toRsyncPath(localTarget.getAbsolutePath()));
		
		syncDbCmd.setRedirectErrors(true);
		syncDbCmd.setOutputListener(s -> System.out.println(s));
		LOG.info("Syncing sampledb content with command line {}", syncDbCmd.toCommandLine());
		syncDbCmd.call();
	}
	
	private static String rsyncCommand() {
		return Platform.isWindows() ? "c:/msys64/usr/bin/rsync" : "rsync";
	}
	
	/**
	 * On Windows a path becomes the msys style the rsync binary expects, e.g. C:\data\x turns into
	 * /C/data/x; elsewhere it is returned unchanged.
	 */
	private static String toRsyncPath(String path) {
		return Platform.isWindows() ? 
				"/" + path.replace("\\", "/").replace(":", "") 
				: path;
	}
}
