/*
 * Builds the plain-text configuration report shown by ConfigDetailsDialog. The sections come in
 * fixed order: install location, core count, saved preferences, JVM system properties, environment
 * variables and system_profiler output. Each list is sorted by key and written as key=value lines.
 * Only the profiler step catches failures; it logs them and leaves its section out.
 */
package de.lanteno.mediatool;

import de.lanteno.base.LineSeparators;
import de.lanteno.storage.DataStore;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SystemReport {
	
	private static Logger log = LoggerFactory.getLogger(SystemReport.class.getName());
	
	public static String buildReport(DataStore settings) {
		
		final StringBuilder report = new StringBuilder();
		
		{
			// The location is the path of the code source MediaTool was loaded from, such as its
			// jar file or classes folder.
			final File file = new File(MediaTool.class.getProtectionDomain().getCodeSource().getLocation().getFile());
			report.append("Installation location:");
			report.append(LineSeparators.lineSeparator());
			report.append(file.getAbsolutePath());
			report.append(LineSeparators.lineSeparator());
			report.append(LineSeparators.lineSeparator());
		}
		
		{
			report.append("Number of cores: " + Runtime.getRuntime().availableProcessors());
			report.append(LineSeparators.lineSeparator());
			report.append(LineSeparators.lineSeparator());
			
		}
		
		{
			report.append("Preferences:");
			report.append(LineSeparators.lineSeparator());
			Map<String,Object> raw = settings.getAll();
			// Copying the keys into a TreeSet sorts them alphabetically, and the values are read
			// back from the same map.
			for (String key : new TreeSet<String>(raw.keySet())) {
				// Keys starting with browsePanel., navigator.expandedPaths or
				// navigator.lastSelection are left out. For example, navigator.lastSelectionPath
				// is skipped while navigator.selectOnDeviceConnect is listed.
				if (!key.startsWith("browsePanel.") && !key.startsWith("navigator.expandedPaths") && !key.startsWith("navigator.lastSelection")) {
					report.append(key + "=" + raw.get(key));
					report.append(LineSeparators.lineSeparator());
				}
			}
		}
		
		{
			report.append(LineSeparators.lineSeparator());
			report.append(LineSeparators.lineSeparator());
			
			final List<String> keys = new ArrayList<String>();
			final Properties properties = System.getProperties();
			
			for (Iterator<Object> i = properties.keySet().iterator(); i.hasNext();) {
				keys.add((String) i.next());
			}
			
			Collections.sort(keys);
			
			report.append("System properties:");
			report.append(LineSeparators.lineSeparator());
			report.append(LineSeparators.lineSeparator());
			
			for (String key : keys) {
				report.append(key);
				report.append("=");
				report.append(properties.getProperty(key));
				report.append(LineSeparators.lineSeparator());
			}
		}
		
		{
			Map<String,String> env = System.getenv();
			
			// The keys are copied into a list because System.getenv returns an unmodifiable map,
			// which cannot be sorted in place.
			List<String> keys = new ArrayList<>(env.keySet());
			Collections.sort(keys);
			
			report.append(LineSeparators.lineSeparator());
			report.append("Environment variables:");
			report.append(LineSeparators.lineSeparator());
			report.append(LineSeparators.lineSeparator());
			
			for (String key : keys) {
				report.append(key);
				report.append("=");
				report.append(env.get(key));
				report.append(LineSeparators.lineSeparator());
			}
		}
		
		{
			report.append(LineSeparators.lineSeparator());
			report.append(LineSeparators.lineSeparator());
			SystemProfilerCommand systemProfilerCommand = new SystemProfilerCommand();
			try {
				// call() runs the external process. Any exception is caught below and logged, and
				// the report is then returned without profiler output.
				report.append((String) systemProfilerCommand.call());
			} catch (Exception e) {
				log.warn("error calling system_profiler", e);
			}
		}
		
		return report.toString();
	}
	
}
