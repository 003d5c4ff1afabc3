/*
 * Compares two references for equality without throwing when either one is null.
 */
package com.cyrevik.ad3ya_ghamidi;

/**
 * Null-safe object helpers.
 */
public final class ObjectUtils {

    private ObjectUtils() {
    }

    /** True when both are null or a equals b. */
    public static boolean equals(Object a, Object b) {
        // a == b covers both being null and both being the same object; otherwise a's equals
        // decides.
        return a == b || (a != null && a.equals(b));
    }
}
