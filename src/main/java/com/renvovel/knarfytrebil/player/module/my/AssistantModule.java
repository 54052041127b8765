/*
 * Typed reply of one assistant-history request: success and error come from BaseModel, and data
 * holds the page whose hasMore and lastId give the next request's cursor.
 */
package com.renvovel.knarfytrebil.player.module.my;

import com.renvovel.knarfytrebil.player.module.newapi.BaseModel;

import java.util.List;

/**
 * One page of assistant chat history, newest first; lastId is the cursor of the next page.
 */
public class AssistantModule extends BaseModel {

    /**
     * Nothing in this class assigns data, so it stays null unless the reply carries it.
     */
    private Data data;

    public Data getData() {
        return data;
    }

    /**
     * The page itself.
     */
    public static class Data {
        private List<AssistantInfo> list;
        private boolean hasMore;
        private long lastId;

        public List<AssistantInfo> getList() {
            return list;
        }

        public boolean isHasMore() {
            return hasMore;
        }

        public long getLastId() {
            return lastId;
        }
    }
}
