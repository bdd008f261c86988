/*
 * Checked exception that carries either a message or an underlying cause.
 */
package com.iqiyi.dynamic.component.errors;

public class ComponentException extends Exception {
    public ComponentException(String message) {
        super(message);
    }

    public ComponentException(Throwable e) {
        super(e);
    }
}
