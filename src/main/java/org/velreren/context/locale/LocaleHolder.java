package org.velreren.context.locale;

public class LocaleHolder {

    /**
     * Created once at class load and never replaced, so every caller shares the same state.
     */
    private static LocaleState instance = new LocaleState();

    /**
     * @return the shared locale state
     */
    public static LocaleState getInstance() {
        return instance;
    }

}
