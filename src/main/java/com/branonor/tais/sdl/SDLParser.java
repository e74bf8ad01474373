package com.branonor.tais.sdl;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.branonor.tais.service.util.TypeInferenceUtils;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;

import org.reflections.Reflections;
import org.reflections.scanners.SubTypesScanner;
import org.reflections.scanners.TypeAnnotationsScanner;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A SDL parser that detects correct grammar and is able to create models from sentences.
 * Allows pipeline models.
 */
public class SDLParser {

    private static final Logger log = LoggerFactory.getLogger(SDLParser.class);

    private Pattern sentence;
    private Pattern parameters;
    private Reflections reflections;
    private ScriptEngine scriptEngine;

    /**
     * Parser constructor.
     *
     * @param packages packages to scan searching for model classes annotated with {@link SDL}
     */
    public SDLParser(String packages){
        reflections = new Reflections(packages, new SubTypesScanner(false), new TypeAnnotationsScanner());
        sentence = Pattern.compile("(\\w+\\()(.+)?\\)");
        parameters = Pattern.compile("(\\w+\\s+)(\\[.+?\\]|\\'.+?\\'|\".+?\"|.+?)((\\s?\\|\\s?\\w+)(\\(.*?\\))?)?(\\,|\\)|\\s+\\))");
        scriptEngine = new ScriptEngineManager().getEngineByName("javascript");
    }

    /**
     * Parse SDL sentence to a model object if a sentence is detected.
     *
     * @param expression expression to parse
     * @return the parsed expression
     */
    public Optional<SDLSentence> parse(String expression) {
        Matcher sentenceMatcher = sentence.matcher(expression);
        Matcher parametersMatcher = parameters.matcher(expression);

        if (sentenceMatcher.find()) {
            String domain = sentenceMatcher.group(1).replace("(","");

            SDLSentence output = new SDLSentence(domain, new ArrayList<>());

            while (parametersMatcher.find()) {
                String param = parametersMatcher.group(1).trim();
                String value = parametersMatcher.group(2).trim();
                String pipe = parametersMatcher.group(4) != null ? parametersMatcher.group(4).trim().replace(" ","").replace("|", "") : null;
                Object[] pipeArgs = new Object[0];
                if (pipe != null) {
                    pipeArgs = parametersMatcher.group(5) != null ? parametersMatcher.group(5).replace("(", "").replace(")", "").split(",") : new Object[0];
                }

                if (value.startsWith("[")) {
                    List<String> values = Arrays.stream(value.replace("[","")
                            .replace("]","")
                            .split(",")).map(String::trim).map(this::removeQuotes).collect(Collectors.toList());
                    output.addParameter(new SDLParameter(param, new SDLArrayValue(values), pipe, pipeArgs));
                } else {
                    output.addParameter(new SDLParameter(param, new SDLObjectValue(removeQuotes(value.trim())), pipe, pipeArgs));
                }
            }

            return Optional.of(output);

        } else {
            return Optional.empty();
        }
    }

    /**
     * Parse SDL sentence to a model object if the sentence is detected.
     *
     * @param sentence sentence to parse
     * @return the model with values
     */
    public Optional<Object> parse(SDLSentence sentence) {
        try {
            Optional<Class<?>> type = reflections.getTypesAnnotatedWith(SDL.class)
                    .stream().filter(clazz -> clazz.getSimpleName().equals(sentence.getDomain())).findFirst();

            if (!type.isPresent()) {
                log.debug("Class {} not found in classpath", sentence.getDomain());
                return Optional.empty();
            } else {
                ObjectMapper mapper = new ObjectMapper();
                HashMap<String, Object> attributes = new HashMap<>();
                sentence.getParameters().forEach(param -> {
                    Object expression = param.getExpression();
                    if (expression instanceof SDLObjectValue) {
                        SDLObjectValue value = (SDLObjectValue) param.getExpression();
                        attributes.put(param.getAttribute(), String.valueOf(applyModifier(value.getValue(),
                                param.getModifierMethod(),
                                param.getModifierArgs())));
                    } else if (expression instanceof SDLArrayValue) {
                        List<String> values = ((SDLArrayValue)expression).getValues();
                        attributes.put(param.getAttribute(), values);
                    }
                });

                return Optional.ofNullable(mapper.convertValue(attributes, type.get()));
            }

        } catch (Exception e) {
            log.error("Unable to parse sentence {} due to {}", sentence, e.getMessage());
            return Optional.empty();
        }
    }

    /**
     * Remove single or double quotes from the strings.
     *
     * @param value string value
     * @return the string value
     */
    private String removeQuotes(String value) {
        if (value.startsWith("'") && value.endsWith("'")) {
            return value.substring(1, value.length() - 1);
        } else if (value.startsWith("\"") && value.endsWith("\"")) {
            return value.substring(1, value.length() - 1);
        } else {
            return value;
        }
    }

    /**
     * Apply modifier method to the expression and return the new value.
     *
     * @param expression the expression
     * @param modifier the modifier method
     * @param args the method argument values
     * @return the new expression
     */
    private Object applyModifier(Object expression, String modifier, Object... args){

        if (modifier != null) {
            try {
                if("eval".equals(modifier)){
                    return scriptEngine.eval(String.valueOf(expression));
                }

                Optional<Method> modifierMethod = Arrays.stream(expression.getClass().getDeclaredMethods())
                        .filter(method -> method.getName().equals(modifier))
                        .filter(method -> method.getParameterCount() == (args != null ? args.length : 0))
                        .findFirst();

                if (modifierMethod.isPresent()) {
                    return modifierMethod.get().invoke(expression, castModifierParameters(args));
                } else {
                    log.error("The method '{}' is not present for class type '{}'", modifier, expression.getClass());
                    return expression;
                }
            } catch (Exception e) {
                log.error("Unable to apply modifier '{}' to parameter '{}' due to {}", modifier, expression, e.getMessage());
                return expression;
            }
        }

        return expression;
    }

    /**
     * Cast a string parameter to their real type using the infered type.
     *
     * @param parameters the method parameters
     * @return the method parameters in their infered type (used to reify the input string values)
     */
    private Object[] castModifierParameters(Object[] parameters) {
        if (parameters != null) {
            Object[] typedParameters = new Object[parameters.length];
            for (int index = 0; index < parameters.length; index++) {
                String type = TypeInferenceUtils.inferParameterType(parameters[index]);
                typedParameters[index] = TypeInferenceUtils.inferParameterValue(parameters[index], type);
            }
            return typedParameters;
        } else {
            return parameters;
        }
    }
}
