/*
 * Carries the match result on top of BaseModel's shared reply fields; data has no default, so it
 * stays null unless the reply fills it and must be checked before use.
 */
package com.renvovel.knarfytrebil.player.module;

import com.renvovel.knarfytrebil.player.module.newapi.BaseModel;
import com.renvovel.knarfytrebil.player.module.newapi.ConversationInfo;

/**
 * Reply of the random text match: on success data is the new conversation with its members.
 */
public class RandomSmsBean extends BaseModel {

    private ConversationInfo data;

    public ConversationInfo getData() {
        return data;
    }
}
