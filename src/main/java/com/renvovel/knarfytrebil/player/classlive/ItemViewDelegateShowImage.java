/*
 * Sets the image view's layout size from the message's stored width and height, scaling down by
 * the longer side when either exceeds the limit, then loads the remote content or, when that is
 * empty, the local file path.
 */
package com.renvovel.knarfytrebil.player.classlive;

import android.text.TextUtils;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.renvovel.knarfytrebil.player.R;
import com.renvovel.knarfytrebil.player.base.adapter.ViewHolder;
import com.renvovel.knarfytrebil.player.module.classlive.LiveMessage;
import com.renvovel.knarfytrebil.player.util.imageload.ImageLoaderUtil;

/**
 * Shared image binding for the left and right image rows: sizes R.id.iv_image to fit the picture
 * in a 160 dp square and loads it.
 */
public class ItemViewDelegateShowImage {

    private static final int MAX_DP = 160;

    /**
     * A sent image that is still uploading has no remote content yet, so its local file is shown.
     * Sizes of 0 mean unknown and give the full square; smaller pictures keep their pixel size.
     */
    protected void showImage(ViewHolder holder, LiveMessage liveMessage) {
        ImageView imageView = holder.getView(R.id.iv_image);
        // The 160 dp limit in pixels for this screen, for example 480 at density 3.
        int max = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, MAX_DP,
                imageView.getResources().getDisplayMetrics());
        int width = liveMessage.getWidth();
        int height = liveMessage.getHeight();
        if (width <= 0 || height <= 0) {
            width = max;
            height = max;
        }
        ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();
        if (width > max || height > max) {
            // Example with max 480 and a 1000 × 2000 picture: the height is longer, so width
            // becomes 480 × 1000 / 2000 = 240 and height 480, keeping the 1:2 ratio.
            if (height > width) {
                layoutParams.width = max * width / height;
                layoutParams.height = max;
            } else {
                layoutParams.width = max;
                // Integer division rounds down, so a 2000 × 999 picture gets height 480 × 999 /
                // 2000 = 239.
                layoutParams.height = max * height / width;
            }
        } else {
            layoutParams.width = width;
            layoutParams.height = height;
        }
        imageView.setLayoutParams(layoutParams);

        String image = liveMessage.getContent();
        if (TextUtils.isEmpty(image)) {
            image = liveMessage.getFileLocalPath();
        }
        ImageLoaderUtil.getInstance().loadImage(image, imageView);
    }
}
