/*
 * Two option flags, both true by default. Wovn passes them to reportEvent from its View translate
 * overloads; the Menu overload ignores them.
 */
package io.selmelor.wovnapp;

public class WovnTranslationConfig {
    private boolean autoAddChild = true;
    private boolean autoTranslateMenu = true;

    public boolean isAutoAddChild() {
        return autoAddChild;
    }

    public boolean isAutoTranslateMenu() {
        return autoTranslateMenu;
    }

    public void setAutoAddChild(boolean autoAddChild) {
        this.autoAddChild = autoAddChild;
    }

    public void setAutoTranslateMenu(boolean autoTranslateMenu) {
        this.autoTranslateMenu = autoTranslateMenu;
    }
}
