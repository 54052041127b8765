/*
 * Shows a swipeable full-screen set of pictures and closes on a quick double tap. Without a
 * FlashWork extra, the picture URLs come from the application map under "topicImages", and the
 * pager opens at the "current" extra. With one, the pictures come from its URL list, and extra
 * pages are added. When getSay is non-empty there is a page after the first picture and an end
 * page; otherwise only a trailing text page is added, and only when getStr is non-empty. MyAdapter
 * reads the images, flashWork and isThird fields that onCreate sets before the adapter is
 * attached.
 */
package com.renvovel.knarfytrebil.player.college;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.csipsimple.utils.Log;
import com.renvovel.knarfytrebil.player.PlayApplication;
import com.renvovel.knarfytrebil.player.R;
import com.renvovel.knarfytrebil.player.module.colleage.FlashWork;
import com.renvovel.knarfytrebil.player.view.TouchImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

/**
 * 查看picture
 *
 */
public class PictureLookActivity extends Activity {

    private ViewPager viewPager = null;

    /**
     * Picture URLs in page order, without the text-only pages; filled in onCreate before the
     * adapter is set.
     */
    private List<String> images = null;

    private DisplayImageOptions options = null;

    /**
     * The three click fields belong to the activity, not to one page, so a first tap on one page
     * and a second tap on another still count as a pair.
     */
    private int count = 0; //记录双击按退出的次数
    private int firClick = 0; //第一次双击时间
    private int secClick = 0; //第二次双击时间

    private FlashWork flashWork = null;

    /**
     * True when the FlashWork has a non-empty getSay; it switches the adapter to the layout with
     * two extra pages.
     */
    private boolean isThird;

    private Context mContext;
        private final String mPageName = "PictureLookActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_colleage_picturelook);
        viewPager = (ViewPager) this.findViewById(R.id.viewPager);
        viewPager.setBackgroundColor(Color.BLACK);
        // Shows the default avatar while a picture loads and caches pictures in memory only, never
        // on disk.
        options = new DisplayImageOptions.Builder().showImageOnLoading(R.mipmap.common_default_avatar).cacheInMemory(true).cacheOnDisk(false).build();
        flashWork = (FlashWork) getIntent().getParcelableExtra("flashWork");

        if (flashWork == null) {
            // The list stays owned by the application map until the screen is left. If the key
            // is absent, images is null and getCount throws.
            images = (List<String>) PlayApplication.getMyApplication().getMap().get("topicImages");
            viewPager.requestDisallowInterceptTouchEvent(false);
        } else {
            if (! TextUtils.isEmpty(flashWork.getSay())) {
                Log.d("tracer", "isThird true");
                isThird = true;
            }
            images = new ArrayList<>();
            // Null URLs are skipped, so adapter positions index only the non-null entries.
            for (int i=0; i < flashWork.getUrl().size(); i++) {
                if (flashWork.getUrl().get(i) != null) {
                    images.add(flashWork.getUrl().get(i));
                }
            }
            Log.d("tracer", images.toString());
            // Plain galleries keep the black background set above; FlashWork pages get white.
            viewPager.setBackgroundColor(Color.WHITE);
        }

        viewPager.setAdapter(new MyAdapter());
        // the pager ignores the current item until it has an adapter
        if (flashWork == null) {
            // A missing extra gives -1, which ViewPager clamps to the first page.
            int current = getIntent().getIntExtra("current", -1);
            viewPager.setCurrentItem(current);
        }
        mContext = this;
    }

    protected void onResume() {
        super.onResume();
        //统计
        MobclickAgent.onPageStart(mPageName);
        MobclickAgent.onResume(mContext);
    }

    protected void onPause() {
        super.onPause();
        //统计
        MobclickAgent.onPageEnd(mPageName);
        MobclickAgent.onPause(mContext);
    }

    /**
     * 页面销毁前，清除map
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removed when the screen is left, so a later launch never shows a stale list; a screen
        // rebuilt after turning the device keeps it.
        if (isFinishing()) {
            PlayApplication.getMyApplication().getMap().remove("topicImages");
        }
    }

    private class MyAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            // Examples with 3 pictures: without FlashWork there are 3 pages. With isThird there
            // are 5 pages: picture, getSay page, picture, picture, end page. Otherwise there are 4
            // pages if getStr has text, or 3 if it is empty.
            if (flashWork == null) {
                return images.size();
            }else if (isThird) {
                return images.size() + 2;
            } else {
                return TextUtils.isEmpty(flashWork.getStr()) ? images.size() : images.size() + 1;
            }
        }

        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        public void destroyItem(ViewGroup container, int position,
                                Object object) {
            container.removeView((View) object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view = null;

            // Plain gallery pages use a TouchImageView, with one picture per position.
            if (flashWork == null) {
                TouchImageView touchImageView = new TouchImageView(PictureLookActivity.this);
                ImageLoader.getInstance().displayImage(images.get(position), touchImageView, options);
                container.addView(touchImageView);
                view = touchImageView;
                touchImageView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View clicked) {
                        count++;
                        // The first tap stores its time, and the second compares against it. Taps
                        // 500 ms or less apart close the screen. Either way the counters reset, so
                        // taps are always judged in pairs.
                        if (count == 1) {
                            firClick = (int)System.currentTimeMillis();
                        } else if (count == 2){
                            secClick = (int) System.currentTimeMillis();

                            if (secClick - firClick < 500) {
                                finish();
                            }

                            count = 0;
                            firClick = 0;
                            secClick = 0;
                        }
                    }
                });
            } else {

                // Every FlashWork page inflates the same layout and then hides or shows its parts,
                // so each position chooses which parts it shows.
                FrameLayout ll = (FrameLayout) View.inflate(PictureLookActivity.this, R.layout.flashwork_layout, null);
                ImageView imageView = (ImageView) ll.findViewById(R.id.iv_flashWork);
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                final TextView tv = (TextView) ll.findViewById(R.id.tv_flashWork);
                LinearLayout betweenLayout = (LinearLayout) ll.findViewById(R.id.layout_between);
                final LinearLayout endLayout = (LinearLayout) ll.findViewById(R.id.layout_end);

                if (! isThird) {
                    // Positions past the last picture can only be the single trailing text page
                    // that getCount adds when getStr is non-empty.
                    if (position < images.size()) {
                        ImageLoader.getInstance().displayImage(images.get(position), imageView, options);
                        tv.setVisibility(View.GONE);
                    } else  {
                        Log.d("tracer", "last ok");
                        tv.setVisibility(View.VISIBLE);
                        imageView.setVisibility(View.GONE);
                        // Type "3" reuses the type "2" background for the same getSex value.
                        if ("3".equals(flashWork.getType())) {
                            ll.setBackgroundResource(getImage("2", flashWork.getSex()));
                            tv.append("趁你现在还爱粘着我,我想对你说:");
                        }

                        if ("2".equals(flashWork.getType())) {
                            ll.setBackgroundResource(getImage(flashWork.getType(), flashWork.getSex()));
                            tv.append("不过,你还是灰常期待他/她酱紫的回应！");
                        }

                        if ("1".equals(flashWork.getType())) {
                            ll.setBackgroundResource(getImage(flashWork.getType(), flashWork.getSex()));
                            if ("0".equals(flashWork.getSex())) {
                                tv.append("我想说:\"孩砸,原谅我这个臭老爸吧,因为...");
                            }
                            if ("1".equals(flashWork.getSex())) {
                                tv.append("我想说:\"孩砸,原谅我这个臭老妈吧,因为...");
                            }
                        }
                        // Every type code ends the text with getStr after its own lead-in line;
                        // other type codes get only this line and the layout's default background.
                        tv.append("\n" + flashWork.getStr());
                    }
                }
                else {
                    tv.setVisibility(View.GONE);
                    // Position 1 is the getSay page, and position images.size()+1 is the end page.
                    // Pictures sit at 0 and at 2 through images.size(), shifted down by one. With
                    // 3 pictures, position 3 shows images[2].
                    if (position == 1) {
                        betweenLayout.setVisibility(View.VISIBLE);
                        ll.setBackgroundResource(getBetween(flashWork.getLkry()));
                        TextView betweenText = (TextView) betweenLayout.findViewById(R.id.betweenText);
                        betweenText.setText(flashWork.getSay());
                    } else if (position == images.size() + 1) {
                        endLayout.setVisibility(View.VISIBLE);
                        ll.setBackgroundResource(getEnd(flashWork.getSex()));
                        TextView endText = (TextView) endLayout.findViewById(R.id.endText);
                        endText.setText(flashWork.getStr());
                    } else if (position == 0) {
                        ImageLoader.getInstance().displayImage(images.get(position), imageView, options);
                    } else {
                        ImageLoader.getInstance().displayImage(images.get(position - 1), imageView, options);
                    }
                }

                container.addView(ll);
                view = ll;
                ll.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View clicked) {
                        count++;
                        if (count == 1) {
                            firClick = (int)System.currentTimeMillis();
                        } else if (count == 2){
                            secClick = (int) System.currentTimeMillis();

                            if (secClick - firClick < 500) {
                                finish();
                            }

                            count = 0;
                            firClick = 0;
                            secClick = 0;
                        }
                    }
                });
            }
            return view;
        }
    }

    /**
     * Maps a type code and a getSex code to a background drawable. Type "1" checks only "0" and
     * falls back to image_1_1. Type "2" checks three codes and falls back to image_2_11. Any other
     * type returns -1.
     */
    public int getImage(String type, String sex) {
        int image = -1;
        if ("1".equals(type)) {
            if ("0".equals(sex)) {
                image =  R.drawable.image_1_0;
            } else {
                image = R.drawable.image_1_1;
            }
        } else if ("2".equals(type)) {
            if ("00".equals(sex)) {
                image =  R.drawable.image_2_00;
            } else if ("01".equals(sex)) {
                image =  R.drawable.image_2_01;
            } else if ("10".equals(sex)) {
                image =  R.drawable.image_2_10;
            } else {
                image =  R.drawable.image_2_11;
            }
        }
        return image;
    }

    /**
     * Any code other than the three checked falls back to image_daughter_laugh, including null.
     */
    public int getBetween(String betweenType) {
        int image;
        if ("00".equals(betweenType)) {
            image = R.drawable.image_son_cry;
        } else if ("01".equals(betweenType)) {
            image = R.drawable.image_son_laugh;
        } else if ("10".equals(betweenType)) {
            image = R.drawable.image_daughter_cry;
        } else {
            image = R.drawable.image_daughter_laugh;
        }

        return image;
    }

    /**
     * Like getBetween, any unmatched code, including null, falls back to the last drawable.
     */
    public int getEnd(String sex) {
        int image;
        if ("00".equals(sex)) {
            image = R.drawable.f_son;
        } else if ("01".equals(sex)) {
            image = R.drawable.f_daughter;
        } else if ("10".equals(sex)) {
            image = R.drawable.m_son;
        } else {
            image = R.drawable.m_daughter;
        }

        return image;
    }


}
