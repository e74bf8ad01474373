/*
 * Converts Marathon app ids between slash paths and dot-separated names whose segments come in
 * reverse order.
 */
package com.branonor.tais.senses.service;

import java.util.StringTokenizer;

public class MarathonUtils {

    /**
     * Example: "/group/web" gives "web.group"; empty segments such as a leading slash are skipped
     * by the tokenizer.
     */
    public static String buildReversedInstanceName(String instanceName) {
        StringTokenizer tk = new StringTokenizer(instanceName, "/");
        String reversed = "";
        while (tk.hasMoreTokens()) {
            reversed = tk.nextToken().concat(".").concat(reversed);
        }
        if (reversed.endsWith(".")) {
            reversed = reversed.substring(0, reversed.length() - 1);
        }
        return reversed;
    }

    /**
     * Example: "web.group" gives "/group/web"; a leading slash is always added, so "" gives "/".
     */
    public static String buildMarathonInstanceName(String reversedString) {
        StringTokenizer tk = new StringTokenizer(reversedString, ".");
        String reversed = "";
        while (tk.hasMoreTokens()) {
            reversed = tk.nextToken().concat("/").concat(reversed);
        }
        if (reversed.endsWith("/")) {
            reversed = reversed.substring(0, reversed.length() - 1);
        }
        return reversed.startsWith("/") ? reversed : "/".concat(reversed);
    }
}
