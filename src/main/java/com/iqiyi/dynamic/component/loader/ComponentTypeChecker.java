/*
 * Wraps a component type string and reports whether it is exactly "activity", using a
 * case-sensitive comparison that tolerates null.
 */
package com.iqiyi.dynamic.component.loader;

public class ComponentTypeChecker {

    private String type;

    public ComponentTypeChecker(String type) {
        this.type = type;
    }

    public boolean isActivity() {
        return "activity".equals(type);
    }

}
