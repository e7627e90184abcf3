/*
 * Creates the resource objects for texts, images, bundles, sounds and messages, all loading
 * through one shared ResourceClassLoader. Messages can also be read from a config folder under the
 * user's home.
 */
package de.lanteno.mediatool;

import com.google.common.base.Strings;

import de.lanteno.base.BundleResources;
import de.lanteno.base.IconProvider;
import de.lanteno.base.LocalizedResources;
import de.lanteno.base.MessageLoader;
import de.lanteno.base.MessageResources;
import de.lanteno.base.ResourcesFactory;
import de.lanteno.base.SoundResources;

import java.io.File;

class ResourceFactory implements ResourcesFactory
{
	/**
	 * One loader instance is shared by every resource object this factory creates.
	 */
	ResourceClassLoader storage = new ResourceClassLoader();
	
	@Override
	public LocalizedResources createTexts(String folder)
	{
		return new LocalizedResources(storage, folder);
	}
	
	@Override
	public IconProvider createImages(String folder)
	{
		return new de.lanteno.swing.SwingIconProvider(storage, folder);
	}
	
	@Override
	public BundleResources createBundles(String folder)
	{
		return new BundleResources(storage, folder);
	}

	@Override
	public SoundResources createSounds(String file)
	{
		return new SoundResources(storage, file);
	}
	
	@Override
	public MessageResources createMessages(String file)
	{
		String home = System.getProperty("user.home");

		String oemId = System.getProperty("lanteno.oem.id");
		String messagesFolder = "lanteno/conf/kyno/";
		// A null or empty OEM id leaves the base folder; an id of "x" appends "x/".
		if(!Strings.isNullOrEmpty(oemId))
		{
			messagesFolder += oemId+"/";
		}
		// if an OEM has been detected we try to find the messages there
		File configDir = new File(home, messagesFolder);
		// The folder path is passed only when it exists; otherwise null is given and the loader
		// gets no external folder.
		return MessageLoader.create(storage, file, configDir.exists() ? configDir.getAbsolutePath() : null);
	}

}
