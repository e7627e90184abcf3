/*
 * Declares a class whose only member is a static SLF4J logger.
 */
package de.lanteno.mediatool.integration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IntegrationsModel {

    private static final Logger logger = LoggerFactory.getLogger(IntegrationsModel.class.getName());
}
