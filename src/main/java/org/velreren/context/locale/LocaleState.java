/*
 * Holds the app's locale and network-region flags as mutable state. setTaiwanMode keeps taiwanMode
 * and language in step, and setSysLang ignores null so that toString can call sysLang.name(). The
 * other setters store their argument as given.
 */
package org.velreren.context.locale;

public class LocaleState {

    private boolean taiwanMode = false;
    private boolean taiwanIp = false;
    private boolean mainlandIp = true;
    /**
     * Starts as CN and can never become null, because setSysLang skips null.
     */
    private SystemLanguage sysLang = SystemLanguage.CN;
    private LanguageMode language = LanguageMode.ZH;
    private boolean traditional = false;

    public enum LanguageMode {
        ZH, // default chinese
        TW // tw chinese
    }

    public enum SystemLanguage {
        CN, TW, HK, MO
    }

    /**
     * The parameter is a boxed Boolean, so passing null throws NullPointerException when it is
     * unboxed, before either field changes.
     */
    public void setTaiwanMode(Boolean taiwanMode) {
        this.taiwanMode = taiwanMode;
        // language follows the flag: true gives TW and false gives ZH.
        this.language = taiwanMode ? LanguageMode.TW : LanguageMode.ZH;
    }

    public void setSysLang(SystemLanguage lang) {
        // A null language leaves the previous value in place.
        if (lang != null) {
            sysLang = lang;
        }
    }

    public void setTaiwanIp(boolean taiwanIp) {
        this.taiwanIp = taiwanIp;
    }

    public boolean isTaiwanMode() {
        return taiwanMode;
    }

    public SystemLanguage getSysLang() {
        return sysLang;
    }

    public void setMainlandIp(boolean mainlandIp) {
        this.mainlandIp = mainlandIp;
    }

    public void setTraditional(boolean traditional) {
        this.traditional = traditional;
    }

    public boolean isTaiwanIp() {
        return taiwanIp;
    }

    public boolean isMainlandIp() {
        return mainlandIp;
    }

    public boolean isTraditional() {
        return traditional;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("{");
        sb.append("isTaiwanMode:").append(taiwanMode);
        sb.append(", isTaiwanIP:").append(taiwanIp);
        sb.append(", isMainlandIP:").append(mainlandIp);
        sb.append(", isTraditional:").append(traditional);
        // This relies on sysLang never being null.
        sb.append(", sysLang:").append(sysLang.name());
        sb.append("}");
        return sb.toString();
    }
}
