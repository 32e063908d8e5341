/*
 * Builds random tokens from a shared SecureRandom, drawing each character from a fixed
 * 35-character alphabet that leaves out the letter O. create() uses the default length of 10.
 */
package com.priritor.atlasplugins.samlsso;

import java.security.SecureRandom;
import java.util.Random;

public class TokenGenerator {

    public static final String ALPHA_NUMERIC_STRING = "ABCDEFGHIJKLMNPQRSTUVWXYZ0123456789";
    public static final int DEFAULT_LENGTH = 10;

    private TokenGenerator() {

    }
    private static final Random random = new SecureRandom();

    public static String create() {
        return create(DEFAULT_LENGTH);
    }

    public static String create(int length) {
        StringBuilder builder = new StringBuilder();
        // Counts l down to zero, so a length of 0 returns an empty string.
        for (int l = length ; l-- != 0; ) {
            // nextInt(35) gives an index from 0 to 34, so every alphabet character is equally
            // likely.
            int character = random.nextInt(ALPHA_NUMERIC_STRING.length());
            builder.append(ALPHA_NUMERIC_STRING.charAt(character));
        }
        return builder.toString();
    }

}
