/*
 * Registers a Swagger 2 documentation docket covering every path of the handlers in the controller
 * package. An optional spring.swagger.path property adds a path mapping to the docket.
 */
package com.branonor.tais.config;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.Environment;

import springfox.documentation.builders.PathSelectors;
import springfox.documentation.builders.RequestHandlerSelectors;
import springfox.documentation.spi.DocumentationType;
import springfox.documentation.spring.web.plugins.Docket;
import springfox.documentation.swagger2.annotations.EnableSwagger2;

@Configuration
@EnableSwagger2
public class SwaggerConfig {

    @Autowired
    private Environment env;

    @Bean
    public Docket api() {
        // When the property is absent, the else branch builds the same docket without a path
        // mapping. When it is set, for example to /api, that value is passed to pathMapping.
        String pathMapping = env.getProperty("spring.swagger.path");
        if (pathMapping != null) {
            return new Docket(DocumentationType.SWAGGER_2)
                    .pathMapping(pathMapping)
                    .select()
                    .apis(RequestHandlerSelectors.basePackage("com.branonor.tais.controller"))
                    .paths(PathSelectors.any())
                    .build();
        } else {
            return new Docket(DocumentationType.SWAGGER_2)
                    .select()
                    .apis(RequestHandlerSelectors.basePackage("com.branonor.tais.controller"))
                    .paths(PathSelectors.any())
                    .build();
        }
    }

}
