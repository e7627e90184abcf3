/*
 * Prepares system properties and logging so the app runs from a source checkout, then calls
 * MediaTool.main. It walks up from the classpath root to the project folder, derives a sibling
 * release folder and, if a built app folder for the OEM id exists, points app name, main,
 * resources, splash, font, LUT and renderer-config properties into it. Properties already set by
 * the caller are kept, except those derived from the built app folder.
 */
package de.lanteno.mediatool;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.joran.JoranConfigurator;

import com.google.common.base.Throwables;

import de.lanteno.base.ClassUtils;
import de.lanteno.process.Platform;
import de.lanteno.file.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import org.slf4j.LoggerFactory;

/**
 * Development class to launch the MediaTool.
 * <p>
 * It performs some setup before calling 
 * the <code>MediaTool</code>'s main
 * method to launch the application.
 * </p>
 * <p>
 * Specifically it allows the same kind of resource 
 * access as when running the application as a packaged
 * installable.
 * </p>
 *
 */
public class Launcher
{
	public static void launch(String[] args)
	{
		File packageFolder = ClassUtils.getClassPathRoot(Launcher.class);
		
		// Walks up one parent at a time until the folder name matches; reaching the filesystem
		// root makes the loop end with null.
		while(packageFolder != null)
		{
			if ("de.lanteno.mediatool".equals(packageFolder.getName()))
			{
				break;
			}
			packageFolder = packageFolder.getParentFile();
		}
		
		if(packageFolder == null)
		{
			throw new IllegalStateException("Failed to find project directory 'de.lanteno.mediatool'");
		}

		// use the default identifier when none is provided (e.g. on the command line)
		String oemId = System.getProperty("lanteno.oem.id");
		// Later lookups, including the build folder path, rely on this property being set.
		if (oemId == null)
		{
			oemId = "lanteno";
			System.setProperty("lanteno.oem.id", oemId);
		}
			
		// The release folder is looked up two levels above the project folder.
		File packages = packageFolder.getParentFile().getParentFile();								
		File releaseDir = new File(packages, "kyno.release");
		File appBuildDir = new File(releaseDir, "build/app/unobfuscated/"+oemId);
		if (appBuildDir.exists())
		{
			File[] content = appBuildDir.listFiles(e -> !e.isHidden());
			// Exactly one non-hidden entry is required, since the app folder's own name is not
			// known here; zero, several or an unreadable folder all stop the launch.
			if (content == null || content.length != 1)
			{
				throw new IllegalStateException("Failed to find application directory for oem '"+oemId+"'");
			}
			File appFolder = content[0];
			
			File mainDir = new File(appFolder, "Contents");
			File resourcesDir = new File(mainDir, "Resources");
			// The app name is the folder name without its extension.
			System.setProperty("lanteno.app.name", FileUtils.removeExtension(appFolder.getName()));
			System.setProperty("lanteno.app.mainDir", mainDir.getAbsolutePath());
			System.setProperty("lanteno.app.resourcesDir", resourcesDir.getAbsolutePath());
			System.setProperty("lanteno.app.splash", new File(resourcesDir, "splash.png").getAbsolutePath());
			System.setProperty("lanteno.font.dir", new File(resourcesDir, "font").getAbsolutePath());
			System.setProperty("lanteno.lut.dir", new File(resourcesDir, "lut").getAbsolutePath());
			System.setProperty("xr.conf", new File(resourcesDir, "xhtmlrenderer.conf").getAbsolutePath());
		}
		else if(System.getProperty("lanteno.app.name") == null)
		{
			System.setProperty("lanteno.app.name", "Kyno");
		}

		if (System.getProperty("de.lanteno.developmentMode") == null)
		{
			System.setProperty("de.lanteno.developmentMode", "true");
		}
		
		// An explicitly configured logback file takes precedence; otherwise the context is reset
		// and reconfigured from a fixed file under the user's home.
		if (System.getProperty("logback.configurationFile") == null)
		{
			// initialize logback with the configuration file
			// from the user's home directory
			File home = new File(System.getProperty("user.home"));
			String configFile = new File(home, "lanteno/conf/logback.xml").getAbsolutePath();
			
			LoggerContext lc = (LoggerContext) LoggerFactory.getILoggerFactory();
			lc.reset();
			JoranConfigurator configurator = new JoranConfigurator();
			try (InputStream configurationStream = new FileInputStream(configFile)) 
			{
				configurator.setContext(lc);
				configurator.doConfigure(configurationStream);
			} 
			catch (Exception e) {
				// A missing or invalid config file stops the launch with an unchecked exception.
				Throwables.propagate(e);
			}
		}
		
		System.setProperty("apple.laf.useScreenMenuBar", "true");
		// Screen-size UI scaling is switched off on all platforms except Mac.
		if (!Platform.isMac())
		{
			System.setProperty("sun.java2d.uiScale.enabled", "false");
		}
		MediaTool.main(args);
	}
}
