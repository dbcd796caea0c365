// Stand-in for the ir.apend.slider library's Slider view (the library is not served): each
// addSlides call adds a ViewPager showing the slides' images, loaded with Picasso, that advances
// to the next page every few seconds and wraps round at the end.
package ir.apend.slider.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.util.ArrayList;
import java.util.List;

import ir.apend.slider.model.Slide;
import jp.wasabeef.picasso.transformations.RoundedCornersTransformation;

public class Slider extends FrameLayout {
    private static final long ADVANCE_DELAY_MS = 4000;

    public Slider(Context context) {
        this(context, null);
    }

    public Slider(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void addSlides(List<Slide> slides) {
        final ViewPager pager = new ViewPager(getContext());
        final List<Slide> pages = new ArrayList<>(slides);
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return pages.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                Slide slide = pages.get(position);
                ImageView imageView = new ImageView(container.getContext());
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                RequestCreator request = Picasso.get().load(slide.getImageUrl());
                if (slide.getCornerRadius() > 0) {
                    request.transform(new RoundedCornersTransformation(slide.getCornerRadius(), 0));
                }
                request.into(imageView);
                container.addView(imageView);
                return imageView;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        addView(pager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        if (pages.size() > 1) {
            pager.postDelayed(new Runnable() {
                @Override
                public void run() {
                    pager.setCurrentItem((pager.getCurrentItem() + 1) % pages.size(), true);
                    pager.postDelayed(this, ADVANCE_DELAY_MS);
                }
            }, ADVANCE_DELAY_MS);
        }
    }
}
