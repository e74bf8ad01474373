/*
 * Builds a string of the requested length by drawing each character uniformly from 62 letters and
 * digits with one shared SecureRandom.
 */
package com.branonor.tais.senses.service;

import java.security.SecureRandom;

/**
 * Random letters and digits, used for generated passwords and throwaway principal names.
 */
public class RandomStringGenerator {

    private static final String CHARACTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

    private static final SecureRandom RANDOM = new SecureRandom();

    private RandomStringGenerator() {
    }

    public static String randomString(int length) {
        // A negative length throws here, because StringBuilder rejects a negative capacity; zero
        // gives an empty string.
        StringBuilder value = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            value.append(CHARACTERS.charAt(RANDOM.nextInt(CHARACTERS.length())));
        }
        return value.toString();
    }
}
