/*
 * Holder for one tag action and its tag set.
 */
package com.renvovel.knarfytrebil.player.jpush;

import java.util.Set;

/**
 * One JPush tag request for TagAliasOperatorHelper: the action (TagAliasOperatorHelper's
 * ACTION_* values) and the tags it works on.
 */
public class TagAliasBean {

    /**
     * Package-private with setters only, so the two values are read from inside the jpush package.
     */
    int action;
    Set<String> tags;

    public void setAction(int action) {
        this.action = action;
    }

    public void setTags(Set<String> tags) {
        this.tags = tags;
    }
}
