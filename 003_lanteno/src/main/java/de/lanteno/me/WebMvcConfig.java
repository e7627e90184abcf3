package de.lanteno.me;

import org.springframework.boot.jackson.autoconfigure.JsonMapperBuilderCustomizer;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

import tools.jackson.databind.SerializationFeature;

/**
 * Web MVC settings of the engine: with the debug profile (--debug) JSON answers are pretty-printed.
 */
@Configuration(proxyBeanMethods = false)
public class WebMvcConfig implements WebMvcConfigurer {

    @Bean
    @Profile("debug")
    JsonMapperBuilderCustomizer prettyPrintJson() {
        return builder -> builder.enable(SerializationFeature.INDENT_OUTPUT);
    }
}
