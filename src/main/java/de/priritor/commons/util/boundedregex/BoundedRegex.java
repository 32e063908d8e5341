package de.priritor.commons.util.boundedregex;

import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Regular expression matching that gives up after a time limit, so that a catastrophic regex (ReDoS) can't hang a
 * request. The input is wrapped in a {@link CharSequence} that checks the deadline whenever the matcher reads a
 * character. A time limit of 0 or less means no limit.
 */
public final class BoundedRegex {

    private BoundedRegex() {
    }

    /**
     * Whether the whole {@code input} matches {@code regex} (as {@link Pattern#matches(String, CharSequence)}).
     *
     * @throws TimeoutExceededException if matching takes longer than {@code timeoutMillis}
     * @throws java.util.regex.PatternSyntaxException if the regex is invalid
     */
    public static boolean matches(String regex, CharSequence input, long timeoutMillis) throws TimeoutExceededException {
        return withTimeout(Pattern.compile(regex), input, timeoutMillis, Matcher::matches);
    }

    /**
     * Runs {@code call} on a matcher of {@code pattern} over {@code input} that gives up after {@code timeoutMillis}.
     */
    static <T> T withTimeout(Pattern pattern, CharSequence input, long timeoutMillis, Function<Matcher, T> call)
            throws TimeoutExceededException {
        if (timeoutMillis <= 0) {
            return call.apply(pattern.matcher(input));
        }
        try {
            return call.apply(pattern.matcher(new DeadlineCharSequence(input, System.currentTimeMillis() + timeoutMillis)));
        } catch (DeadlineReachedException e) {
            throw new TimeoutExceededException("Matching regex '" + pattern.pattern() + "' took longer than " + timeoutMillis + " ms");
        }
    }

    private static class DeadlineReachedException extends RuntimeException {
        DeadlineReachedException() {
            super(null, null, false, false);
        }
    }

    private static class DeadlineCharSequence implements CharSequence {
        private final CharSequence inner;
        private final long deadline;

        DeadlineCharSequence(CharSequence inner, long deadline) {
            this.inner = inner;
            this.deadline = deadline;
        }

        @Override
        public char charAt(int index) {
            if (System.currentTimeMillis() > deadline) {
                throw new DeadlineReachedException();
            }
            return inner.charAt(index);
        }

        @Override
        public int length() {
            return inner.length();
        }

        @Override
        public CharSequence subSequence(int start, int end) {
            return new DeadlineCharSequence(inner.subSequence(start, end), deadline);
        }

        @Override
        public String toString() {
            return inner.toString();
        }
    }
}
