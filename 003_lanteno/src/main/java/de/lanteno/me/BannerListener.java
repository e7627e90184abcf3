package de.lanteno.me;

import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.ApplicationListener;

/**
 * Prints one line to standard out once the engine is ready and serving.
 */
public class BannerListener implements ApplicationListener<ApplicationReadyEvent> {

    @Override
    public void onApplicationEvent(ApplicationReadyEvent event) {
        final EngineSettings settings = event.getApplicationContext().getBean(EngineSettings.class);
        System.out.printf("%s %s ready on port %s%n", settings.getApplicationName(), settings.getVersion(),
                          event.getApplicationContext().getEnvironment().getProperty("local.server.port"));
    }
}
