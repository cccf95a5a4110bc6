/*
 * Shows the product's images full screen, one per page of a ViewPager. The pager starts at the
 * page given by the position extra. Each page is a fresh ImageView that Picasso fills from the
 * matching URL in the imageUrls extra. The page is removed from the pager when it is destroyed.
 */
package com.normevo.store787.activities;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.normevo.store787.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * The product's images full screen, one a page, starting at the one tapped.
 */
public class ProductFullScreenActivity extends HostActivity {

    /**
     * Read from the imageUrls extra and required, because getCount reads its size.
     */
    private ArrayList<String> imageUrls;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product_full_screen);
        imageUrls = getIntent().getStringArrayListExtra("imageUrls");
        ViewPager pager = (ViewPager) findViewById(R.id.full_screen_pager);
        pager.setAdapter(new ImagePagerAdapter());
        // Without a position extra the pager opens on the first image.
        pager.setCurrentItem(getIntent().getIntExtra("position", 0));
    }

    private class ImagePagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return imageUrls.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // The object that instantiateItem returns is the ImageView itself, so matching is by
            // identity.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The pager creates pages on demand, typically the current page and its neighbours.
            // Each call builds a new view.
            ImageView imageView = new ImageView(ProductFullScreenActivity.this);
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // A failed image shows the placeholder, as the details pager does.
            Picasso.with(ProductFullScreenActivity.this).load(imageUrls.get(position)).error(R.drawable.icon_product_no_image).into(imageView);
            container.addView(imageView);
            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Undoes the addView in instantiateItem for pages the pager no longer keeps.
            container.removeView((View) object);
        }
    }
}
