/*
 * Loads the extra into a TouchImageView, closes on a tap, and overrides finish so that any call to
 * finish ends with a fade.
 */
package com.renvovel.knarfytrebil.player.consultation;

import android.os.Bundle;

import com.renvovel.knarfytrebil.player.R;
import com.renvovel.knarfytrebil.player.base.BaseActivity;
import com.renvovel.knarfytrebil.player.util.imageload.ImageLoaderUtil;
import com.renvovel.knarfytrebil.player.view.TouchImageView;

/**
 * Full-screen view of a chat image (the "image" extra: a URL or a local file path). The picture
 * can be zoomed and dragged; a tap closes the screen.
 */
public class EnlargeImageActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Full screen with no status bar.
        setWindowStatusBarColor(0);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_enlarge_image);
        TouchImageView imageView = findViewById(R.id.enlarge_image);
        ImageLoaderUtil.getInstance().loadImage(getIntent().getStringExtra("image"), imageView);
        imageView.setOnClickListener(v -> finish());
    }

    @Override
    public void finish() {
        super.finish();
        // This must follow super.finish(), because it sets the animation for the transition that
        // finish starts.
        overridePendingTransition(R.anim.alphain, R.anim.alphaout);
    }
}
