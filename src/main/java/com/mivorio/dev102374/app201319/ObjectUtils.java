package com.mivorio.dev102374.app201319;

public final class ObjectUtils {

    private ObjectUtils() {
    }

    // Null-safe equals: two nulls are equal, a null and a non-null are not.
    public static boolean areEqual(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
