/*
 * Prepares a development launch and then hands over to MediaTool.main. It finds the project
 * directory from this class's location, derives paths from it and sets system properties for the
 * app name, resource directories, development mode, logging and UI. These must be set before the
 * main entry runs, since it reads them at startup. The caller's arguments are passed on with a
 * warn-level license check mode appended.
 */
package de.lanteno.mediatool;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.joran.JoranConfigurator;

import com.google.common.base.Throwables;

import de.lanteno.base.ReflectionUtils;
import de.lanteno.ffmpeg.license.ComplianceLevel;
import de.lanteno.platform.Platform;
import de.lanteno.storage.filevolume.FileNames;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.stream.Stream;

import org.slf4j.LoggerFactory;

public class Launcher {

    public static void launch(String[] args) {

        // Walks up from this class's location to the directory named de.lanteno.mediatool. It
        // fails if no ancestor has that name.
        File projectDir = ReflectionUtils.getClassLocation(Launcher.class);
        while (projectDir != null && !"de.lanteno.mediatool".equals(projectDir.getName())) {
            projectDir = projectDir.getParentFile();
        }
        if (projectDir == null) {
            throw new IllegalStateException("Failed to find project directory 'de.lanteno.mediatool'");
        }

        // An unset OEM id gets a default, written back so that later reads of the property see the
        // same value.
        String oemId = System.getProperty("lanteno.oem.id");
        if (oemId == null) {
            oemId = "lanteno";
            System.setProperty("lanteno.oem.id", oemId);
        }

        // The release directory sits beside the project directory's parent, two levels up.
        File kynoDir = new File(projectDir.getParentFile().getParentFile(), "kyno.release");

        File unobfuscatedDir = new File(kynoDir, "build/app/unobfuscated/" + oemId);
        // When this build output exists, it must hold exactly one non-hidden entry, which is taken
        // as the application directory; otherwise the launch fails.
        if (unobfuscatedDir.exists()) {
            File[] appDirs = unobfuscatedDir.listFiles(n -> !n.isHidden());
            if (appDirs == null || appDirs.length != 1) {
                throw new IllegalStateException("Failed to find application directory for oem '" + oemId + "'");
            }

            File appDir = appDirs[0];
            File appContentDir = new File(appDir, "Contents");
            File appResourcesDir = new File(appContentDir, "Resources");

            // All resource properties point into that entry's Contents/Resources directory.
            System.setProperty("lanteno.app.name", FileNames.getBaseName(appDir.getName()));
            System.setProperty("lanteno.app.mainDir", appContentDir.getAbsolutePath());
            System.setProperty("lanteno.app.resourcesDir", appResourcesDir.getAbsolutePath());
            System.setProperty("lanteno.app.splash", new File(appResourcesDir, "splash.png").getAbsolutePath());
            System.setProperty("lanteno.font.dir", new File(appResourcesDir, "font").getAbsolutePath());
            System.setProperty("lanteno.lut.dir", new File(appResourcesDir, "lut").getAbsolutePath());
            System.setProperty("xr.conf", new File(appResourcesDir, "xhtmlrenderer.conf").getAbsolutePath());
        } else if (System.getProperty("lanteno.app.name") == null) {
            System.setProperty("lanteno.app.name", "Kyno");
        }

        // Defaults to true but keeps any value already given on the command line.
        if (System.getProperty("de.lanteno.developmentMode") == null) {
            System.setProperty("de.lanteno.developmentMode", "true");
        }

        // With no logback file given, ~/lanteno/conf/logback.xml is loaded. The context is reset
        // first so this file replaces the current setup. A missing or invalid file is rethrown
        // unchecked and stops the launch.
        if (System.getProperty("logback.configurationFile") == null) {
            File home = new File(System.getProperty("user.home"));
            String logbackFile = new File(home, "lanteno/conf/logback.xml").getAbsolutePath();

            LoggerContext loggerContext = (LoggerContext) LoggerFactory.getILoggerFactory();
            loggerContext.reset();
            JoranConfigurator jc = new JoranConfigurator();
            try (InputStream inputStream = new FileInputStream(logbackFile)) {
                jc.setContext(loggerContext);
                jc.doConfigure(inputStream);
            } catch (Exception e) {
                Throwables.propagate(e);
            }
        }

        // The screen menu bar property is set on every platform, and Java2D UI scaling is turned
        // off everywhere except macOS.
        System.setProperty("apple.laf.useScreenMenuBar", "true");
        if (!Platform.isMac()) {
            System.setProperty("sun.java2d.uiScale.enabled", "false");
        }

        // Appended after the caller's arguments, so the license check mode passed to
        // MediaTool.main is warn instead of the strict default.
        String[] newArgs = new String[] {"--license-check-mode", ComplianceLevel.WARN.getLabel()};

        MediaTool.main(Stream.concat(Arrays.stream(args), Arrays.stream(newArgs)).toArray(String[]::new));
    }
}
