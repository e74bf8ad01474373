package com.branonor.tais.service.util;

import java.util.regex.Pattern;

/**
 * Matches names, such as certificate common names, against a wildcard pattern: '*' stands for any
 * run of characters (also none) and '?' for exactly one character; every other character stands
 * for itself. The whole name must match, so "*.example.com" matches "api.example.com" but not
 * "example.com" or "api.example.com.evil".
 */
public class WildcardMatcher {

    private final Pattern pattern;

    public WildcardMatcher(String wildcard) {
        StringBuilder regex = new StringBuilder();
        StringBuilder literal = new StringBuilder();
        for (char c : wildcard.toCharArray()) {
            if (c == '*' || c == '?') {
                if (literal.length() > 0) {
                    regex.append(Pattern.quote(literal.toString()));
                    literal.setLength(0);
                }
                regex.append(c == '*' ? ".*" : ".");
            } else {
                literal.append(c);
            }
        }
        if (literal.length() > 0) {
            regex.append(Pattern.quote(literal.toString()));
        }
        this.pattern = Pattern.compile(regex.toString(), Pattern.DOTALL);
    }

    /**
     * A null name never matches.
     */
    public boolean matches(String name) {
        return name != null && pattern.matcher(name).matches();
    }
}
