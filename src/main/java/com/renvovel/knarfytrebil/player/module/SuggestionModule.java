/*
 * Wraps a SuggestionInfo payload in HttpCommonModule.
 */
package com.renvovel.knarfytrebil.player.module;

public class SuggestionModule extends HttpCommonModule {
    private SuggestionInfo data;

    public SuggestionInfo getData() {
        return data;
    }

    public void setData(SuggestionInfo data) {
        this.data = data;
    }

    /**
     * Prints only the payload through its own toString, or "data = null" when unset, and leaves
     * out every base-class field.
     */
    @Override
    public String toString() {
        return "data = " + data;
    }
}
