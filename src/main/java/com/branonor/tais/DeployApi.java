package com.branonor.tais;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * Scanning also covers com.branonor.sso, which sits outside this application's root package, so its
 * components are loaded too.
 */
@SpringBootApplication(scanBasePackages = {
        "com.branonor.tais",
        "com.branonor.tais.cns",
        "com.branonor.tais.senses",
        "com.branonor.sso"
})
public class DeployApi {

    public static void main(String[] args) {
        SpringApplication.run(DeployApi.class, args);
    }

}
