/*
 * Builds the screen from a layout plus a BoardView added in code, with a horizontal swatch list. A
 * swatch tap sets the board's current colour, which applies only to strokes started afterwards,
 * because each stroke records the colour it began with. BoardView keeps strokes as paths and
 * redraws them all on every touch event. save renders the same paths onto a white bitmap at the
 * view's size, writes it as a PNG, and returns the file Uri with RESULT_OK before finishing; back
 * finishes without setting a result.
 */
package com.renvovel.knarfytrebil.player.consultation;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renvovel.knarfytrebil.player.R;
import com.renvovel.knarfytrebil.player.base.BaseActivity;
import com.renvovel.knarfytrebil.player.view.drawingboard.SpaceItemDecoration;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Drawing board for chat: the user draws with a finger in one of a few colours; "完成" saves the
 * picture as a PNG file and returns it as the result's data Uri (file://). An optional "prompt"
 * extra is shown above the board as the thing to draw.
 */
public class DrawingBoardActivity extends BaseActivity {

    /**
     * This order is the swatch order; index 0, black, is both the swatch ringed at start and the
     * board's starting colour.
     */
    private static final int[] COLORS = {Color.BLACK, 0xFFE53935, 0xFFFF832C, 0xFFFDD835,
            0xFF43A047, 0xFF1E88E5, 0xFF8E24AA};

    private BoardView boardView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_drawing_board);
        findViewById(R.id.backImage).setOnClickListener(v -> finish());
        findViewById(R.id.tv_finish).setOnClickListener(v -> save());
        // Clearing drops every stroke at once; single strokes cannot be removed.
        findViewById(R.id.tv_clear).setOnClickListener(v -> boardView.clear());

        TextView prompt = findViewById(R.id.tv_prompt);
        String promptText = getIntent().getStringExtra("prompt");
        // A missing or empty extra hides the prompt line.
        if (TextUtils.isEmpty(promptText)) {
            prompt.setVisibility(View.GONE);
        } else {
            prompt.setText(promptText);
        }

        // Added to the container at full size, so the board fills whatever space the layout leaves
        // it.
        boardView = new BoardView(this);
        FrameLayout container = findViewById(R.id.board_container);
        container.addView(boardView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        RecyclerView colorList = findViewById(R.id.color_list);
        colorList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        colorList.addItemDecoration(new SpaceItemDecoration(6));
        colorList.setAdapter(new ColorAdapter());
    }

    /**
     * Writes the drawing to a PNG in the app's picture folder and returns its file Uri.
     */
    private void save() {
        // An untouched board is refused with a toast, so a blank picture is never returned.
        if (boardView.isEmpty()) {
            Toast.makeText(this, R.string.drawing_board_empty, Toast.LENGTH_SHORT).show();
            return;
        }
        // getExternalFilesDir returns null when external storage is unavailable; the internal
        // files directory is used instead.
        File dir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (dir == null) {
            dir = getFilesDir();
        }
        if (!dir.exists()) {
            dir.mkdirs();
        }
        // The millisecond timestamp gives each save its own name, so earlier drawings are not
        // overwritten.
        File file = new File(dir, "drawing_" + System.currentTimeMillis() + ".png");
        Bitmap bitmap = boardView.toBitmap();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The quality value 100 has no effect for lossless PNG.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            Toast.makeText(this, R.string.drawing_board_save_failed, Toast.LENGTH_SHORT).show();
            return;
        } finally {
            // The bitmap is recycled on both success and failure, after the stream is done with
            // it.
            bitmap.recycle();
        }
        // The caller reads the file from the Intent's data, not from an extra.
        setResult(RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        finish();
    }

    private int dp(float value) {
        // Converts dp to whole pixels, rounding down.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    /**
     * Colour swatches; the chosen one gets a ring.
     */
    private class ColorAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /**
         * Index into COLORS; it starts at 0 to match BoardView's starting colour.
         */
        private int selected = 0;

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Each swatch is a bare View whose background is its coloured circle.
            View swatch = new View(parent.getContext());
            int size = dp(28);
            RecyclerView.LayoutParams lp = new RecyclerView.LayoutParams(size, size);
            lp.topMargin = dp(10);
            lp.bottomMargin = dp(10);
            swatch.setLayoutParams(lp);
            return new RecyclerView.ViewHolder(swatch) {
            };
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            // A fresh drawable on every bind, so a ring from a previously selected swatch cannot
            // linger on a reused view.
            GradientDrawable circle = new GradientDrawable();
            circle.setShape(GradientDrawable.OVAL);
            circle.setColor(COLORS[position]);
            if (position == selected) {
                circle.setStroke(dp(3), 0xFFCCCCCC);
            }
            holder.itemView.setBackground(circle);
            holder.itemView.setOnClickListener(v -> {
                // The position is read at click time; NO_POSITION means the row is leaving the
                // list.
                int pos = holder.getAdapterPosition();
                if (pos == RecyclerView.NO_POSITION) {
                    return;
                }
                selected = pos;
                boardView.setColor(COLORS[pos]);
                // A full refresh moves the ring from the old swatch to the new one.
                notifyDataSetChanged();
            });
        }

        @Override
        public int getItemCount() {
            return COLORS.length;
        }
    }

    /**
     * The drawing surface: each finger stroke is kept as a path with its colour.
     */
    static class BoardView extends View {

        /**
         * paths and colors are parallel lists: entry i of colors is the colour of stroke i.
         */
        private final List<Path> paths = new ArrayList<>();
        private final List<Integer> colors = new ArrayList<>();
        /**
         * One Paint is reused for every stroke; drawPaths sets its colour before each path.
         */
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private int color = COLORS[0];
        private Path current;

        BoardView(Context context) {
            super(context);
            setBackgroundColor(Color.WHITE);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setStrokeCap(Paint.Cap.ROUND);
            // 4 dp in pixels, for example 12 px at density 3.
            paint.setStrokeWidth(4 * context.getResources().getDisplayMetrics().density);
        }

        void setColor(int color) {
            this.color = color;
        }

        void clear() {
            paths.clear();
            colors.clear();
            current = null;
            invalidate();
        }

        boolean isEmpty() {
            return paths.isEmpty();
        }

        /**
         * The drawing on a white background, at the view's size.
         */
        Bitmap toBitmap() {
            // createBitmap rejects a size of 0, which getWidth and getHeight return before layout,
            // so each side is at least 1.
            Bitmap bitmap = Bitmap.createBitmap(Math.max(1, getWidth()), Math.max(1, getHeight()), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            // Filled explicitly because the view's white background is not part of drawPaths.
            canvas.drawColor(Color.WHITE);
            drawPaths(canvas);
            return bitmap;
        }

        private void drawPaths(Canvas canvas) {
            for (int i = 0; i < paths.size(); i++) {
                paint.setColor(colors.get(i));
                canvas.drawPath(paths.get(i), paint);
            }
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            drawPaths(canvas);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            float x = event.getX();
            float y = event.getY();
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    if (getParent() != null) {
                        // Stops a scrolling parent from taking over the gesture in the middle of a
                        // stroke.
                        getParent().requestDisallowInterceptTouchEvent(true);
                    }
                    current = new Path();
                    current.moveTo(x, y);
                    // A tap alone leaves a dot.
                    current.lineTo(x + 0.1f, y + 0.1f);
                    // The stroke is stored on touch-down and then extended in place, so it shows
                    // while it is still being drawn.
                    paths.add(current);
                    colors.add(color);
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (current != null) {
                        // MOVE events batch intermediate points; adding them first keeps fast
                        // strokes smooth instead of straight chords.
                        for (int i = 0; i < event.getHistorySize(); i++) {
                            current.lineTo(event.getHistoricalX(i), event.getHistoricalY(i));
                        }
                        current.lineTo(x, y);
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // Ends the stroke; MOVE events that arrive without a new DOWN are ignored.
                    current = null;
                    break;
                default:
                    break;
            }
            invalidate();
            // Returning true claims the gesture, so MOVE and UP events keep arriving.
            return true;
        }
    }
}
