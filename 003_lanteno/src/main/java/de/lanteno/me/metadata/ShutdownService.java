/*
 * Stops the application on request. It sets a global shutting-down flag, closes the Spring context
 * with exit code 0, then ends the JVM with the code returned. The method is marked async, so where
 * async execution is enabled the caller does not wait.
 */
package de.lanteno.me.metadata;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.ExitCodeGenerator;
import org.springframework.boot.SpringApplication;
import org.springframework.context.ApplicationContext;
import org.springframework.scheduling.annotation.Async;

public class ShutdownService {
	/**
	 * Set to true when shutdown begins; nothing here resets it.
	 */
	public static boolean shuttingDown = false;

	private static final Logger logger = LoggerFactory.getLogger(ShutdownService.class);

	private final ApplicationContext context;

	public ShutdownService(ApplicationContext context) {
		this.context = context;
	}

	@Async
	public void shutdown() {
		logger.info("Shutting down application");
		shuttingDown = true;
		int code = SpringApplication.exit(context, new ExitCodeGenerator[]{() -> 0});
		logger.info("Exiting application");
		System.exit(code);
	}
}
