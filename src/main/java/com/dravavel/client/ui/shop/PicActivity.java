/*
 * Full-screen image viewer that pages through a list of image URLs. newInstance puts a start
 * position and the URL array into the intent under "pos" and "strings". initView reads the array
 * back and finds the pager, and initData then builds an adapter over those fields, so initView has
 * to run first. Each page is inflated when the pager asks for it, loaded through ZImgUtil, and
 * removed again when the pager drops it; tapping an image closes the activity.
 */
package com.dravavel.client.ui.shop;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.dravavel.client.R;
import com.dravavel.client.ui.base.BaseActivity;
import com.dravavel.client.utils.ZImgUtil;

public class PicActivity extends BaseActivity {


    private ViewPager pager;
    /**
     * Filled from the "strings" extra in initView; its length sets the page count and each index
     * maps to one page.
     */
    private String []imageUrls;

    /**
     * Opens the image pager with one page per entry in imageUrls, starting on page pos.
     */
    public static void newInstance(Context context, int pos, String[] imageUrls) {
        Intent intent = new Intent(context, PicActivity.class);
        intent.putExtra("pos", pos);
        intent.putExtra("strings",imageUrls);

        context.startActivity(intent);
    }

    @Override
    protected void onActivityCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_pic);
    }

    @Override
    protected void initView() {
        settoolbar();
        pager = findViewById(R.id.view_pager);
        imageUrls = getIntent().getStringArrayExtra("strings");
        Log.i("tag",imageUrls[0]+"pos"+getIntent().getIntExtra("pos",0));

    }

    @Override
    protected void initData() {
        pager.setAdapter(new PagerAdapter() {

            @Override
            public int getCount() {
                Log.i("tag1",imageUrls.length+"");
                return imageUrls.length;
            }

            @Override
            public boolean isViewFromObject(@NonNull View view, @NonNull Object o) {
                // instantiateItem returns the inflated page view itself as its key, so a page
                // matches its key only when they are the same object.
                return view == o;
            }

            @Override
            public void destroyItem(@NonNull ViewGroup container, int position,
                                    @NonNull Object object) {
                // The object is the view that instantiateItem added, so removing it undoes that
                // add.
                container.removeView((View) object);
            }

            @NonNull
            @Override
            public Object instantiateItem(@NonNull ViewGroup container, int position) {
                // Inflated with no parent, so the page is attached to the pager by hand with
                // addView below.
                View inflate = LayoutInflater.from(PicActivity.this).
                        inflate(R.layout.item_pic, null);

                ImageView imageView=inflate.findViewById(R.id.imageView);
                ZImgUtil.imageLoader(PicActivity.this,imageUrls[position],imageView);
                Log.i("tag2",imageUrls.length+"");
                container.addView(inflate);

                // Tapping an image closes the whole viewer, not just that page.
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });
                return inflate;
            }
        });
        // Called after setAdapter so the page count is known; ViewPager clamps the index to the
        // valid range, and a missing extra starts on page 0.
        pager.setCurrentItem(getIntent().getIntExtra("pos",0));

    }
}
