/*
 * Provides a JavaScript engine bean whose eval runs a caller's expression after shared helper
 * code. Each call builds one script from three parts: a small built-in function, then every
 * interpolator.js found under a scripts folder anywhere on the classpath, then the expression
 * itself. The script resources are looked up and read again on every eval rather than cached.
 */
package com.branonor.tais.config;

import com.google.common.base.Charsets;
import com.google.common.io.Resources;

import io.vavr.API;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

import lombok.Data;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.core.io.support.ResourcePatternResolver;
import org.springframework.stereotype.Component;

@Component
public class ScriptingConfig {

   @Bean
    public JavaScriptEngine javascript() {
        return new JavaScriptEngine();
    }

    /**
     * This function is placed first in every script, so expressions can always call __glamour()
     * even when no script resources are found.
     */
    private static final String FNC_GLAMOUR = "function __glamour() { return 'glamour'; }";
    private static final String SCRIPTS_DIR = "scripts";
    private static final String SCRIPTS_FILE = "interpolator.js";

    @Data
    public static class JavaScriptEngine {

        private final static Logger log = LoggerFactory.getLogger(JavaScriptEngine.class);

        private ScriptEngine engine;

        public JavaScriptEngine() {
            // ScriptEngineManager returns null when no engine is registered under this name.
            this.engine = new ScriptEngineManager().getEngineByName("javascript");
        }

        /**
         * The script engine returns the value of the last statement it evaluates, which is the
         * caller's expression because that is appended last.
         */
        public Object eval(String expression) throws ScriptException {

            StringBuffer command = new StringBuffer();
            command.append(FNC_GLAMOUR.concat("\n"));

            // Prepend the contents of every script resource found on the classpath, skipping unreadable ones
            loadScriptResources().stream()
                    .map( r -> API.Try(() -> Optional.of(r.getURL())).getOrElse(Optional.empty()))
                    .filter(Optional::isPresent)
                    .map( r -> API.Try(() -> Optional.of(Resources.toString(r.get(), Charsets.UTF_8))).getOrElse(Optional.empty()))
                    .filter(Optional::isPresent)
                    .forEach( s -> {
                        command.append(s.get()).append("\n");
                    });

            command.append(expression);

            return engine.eval(command.toString());
        }

        private List<Resource> loadScriptResources() {

            ResourcePatternResolver resolver = new PathMatchingResourcePatternResolver();
            // Starting from an empty array means a failed lookup still returns an empty list, so
            // eval runs with only the built-in function.
            Resource[] result = new Resource[0];
            try {
                // The classpath*: prefix collects every matching file across all classpath roots
                // and jars, not just the first one.
                result = resolver.getResources("classpath*:/" + SCRIPTS_DIR + "/" + SCRIPTS_FILE);
            } catch (IOException e) {
                log.error("Unable to load resource from classpath*:/{}/{}", SCRIPTS_DIR, SCRIPTS_FILE);
            }

            return Arrays.asList(result);
        }
    }

}
