/*
 * A horizontal row built from R.layout.view_choice_list_item. Its radio button and text view are
 * public fields that the caller fills in and checks directly.
 */
package com.renvovel.knarfytrebil.player.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.renvovel.knarfytrebil.player.R;

/**
 * One option of a community vote before the user has voted: a radio mark and the option text. The
 * row as a whole takes the click.
 */
public class ChoiceListItem extends LinearLayout {

    public RadioButton choice_radio;
    public TextView option_text;

    public ChoiceListItem(Context context) {
        this(context, null);
    }

    public ChoiceListItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        // Inflated straight into this view with attachToRoot true, so the layout's views become
        // its children and the lookups below find them.
        LayoutInflater.from(context).inflate(R.layout.view_choice_list_item, this, true);
        choice_radio = findViewById(R.id.choice_radio);
        option_text = findViewById(R.id.option_text);
    }
}
