/*
 * Starts the engine. A first pass over the arguments reads only the pre-initialization options,
 * and the bundled FFmpeg build's licenses are checked. Settings are then built from the same
 * arguments, and a Spring Boot application is configured with a banner and listeners and run. The
 * license check and the GPL-check-only mode both finish before any Spring context is created.
 */
package de.lanteno.me;

import com.beust.jcommander.JCommander;
import com.google.common.base.Strings;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.actuate.autoconfigure.endpoint.jmx.JmxEndpointAutoConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.autoconfigure.jmx.JmxAutoConfiguration;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.boot.webmvc.autoconfigure.DispatcherServletAutoConfiguration;
import org.springframework.boot.webmvc.autoconfigure.WebMvcAutoConfiguration;
import org.springframework.context.annotation.Import;
import org.springframework.core.io.DefaultResourceLoader;
import org.springframework.core.io.Resource;
import org.springframework.core.io.ResourceLoader;

@SpringBootConfiguration(proxyBeanMethods = false)
@Import({MediaEngineConfig.class, ServicesConfig.class, RestConfig.class, WebMvcConfig.class, SecurityConfig.class})
@EnableAutoConfiguration(exclude = {DispatcherServletAutoConfiguration.class, WebMvcAutoConfiguration.class, JmxAutoConfiguration.class, JmxEndpointAutoConfiguration.class})
@EnableConfigurationProperties
public class MediaEngine {

    public static void main(String[] args) {


        PreInitCommand preInitCommand = new PreInitCommand();
        // Unknown options are accepted because the full argument list is later passed to
        // MediaEngineConfig.initialize and to Spring, so options meant for those must not stop
        // this pass.
        JCommander preInitJc = JCommander.newBuilder().addObject(preInitCommand).acceptUnknownOptions(true).build();

        preInitJc.parse(args);

        final FfmpegBuild ffmpegBuild = FfmpegBuild.getInstance();

        // A build that is not free stops startup with exit code 1 unless GPL use was enabled on
        // the command line.
        if (!ffmpegBuild.isFree() && !preInitCommand.isEnableGPL()) {
            System.err.println("Cannot run Media Engine with non free FFmpeg build.");
            System.err.println("Bundled ffmpeg licenses: [" + String.join(", ", ffmpegBuild.licenses) + "]");
            System.exit(1);
        }

        if (preInitCommand.isGPLCheckOnly()) {
            System.out.println("Bundled ffmpeg licenses: [" + String.join(", ", ffmpegBuild.licenses) + "]");
            return;
        }

        EngineSettings settings = MediaEngineConfig.initialize(args);

        // The debug profile is applied only when no active profile is already set, and it has to
        // be set before app.run for Spring to see it.
        if (Strings.isNullOrEmpty(System.getProperty("spring.profiles.active")) && preInitCommand.isDebug()) {
            System.setProperty("spring.profiles.active", "debug");
        }

        System.out.printf("Logging configurationFile: %s%n", System.getProperty("logback.configurationFile"));

        try {

            ResourceLoader res = new DefaultResourceLoader(MediaEngine.class.getClassLoader());

            Resource bannerResource = res.getResource("me-banner.txt");

            SpringApplication app = new SpringApplication(MediaEngine.class);

            if (bannerResource.exists()) {
                app.setBanner(new BannerPrinter(bannerResource, settings));
            }

            app.addListeners(new StartupLogListener());
            app.addListeners(new ConfigurationListener());
            app.addListeners(new StartupLogger());
            app.addListeners(new BannerListener());
            app.addListeners(new ErrorReportListener());

            app.run(args);
        } catch (IllegalStateException ignore) {
            System.exit(1);
        }

    }

}
