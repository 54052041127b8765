/*
 * Inflates its own layout into itself and maps the status code onto the widgets: only status 2
 * shows the spinner, only 3 shows the retry button, and the text follows the code, with any value
 * other than 2 or 3 showing the "more" text. One click listener serves both the cell and its retry
 * button.
 */
package com.renvovel.knarfytrebil.player.consultation;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.renvovel.knarfytrebil.player.R;

/**
 * The load-more cell at the end of the counsellor grid. Status 1: more to load (a tap loads),
 * 2: loading, 3: loading failed (the retry button loads again).
 */
public class FooterView extends LinearLayout {
    private int status = 1;
    private ProgressBar progressBar;
    private TextView textView;
    private Button button;

    public FooterView(Context context) {
        super(context);
        // A fixed id lets code holding the grid find this cell with findViewById.
        setId(R.id.foot_view_layout);
        setGravity(Gravity.CENTER);
        LayoutInflater.from(context).inflate(R.layout.footer_view_grid, this, true);
        progressBar = (ProgressBar) findViewById(R.id.footview_progress);
        textView = (TextView) findViewById(R.id.footview_text);
        button = (Button) findViewById(R.id.footview_button);
        setStatus(1);
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
        progressBar.setVisibility(status == 2 ? View.VISIBLE : View.GONE);
        button.setVisibility(status == 3 ? View.VISIBLE : View.GONE);
        textView.setText(status == 2 ? R.string.footer_loading
                : status == 3 ? R.string.footer_failed : R.string.footer_more);
    }

    /** The retry button reports to the same listener as the cell. */
    @Override
    public void setOnClickListener(OnClickListener l) {
        super.setOnClickListener(l);
        // The button consumes its own taps, so without this line a retry tap would never reach the
        // listener.
        button.setOnClickListener(l);
    }
}
