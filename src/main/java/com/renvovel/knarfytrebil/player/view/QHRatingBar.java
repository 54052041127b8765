/*
 * Builds a horizontal row of check boxes that act as rating stars, taking their count, spacing,
 * drawable and enabled state from layout attributes when given. Each box's id is its index; a
 * click on a box records its index plus one as the rating and checks it and every box before it,
 * and setStars_rating reuses that path by clicking a box in code.
 */
package com.renvovel.knarfytrebil.player.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.renvovel.knarfytrebil.player.R;

public class QHRatingBar extends LinearLayout {

    private int space = 10;
    private int background_resource = 0;
    private int stars_num = 5;
    private int stars_rating = 0;
    private boolean stars_enable = true;

    private TypedArray attributes;
    public QHRatingBar(Context context) {
        super(context);
        initView(context);
    }

    public QHRatingBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        attributes = context.obtainStyledAttributes(attrs, R.styleable.QHRatingBar);
        initView(context);
    }

    public QHRatingBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        attributes = context.obtainStyledAttributes(attrs, R.styleable.QHRatingBar);
        initView(context);
    }

    @Override
    public void setEnabled(boolean enabled) {

        for (int i = 0; i < getChildCount(); i++) {

            getChildAt(i).setEnabled(enabled);

        }

        super.setEnabled(enabled);

    }

    private void initView(Context context){

        setOrientation(HORIZONTAL);
        //获取自定义属性和默认值

        if(attributes!=null)
        {
            // Attributes are read by position in the styleable array: 0 drawable, 1 enabled, 2
            // count, 4 spacing in pixels; the one-argument constructor has none and keeps the
            // defaults.
            background_resource = attributes.getResourceId(0, 0);
            space = attributes.getDimensionPixelSize(4, 10);
            stars_num =attributes.getInteger(2,5);
            stars_enable = attributes.getBoolean(1,true);
        }

        for(int i =0;i<stars_num;i++)
        {
            CheckBox checkBox = new CheckBox(context);
            checkBox.setEnabled(stars_enable);
            checkBox.setId(i);
            // The rating is still 0 during construction, so every box starts unchecked.
            if(i<stars_rating) checkBox.setChecked(true);
            checkBox.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Clicking the third box (id 2) sets the rating to 3 and checks ids 0 to 2,
                    // unchecking the rest, overriding the box's own toggle.
                    stars_rating = v.getId();
                    stars_rating++;

                    for(int k = 0; k<stars_num;k++)
                    {
                        if(k<= v.getId())
                            ((CheckBox) findViewById(k)).setChecked(true);
                        else
                            ((CheckBox) findViewById(k)).setChecked(false);
                    }
                }
            });
            //自定义样式
            if(background_resource!=0)
                checkBox.setButtonDrawable(background_resource);

            LayoutParams params = new LayoutParams(
                    LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT);

            // Left margin on every box, the first included.
            params.setMargins(space, 0, 0, 0);     //设置checkbox间距

            addView(checkBox,params);
        }   //for
    }   //initView


    public int getStars_rating() {
        return stars_rating;
    }

    public void setStars_rating(int stars_rating) {
        // Values of 0 or less are ignored, so the rating cannot be cleared here; above the star
        // count the lookup finds no view and the call throws.
        if(stars_rating>0)
            findViewById(stars_rating-1).performClick();
    }



}
