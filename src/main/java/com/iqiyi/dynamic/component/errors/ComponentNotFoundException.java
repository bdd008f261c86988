/*
 * Every instance carries the same fixed message and no cause.
 */
package com.iqiyi.dynamic.component.errors;

/** No registered plugin package, component or action has the name asked for. */
public class ComponentNotFoundException extends ComponentException {
    public ComponentNotFoundException() {
        super("component not found");
    }
}
