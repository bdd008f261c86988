package com.iqiyi.dynamic.component;

/**
 * Holds two fixed integer constants, grouped under the nested Ids class.
 */
public final class ComponentResources {
    public static final class Ids {
        public static final int ui_install_component = 2131493023;
        public static final int ui_recovery_component = 2131493024;
    }
}
