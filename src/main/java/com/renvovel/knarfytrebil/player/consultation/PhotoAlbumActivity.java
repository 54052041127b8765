/*
 * Shows a three-column grid of image paths that a background thread reads from MediaStore and
 * hands back on the UI thread. Taps toggle a path in selected, whose order is the pick order; the
 * grid numbers each picked cell by its index, and the finish label shows the count against
 * MAX_SELECT. done returns the list only when something is picked; back finishes with no result.
 */
package com.renvovel.knarfytrebil.player.consultation;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.renvovel.knarfytrebil.player.R;
import com.renvovel.knarfytrebil.player.base.BaseActivity;
import com.renvovel.knarfytrebil.player.util.imageload.ImageLoaderUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Picks up to MAX_SELECT pictures from the device's images, newest first. "完成" returns their file
 * paths, in the order they were picked, as the "selectedImage" string list.
 */
public class PhotoAlbumActivity extends BaseActivity {

    private static final int MAX_SELECT = 9;
    private static final int COLUMNS = 3;

    private final List<String> images = new ArrayList<>();
    /**
     * An ArrayList because putStringArrayListExtra takes one; entry order is the pick order
     * returned to the caller.
     */
    private final ArrayList<String> selected = new ArrayList<>();
    private PhotoAdapter adapter;
    private TextView finishView;
    private TextView emptyView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_album);
        findViewById(R.id.backImage).setOnClickListener(v -> finish());
        finishView = findViewById(R.id.tv_finish);
        finishView.setOnClickListener(v -> done());
        emptyView = findViewById(R.id.tv_empty);

        GridView gridView = findViewById(R.id.photo_grid);
        gridView.setNumColumns(COLUMNS);
        adapter = new PhotoAdapter();
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener((parent, view, position, id) -> toggle(position));
        // Called before loading so the button starts disabled with a count of 0.
        updateFinish();
        loadImages();
    }

    /**
     * Reads the image paths off the main thread, then shows them.
     */
    private void loadImages() {
        new Thread(() -> {
            // Runs on the worker thread; images is only touched on the UI thread below.
            final List<String> found = queryImages();
            runOnUiThread(() -> {
                // The screen may have closed while the query ran; the result is then dropped.
                if (isFinishing()) {
                    return;
                }
                images.clear();
                images.addAll(found);
                adapter.notifyDataSetChanged();
                emptyView.setVisibility(images.isEmpty() ? View.VISIBLE : View.GONE);
            });
        }, "PhotoAlbum").start();
    }

    @SuppressWarnings("deprecation")
    private List<String> queryImages() {
        List<String> paths = new ArrayList<>();
        String[] projection = {MediaStore.Images.Media.DATA};
        // try-with-resources closes the cursor even when reading throws.
        try (Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                projection, null, null, MediaStore.Images.Media.DATE_MODIFIED + " DESC")) {
            if (cursor != null) {
                // DATA holds the file path, which is what the caller receives.
                int column = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                while (cursor.moveToNext()) {
                    String path = cursor.getString(column);
                    // Rows with a null path or a missing file are skipped, so every path shown
                    // existed when the query ran.
                    if (path != null && new File(path).exists()) {
                        paths.add(path);
                    }
                }
            }
        } catch (RuntimeException e) {
            // No readable media store: the album stays empty.
        }
        return paths;
    }

    private void toggle(int position) {
        // Selection is keyed by path, so cells that share a path toggle together.
        String path = images.get(position);
        if (selected.contains(path)) {
            // Removing shifts later picks down: for picks A, B, C, removing A leaves B as 1 and C
            // as 2.
            selected.remove(path);
        } else if (selected.size() >= MAX_SELECT) {
            Toast.makeText(this, getString(R.string.photo_album_max, MAX_SELECT), Toast.LENGTH_SHORT).show();
            return;
        } else {
            selected.add(path);
        }
        // The whole grid is refreshed because a removal renumbers other cells too.
        adapter.notifyDataSetChanged();
        updateFinish();
    }

    private void updateFinish() {
        finishView.setText(getString(R.string.photo_album_finish, selected.size(), MAX_SELECT));
        // Disabled with no picks, and faded to half opacity to show it.
        finishView.setEnabled(!selected.isEmpty());
        finishView.setAlpha(selected.isEmpty() ? 0.5f : 1f);
    }

    private void done() {
        // A second guard besides the disabled button: an empty pick list never returns a result.
        if (selected.isEmpty()) {
            return;
        }
        Intent data = new Intent();
        data.putStringArrayListExtra("selectedImage", selected);
        setResult(RESULT_OK, data);
        finish();
    }

    private int dp(float value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    /**
     * Square thumbnails; a picked one shows its pick number in an orange circle.
     */
    private class PhotoAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return images.size();
        }

        @Override
        public String getItem(int position) {
            return images.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.item_photo_album, parent, false);
            }
            // Cells are square at a third of the grid width, for example 1080 / 3 = 360 px; before
            // the grid is measured, the screen width is used instead.
            int size = parent.getWidth() > 0 ? parent.getWidth() / COLUMNS
                    : getResources().getDisplayMetrics().widthPixels / COLUMNS;
            AbsListView.LayoutParams lp = (AbsListView.LayoutParams) convertView.getLayoutParams();
            // Params are replaced only when missing or at the wrong height, so recycled cells keep
            // theirs.
            if (lp == null || lp.height != size) {
                convertView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, size));
            }
            String path = getItem(position);
            ImageView image = convertView.findViewById(R.id.iv_photo);
            ImageLoaderUtil.getInstance().loadImage(path, image);

            TextView check = convertView.findViewById(R.id.tv_check);
            // The badge number is the 1-based pick order, for example 3 for the third pick.
            int index = selected.indexOf(path);
            GradientDrawable circle = new GradientDrawable();
            circle.setShape(GradientDrawable.OVAL);
            if (index >= 0) {
                circle.setColor(0xFFFF832C);
                check.setText(String.valueOf(index + 1));
            } else {
                // Unpicked cells show an empty translucent circle with a white ring.
                circle.setColor(0x44000000);
                circle.setStroke(dp(1), 0xFFFFFFFF);
                check.setText(null);
            }
            check.setBackground(circle);
            return convertView;
        }
    }
}
