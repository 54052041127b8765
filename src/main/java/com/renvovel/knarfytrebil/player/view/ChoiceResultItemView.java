/*
 * A vertical block inflated from R.layout.view_choice_result_item. The caller sets the text,
 * progress and percentage through the public fields, since nothing here computes them.
 */
package com.renvovel.knarfytrebil.player.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.renvovel.knarfytrebil.player.R;

/**
 * One option of a community vote after voting: the option text, a bar with its share of the
 * votes (0-100) and the share as a percentage.
 */
public class ChoiceResultItemView extends LinearLayout {

    public TextView option_text;
    public ProgressBar choice_progressbar;
    public TextView choice_proportion;

    public ChoiceResultItemView(Context context) {
        this(context, null);
    }

    public ChoiceResultItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        // attachToRoot true puts the layout's views inside this one, which the lookups below rely
        // on. Each field is null if the layout lacks that id.
        LayoutInflater.from(context).inflate(R.layout.view_choice_result_item, this, true);
        option_text = findViewById(R.id.option_text);
        choice_progressbar = findViewById(R.id.choice_progressbar);
        choice_proportion = findViewById(R.id.choice_proportion);
    }
}
