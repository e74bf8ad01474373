/*
 * Infers a parameter's type from its raw value as "number", "boolean" or "string", converts raw
 * values into typed Java objects or Jackson nodes, and derives parameter names and titles from
 * upper-underscore keys. Number handling follows one order of tests: Integer, then Long, then
 * Float only when exact, then Double. That order is applied through getNumberClassType and the
 * private parse checks, which the public conversions share.
 */
package com.branonor.tais.service.util;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.DoubleNode;
import com.fasterxml.jackson.databind.node.FloatNode;
import com.fasterxml.jackson.databind.node.IntNode;
import com.fasterxml.jackson.databind.node.LongNode;
import com.fasterxml.jackson.databind.node.TextNode;
import com.google.common.base.CaseFormat;
import com.branonor.tais.persistence.model.ServiceConfigurationParameter;

import java.io.IOException;

import org.apache.commons.validator.GenericValidator;
import org.springframework.util.StringUtils;

public class TypeInferenceUtils {

    /**
     * For "number" the narrowest type wins: "5" is Integer, "3000000000" Long, "1.5" Float, "0.1"
     * Double. Text no type parses reaches the Double branch, which throws NumberFormatException.
     * For "boolean", anything but "true" in any case is false. Other types get the cluster id
     * replaced by its placeholder.
     */
    public static Object inferParameterValue(Object value, String type) {
        if ("number".equals(type)) {
            if (isInteger(String.valueOf(value))) {
                return Integer.parseInt(String.valueOf(value));
            } else if (GenericValidator.isLong(String.valueOf(value))) {
                return Long.parseLong(String.valueOf(value));
            } else if (isFloat(String.valueOf(value))) {
                return Float.parseFloat(String.valueOf(value));
            } else {
                return Double.parseDouble(String.valueOf(value));
            }
        } else if ("boolean".equals(type)) {
            return Boolean.parseBoolean(String.valueOf(value).toLowerCase());
        } else {
            return InterpolationUtils.interpolateClusterIDToValue(String.valueOf(value));
        }
    }

    /**
     * "MAX_HEAP_SIZE" becomes "maxHeapSize", and null becomes an empty string.
     */
    public static String inferParameterName(String envVarKey) {
        return envVarKey != null ? CaseFormat.UPPER_UNDERSCORE.to(CaseFormat.LOWER_CAMEL, envVarKey) : "";
    }

    /**
     * Dashes and underscores become spaces, and only the first letter is capitalised:
     * "MAX_HEAP-SIZE" gives "Max heap size". Null gives an empty string.
     */
    public static String inferTitle(String envVarKey) {
        if (envVarKey != null) {
            String newValue = envVarKey.replace("-", " ").replace("_", " ").toLowerCase();
            return newValue.substring(0, 1).toUpperCase() + newValue.substring(1);
        } else {
            return "";
        }
    }

    /**
     * The number test comes before the boolean test. Double.parseDouble also accepts "NaN",
     * "Infinity" and suffixed text such as "2d", so these count as number. A null value is tested
     * as the text "null" and ends up as string.
     */
    public static String inferParameterType(Object value) {
        if (isInteger(String.valueOf(value)) || isDouble(String.valueOf(value)) || isFloat(String.valueOf(value))) {
            return "number";
        } else if (isBoolean(String.valueOf(value))){
            return "boolean";
        } else {
            return "string";
        }
    }

    /**
     * True only for text within int range, so "2147483648" gives false.
     */
    private static boolean isInteger(String s) {
        try {
            Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return false;
        } catch (NullPointerException e) {
            return false;
        }
        return true;
    }

    /**
     * True only for a number that a float holds exactly, as it holds 1.5 but not 0.1 or 1e40.
     */
    private static boolean isFloat(String s) {
        try {
            if (Float.parseFloat(s) != Double.parseDouble(s)) {
                return false;
            }
        } catch (NumberFormatException e) {
            return false;
        } catch (NullPointerException e) {
            return false;
        }
        return true;
    }

    private static boolean isDouble(String s) {
        try {
            Double.parseDouble(s);
        } catch (NumberFormatException e) {
            return false;
        } catch (NullPointerException e) {
            return false;
        }
        return true;
    }

    /**
     * Case is ignored, so "True" and "FALSE" both count; blank text does not.
     */
    private static boolean isBoolean(String s) {
        if (!StringUtils.hasText(s)) {
            return false;
        } else if ("true".equals(s.toLowerCase()) || "false".equals(s.toLowerCase())) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns the Jackson node that matches getNumberClassType, which is called again in each
     * branch. Text that parses as no number makes that method throw NumberFormatException out of
     * this one.
     */
    public static JsonNode getNumberType(Object value) {
        if (Integer.class.equals(getNumberClassType(String.valueOf(value)))) {
            return new IntNode(Integer.parseInt(String.valueOf(value)));
        } else if (Long.class.equals(getNumberClassType(String.valueOf(value)))) {
            return new LongNode(Long.parseLong(String.valueOf(value)));
        } else if (Double.class.equals(getNumberClassType(String.valueOf(value)))) {
            return new DoubleNode(Double.parseDouble(String.valueOf(value)));
        } else if (Float.class.equals(getNumberClassType(String.valueOf(value)))) {
            return new FloatNode(Float.parseFloat(String.valueOf(value)));
        } else {
            return new TextNode(String.valueOf(value));
        }
    }

    /**
     * The order sets the result: "7" is Integer, "9999999999" Long, "1.5" Float, and a decimal
     * that a float does not hold exactly, such as "0.1" or "1e40", Double.
     */
    public static Class getNumberClassType(String value) throws NumberFormatException {
        try {
            Integer.valueOf(value);
            return Integer.class;
        } catch (NumberFormatException integerError) {
            try {
                Long.valueOf(value);
                return Long.class;
            } catch (NumberFormatException longError) {
                try {
                    // A value that a float does not hold exactly is passed on to the Double
                    // attempt by throwing into the catch below.
                    if (!isFloat(value)) {
                        throw new NumberFormatException();
                    }
                    return Float.class;
                } catch (NumberFormatException floatError) {
                    try {
                        Double.valueOf(value);
                        return Double.class;
                    } catch (NumberFormatException doubleError) {
                        // Text that no number type can parse ends here, with an exception that
                        // carries no message.
                        throw new NumberFormatException();
                    }
                }
            }
        }
    }

    /**
     * Infers the type, then converts: "42" gives Integer 42, "TRUE" gives Boolean.TRUE, and "abc"
     * stays the String "abc". On IOException the stack trace is printed and the input is returned.
     */
    public static Object getObjectValue(Object value) {
        try {
            return getObjectValue(inferParameterType(value), value);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return value;
    }

    /**
     * Converts the parameter's default value according to its declared type.
     */
    public static Object getObjectValue(ServiceConfigurationParameter parameter) throws IOException {
        return getObjectValue(parameter.getType(), parameter.getDefaultValue());
    }

    /**
     * "number" and "integer" share one path, so "1.5" with type "integer" still gives a Float.
     * "object" parses the text as a JSON tree and throws IOException when it is not JSON. Unknown
     * types fall back to the String form.
     */
    public static Object getObjectValue(String type, Object value) throws IOException {
        switch (type) {
            case "string": return String.valueOf(value);
            case "number": return getNumberTypeValue(value);
            case "boolean": return Boolean.valueOf(String.valueOf(value));
            case "object": return new ObjectMapper().readTree(String.valueOf(value));
            case "integer": return getNumberTypeValue(value);
            default: return String.valueOf(value);
        }
    }

    /**
     * Like getNumberType but returns boxed numbers, and the same NumberFormatException escapes for
     * non-numeric text.
     */
    private static Object getNumberTypeValue(Object value) {
        if (Integer.class.equals(getNumberClassType(String.valueOf(value)))) {
            return Integer.parseInt(String.valueOf(value));
        } else if (Long.class.equals(getNumberClassType(String.valueOf(value)))) {
            return Long.parseLong(String.valueOf(value));
        } else if (Double.class.equals(getNumberClassType(String.valueOf(value)))) {
            return Double.parseDouble(String.valueOf(value));
        } else if (Float.class.equals(getNumberClassType(String.valueOf(value)))) {
            return Float.parseFloat(String.valueOf(value));
        } else {
            return String.valueOf(value);
        }
    }

}
