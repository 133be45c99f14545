package com.android.internal.util;

/**
 * Stand-in for the Android platform's old internal com.android.internal.util.Predicate, which
 * Fresco 0.9.0 (the served image library) filters its caches with and which newer platforms no
 * longer have: a test on a value.
 */
public interface Predicate<T> {

    boolean apply(T t);
}
