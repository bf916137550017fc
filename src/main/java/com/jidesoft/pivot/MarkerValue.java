package com.jidesoft.pivot;

/**
 * A value that marks a row rather than holding field data; rows ending with one keep their place
 * at the ends when sorted.
 */
public interface MarkerValue extends Value {
}
