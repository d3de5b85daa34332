/* Stand-in for the injector's Matchers: the matchers the container uses. */
package com.google.inject.matcher;

/**
 * Common matchers.
 */
public final class Matchers {
    private Matchers() {
    }

    public static Matcher<Object> any() {
        return candidate -> true;
    }

    /** Accepts candidates equal to {@code value}. */
    public static Matcher<Object> only(Object value) {
        return value::equals;
    }
}
