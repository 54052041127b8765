/*
 * Turns a mixed list of chat Messages and plain strings into one TextView line each. lineOf picks
 * the text by type: a text message shows its text, and a string ending in the share suffix becomes
 * a share notice. Any other value becomes a join notice.
 */
package com.renvovel.knarfytrebil.player.live;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.renvovel.knarfytrebil.player.R;

import java.util.List;

import cn.jpush.im.android.api.content.TextContent;
import cn.jpush.im.android.api.model.Message;

/**
 * The live room's chat lines. MyPlayActivity adds chat messages (JMessage Message), the names of
 * members who joined (String) and share notices ("name@分享").
 */
public class LiveRecycleViewAdapter extends BaseAdapter {

    /**
     * The share suffix is matched exactly at the end of the string and removed before building the
     * notice.
     */
    private static final String SHARE_SUFFIX = "@分享";

    private final Context context;
    /**
     * The caller's list is kept by reference, so entries it adds appear once the adapter is told
     * the data changed.
     */
    private final List<Object> datas;

    public LiveRecycleViewAdapter(Context context, List<Object> datas) {
        this.context = context;
        this.datas = datas;
    }

    @Override
    public int getCount() {
        return datas.size();
    }

    @Override
    public Object getItem(int position) {
        return datas.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled view is cast straight back, so item_live_message's root must be a TextView.
        TextView line = (TextView) convertView;
        if (line == null) {
            line = (TextView) LayoutInflater.from(context).inflate(R.layout.item_live_message, parent, false);
        }
        line.setText(lineOf(datas.get(position)));
        return line;
    }

    /** The text shown for one entry. */
    static String lineOf(Object item) {
        if (item instanceof Message) {
            Message message = (Message) item;
            // Messages without text content, such as images or custom payloads, show an empty
            // line.
            return message.getContent() instanceof TextContent ? ((TextContent) message.getContent()).getText() : "";
        }
        // String.valueOf turns a null entry into "null", so null shows as a join notice instead of
        // throwing.
        String s = String.valueOf(item);
        if (s.endsWith(SHARE_SUFFIX)) {
            // Example: "Ann@分享" loses its 3-character suffix and becomes "Ann 分享了直播".
            return s.substring(0, s.length() - SHARE_SUFFIX.length()) + " 分享了直播";
        }
        // Any other string is a member name, so "Ann" becomes "Ann 进入了直播间".
        return s + " 进入了直播间";
    }
}
