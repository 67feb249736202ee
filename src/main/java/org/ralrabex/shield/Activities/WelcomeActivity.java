/*
 * Runs a first-launch walkthrough of swipeable pages, then hands off to the login screen. onCreate
 * fixes the page order in pageLayouts. PageAdapter inflates those pages on demand, and the same
 * array sizes the dot indicator and marks the last page. Selecting a page redraws the dots and
 * switches the buttons. Next advances one page, or from the last page calls openLogin, as skip
 * does, which records the walkthrough as seen and finishes this activity.
 */
package org.ralrabex.shield.Activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import org.ralrabex.shield.R;

public class WelcomeActivity extends BaseActivity {
    private ViewPager viewPager;
    private LinearLayout dotsContainer;
    /**
     * Layout ids in display order; its length is the page count used by the adapter, the dots and
     * the last-page checks, so it is filled before any of them run.
     */
    private int[] pageLayouts;
    private Button skipButton;
    private Button nextButton;

    private void updateDots(int currentPage) {
        int dotCount = pageLayouts.length;
        TextView[] dots = new TextView[dotCount];

        // Both colour arrays are indexed by the current page, not by the dot, so each needs at
        // least as many entries as there are pages.
        int[] activeColor = getResources().getIntArray(R.array.colorPrimaryDark);
        int[] inactiveColor = getResources().getIntArray(R.array.colorPrimaryLight);

        // The dots are rebuilt on every call, so the old ones are cleared first to keep them from
        // stacking.
        dotsContainer.removeAllViews();

        for (int i = 0; i < dotCount; i++) {
            dots[i] = new TextView(this);
            dots[i].setText(Html.fromHtml("&#8226;"));
            dots[i].setTextSize(35);
            // Every dot first takes the inactive colour belonging to the current page.
            dots[i].setTextColor(inactiveColor[currentPage]);
            dotsContainer.addView(dots[i]);
        }
        // Example: on page 2 of four, all four dots take inactiveColor[2], then dot 2 is repainted
        // with activeColor[2]; the count check skips this when there are no pages.
        if (dotCount > 0)
            dots[currentPage].setTextColor(activeColor[currentPage]);
    }

    private void makeStatusBarTransparent() {
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        // A colour int of 0 is fully transparent, so the status bar shows the content beneath it.
        window.setStatusBarColor(0);
    }

    private int getPositionAfter(int offset) {
        return viewPager.getCurrentItem() + offset;
    }

    private void onSkipClicked(View v) {
        openLogin();
    }

    private void onNextClicked(View v) {
        int nextPage = getPositionAfter(1);

        // With four pages, pressing next on page 3 gives 4, which fails this check and opens login
        // instead of moving.
        if (nextPage < pageLayouts.length) {
            viewPager.setCurrentItem(nextPage);
        } else {
            openLogin();
        }
    }

    ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            updateDots(position);

            // On the last page, next becomes the finishing button, and skip is hidden because next
            // already leaves.
            if (position == pageLayouts.length - 1) {
                nextButton.setText(getString(R.string.onboarding_done));
                skipButton.setVisibility(View.GONE);
            } else {
                nextButton.setText(getString(R.string.onboarding_next));
                skipButton.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    };

    public class PageAdapter extends PagerAdapter {
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated without attaching, then added explicitly; the returned view also serves as
            // the page's key.
            View view = layoutInflater.inflate(pageLayouts[position], container, false);
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            return pageLayouts.length;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as the key, so an identity comparison
            // is enough.
            return view == object;
        }
    }

    private void openLogin() {
        // The flag is saved before login starts, and finish ends this activity so back does not
        // return to the walkthrough.
        settings.setWelcomeSeen(true);
        startActivity(new Intent(this, LoginActivity.class));
        finish();
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // These flags let the layout extend beneath the status bar, which pairs with the
        // transparent colour set later.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        setContentView(R.layout.activity_onboarding);
        viewPager = findViewById(R.id.viewPager);
        dotsContainer = findViewById(R.id.dotsContainer);
        skipButton = findViewById(R.id.skipButton);
        nextButton = findViewById(R.id.nextButton);

        pageLayouts = new int[]{
                R.layout.fragment_onboarding_1,
                R.layout.fragment_onboarding_2,
                R.layout.fragment_onboarding_3,
                R.layout.fragment_onboarding_0
        };

        // Draws the indicator for the first page up front; the page-change listener only redraws
        // it when the selection changes.
        updateDots(0);
        makeStatusBarTransparent();

        PageAdapter pageAdapter = new PageAdapter();
        viewPager.setAdapter(pageAdapter);
        viewPager.addOnPageChangeListener(onPageChangeListener);

        skipButton.setOnClickListener(this::onSkipClicked);
        nextButton.setOnClickListener(this::onNextClicked);
    }
}
