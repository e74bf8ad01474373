/*
 * Spring configuration that turns on binding of configuration-properties classes and registers
 * beans found under the senses package and its subpackages.
 */
package com.branonor.tais.senses;

import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

@Configuration
@EnableConfigurationProperties
@ComponentScan(basePackages = {"com.branonor.tais.senses"})
public class AppConfig {
}
