package com.welrotec.bms.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.welrotec.bms.R;
import com.welrotec.bms.model.User;

/**
 * The first-run guide: pages to swipe through, and on the last one a button that goes on. The
 * splash opens it once per version name (LogoActivity records the version before opening it)
 * and finishes, so the guide routes onward itself: to the map when a user with a login token is
 * stored, as the splash would, otherwise to login.
 */
public class ViewPagerActivity extends BaseActivity {

    private static final int[] PAGES = {R.drawable.guide_page_1, R.drawable.guide_page_2,
            R.drawable.guide_page_3};

    private ViewPager viewPager;
    private View enterButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_pager);
        init();
    }

    @Override
    protected void initViews() {
        super.initViews();
        viewPager = (ViewPager) findViewById(R.id.guide_view_pager);
        enterButton = findViewById(R.id.guide_enter_btn);
        enterButton.setOnClickListener(this);
    }

    @Override
    protected void initData() {
        super.initData();
        viewPager.setAdapter(new GuidePagerAdapter());
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showEnterButton(position);
            }
        });
        showEnterButton(viewPager.getCurrentItem());
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.guide_enter_btn) {
            enter();
        }
    }

    private void enter() {
        User user = userManager.getUser();
        Intent intent;
        if (user != null && !TextUtils.isEmpty(user.remember_token)) {
            ActivityHelper.bindPushAlias(getApplicationContext(), user.phone);
            intent = new Intent(this, MapViewActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        } else {
            intent = new Intent(this, LoginActivity.class);
        }
        startActivity(intent);
        finish();
    }

    /** The button that goes on shows on the last page only. */
    private void showEnterButton(int position) {
        enterButton.setVisibility(position == PAGES.length - 1 ? View.VISIBLE : View.GONE);
    }

    private class GuidePagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return PAGES.length;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ImageView page = new ImageView(ViewPagerActivity.this);
            page.setScaleType(ImageView.ScaleType.CENTER_CROP);
            page.setImageResource(PAGES[position]);
            container.addView(page);
            return page;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }
}
