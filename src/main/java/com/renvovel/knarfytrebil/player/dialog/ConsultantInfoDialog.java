/*
 * Shows a consultant's profile in a dialog without a title bar, filled from the arguments Bundle:
 * name, intro, a per-minute price, a round avatar and a grid of advantage strings. onCreateView
 * builds and fills the view. onResume then sizes the window against the screen size that
 * PlayApplication reports. A click on the submit button or on the root layout dismisses the
 * dialog. A submit click is also passed to the Callback registered through setCallback.
 */
package com.renvovel.knarfytrebil.player.dialog;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.csipsimple.utils.Log;
import com.renvovel.knarfytrebil.player.PlayApplication;
import com.renvovel.knarfytrebil.player.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

public class ConsultantInfoDialog extends DialogFragment implements View.OnClickListener {

    private TextView price = null;
    private LinearLayout layout = null;
    private TextView intro = null;
    private GridView gridView = null;
    private ImageView headerImage = null;
    private DisplayImageOptions options = null;
    private Button submit = null;
    private TextView tv_consultantname = null;

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Dropping the title bar lets the custom layout take up the whole dialog window.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        // A ColorDrawable of 0 is fully transparent, so only the inflated layout's own background
        // shows, not the default dialog frame.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(0));
        // While the avatar loads, the logo is shown, and the default avatar is used for an empty
        // URI. Images are cached in memory only, and a 360 px corner radius rounds them into
        // circles.
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.mipmap.common_logo)
                .showImageForEmptyUri(R.mipmap.common_default_avatar)
                .cacheInMemory(true)
                .cacheOnDisk(false)
                .displayer(new RoundedBitmapDisplayer(360))
                .build();

        // The arguments must have been set before the dialog is shown, because every value below
        // is read straight from this Bundle.
        Bundle bundle = getArguments();
        View v = inflater.inflate(R.layout.dialog_consultant_info, null);
        price = (TextView) v.findViewById(R.id.price);
        intro = (TextView) v.findViewById(R.id.intro);
        tv_consultantname = (TextView) v.findViewById(R.id.tv_consultantname);
        gridView = (GridView) v.findViewById(R.id.advantage);
        headerImage = (ImageView) v.findViewById(R.id.headerImage);
        submit = (Button) v.findViewById(R.id.submit);

        // Each string in "advantages" becomes one grid cell. ArrayAdapter with only a layout id
        // needs that layout's root to be a TextView.
        gridView.setAdapter(new ArrayAdapter<String>(getActivity(), R.layout.consultion_consultant_detail, bundle.getStringArrayList("advantages")));
        // The float is appended in Java's default form, so 1.5f gives "￥1.5元/分" and 2f gives
        // "￥2.0元/分". A missing key reads as 0.0.
        price.setText("￥" + bundle.getFloat("price") + "元/分");
        intro.setText(bundle.getString("intro"));
        tv_consultantname.setText(bundle.getString("consultantname"));
        ImageLoader.getInstance().displayImage(bundle.getString("headerImage"), headerImage, options);

        layout = (LinearLayout) v.findViewById(R.id.layout);
        layout.setOnClickListener(this);
        submit.setOnClickListener(this);
        return v;
    }

    @Override
    public void onResume() {
        // The window exists only once the dialog is running, so the size is set here. For a
        // 1080×1920 screen, the width becomes (int)(1080×0.85)=918 and the height becomes
        // (int)(1920×0.9)=1728.
        WindowManager.LayoutParams params = getDialog().getWindow()
                .getAttributes();
        params.width = (int) (((PlayApplication) getActivity()
                .getApplication()).getScreenWidth() * 0.85f);
        params.height = (int) (((PlayApplication) getActivity()
                .getApplication()).getScreenHeight() * 0.9F);
        getDialog().getWindow().setAttributes(params);
        super.onResume();
    }

    private Callback callback = null;

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    @Override
    public void onClick(View v) {
        // A submit click is forwarded only if a callback was set through setCallback.
        switch (v.getId()) {
            case R.id.submit:
                if (callback != null) {
                    callback.submit();
                }
                break;
            case R.id.layout:
                Log.d("tester", "layout");
                break;
        }
        // Dismissal happens for both ids, so tapping the background also closes the dialog.
        dismiss();
    }

    public interface Callback {
        void submit();
    }
}
