/*
 * Command-line tool that reads a license XML file named by its single argument and turns it into a
 * License. It starts an injection container, gets the container's LicenseStore, and stores the
 * license there in encoded form. The container is disposed before the JVM exits.
 */
package de.lanteno.mediatool;

import com.google.common.base.Preconditions;

import de.lanteno.file.FileUtils;
import de.lanteno.mediatool.playback.ComponentModule;
import de.lanteno.inject.Container2;
import de.lanteno.support.license.License;
import de.lanteno.support.license.LicenseStore;
import de.lanteno.support.license.LicenseXml;
import de.lanteno.xml.XmlFiles;

import java.io.File;

public class LicenseImporter {

	public static void main(String[] args) {
		
		// Exactly one argument is required; any other count throws IllegalArgumentException.
		Preconditions.checkArgument(args.length == 1, "Needs location of license xml");
		File f = new File(args[0]);
		
		// Fails early with the path in the message if the file does not exist.
		Preconditions.checkArgument(f.exists(), "License file " + f + " not found");
		License l = LicenseXml.fromXml(
			XmlFiles.readDocument(FileUtils.toContent(f), "UTF-8", false).getRootElement()
		); 
		
		Container2 injector = new Container2().addModule(new ComponentModule(true));
		injector.run();
		
		LicenseStore store = injector.getInstance(LicenseStore.class);
		store.setLicense(store.encodeLicense(l));
		injector.dispose();
		System.out.println("Imported license from " + f);
		
		// System.exit ends the JVM even if other non-daemon threads are still running.
		System.exit(0);
	}

}
