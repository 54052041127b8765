/*
 * Feeds a list of skill strings to an AdapterView, one tag view per string. getCount treats a null
 * list as empty, and getView reuses a recycled view when the framework passes one.
 */
package com.renvovel.knarfytrebil.player.consultation;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.renvovel.knarfytrebil.player.R;

import java.util.List;

/**
 * The counsellor's skills (advantages) as tags in the detail dialog's grid.
 */
public class SkillAdapter extends BaseAdapter {
    private Context context;
    private List<String> skills;

    public SkillAdapter(Context context, List<String> skills) {
        this.context = context;
        this.skills = skills;
    }

    @Override
    public int getCount() {
        // A null list counts as empty. The framework then asks for no positions, so getItem and
        // getView never touch the null list.
        return skills == null ? 0 : skills.size();
    }

    @Override
    public Object getItem(int position) {
        return skills.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // A view is inflated only when there is none to recycle. The layout's root must be a
            // TextView because of the cast below.
            convertView = LayoutInflater.from(context).inflate(R.layout.item_consultant_skill, parent, false);
        }
        ((TextView) convertView).setText(skills.get(position));
        return convertView;
    }
}
