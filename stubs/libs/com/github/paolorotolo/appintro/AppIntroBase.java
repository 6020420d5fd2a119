// Stand-in for com.github.paolorotolo.appintro.AppIntroBase (not served): an activity that shows the slides given to
// addSlide in a ViewPager, with the custom indicator, and skip / next / done buttons. Its layout, from getLayoutId(),
// must hold a ViewPager @id/intro_view_pager, a ViewGroup @id/intro_indicator_container and views @id/intro_skip,
// @id/intro_next and @id/intro_done. Next shows on every slide but the last, done only on the last.
package com.github.paolorotolo.appintro;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

public abstract class AppIntroBase extends AppCompatActivity {

    private final List<Fragment> slides = new ArrayList<>();
    private ViewPager pager;
    private IndicatorController indicator;
    private View nextButton;
    private View doneButton;
    private int selected = -1;

    protected abstract int getLayoutId();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());
        pager = findViewById(R.id.intro_view_pager);
        nextButton = findViewById(R.id.intro_next);
        doneButton = findViewById(R.id.intro_done);
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager(),
                FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @NonNull
            @Override
            public Fragment getItem(int position) {
                return slides.get(position);
            }

            @Override
            public int getCount() {
                return slides.size();
            }
        });
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                select(position);
            }
        });
        findViewById(R.id.intro_skip).setOnClickListener(v -> onSkipPressed(currentSlide()));
        nextButton.setOnClickListener(v -> pager.setCurrentItem(pager.getCurrentItem() + 1));
        doneButton.setOnClickListener(v -> onDonePressed(currentSlide()));
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Without setCustomIndicator this stub shows no indicator at all, whereas the library
        // falls back to its own default dot indicator.
        if (indicator != null) {
            ((ViewGroup) findViewById(R.id.intro_indicator_container)).addView(indicator.newInstance(this));
            indicator.initialize(slides.size());
        }
        select(pager.getCurrentItem());
    }

    public void addSlide(@NonNull Fragment fragment) {
        slides.add(fragment);
        pager.getAdapter().notifyDataSetChanged();
    }

    public void setCustomIndicator(@NonNull IndicatorController controller) {
        indicator = controller;
    }

    public void onSkipPressed(Fragment currentFragment) {
    }

    public void onDonePressed(Fragment currentFragment) {
    }

    private Fragment currentSlide() {
        return slides.isEmpty() ? null : slides.get(pager.getCurrentItem());
    }

    private void select(int position) {
        if (selected >= 0 && selected < slides.size() && slides.get(selected) instanceof ISlideSelectionListener) {
            ((ISlideSelectionListener) slides.get(selected)).onSlideDeselected();
        }
        selected = position;
        if (position < slides.size() && slides.get(position) instanceof ISlideSelectionListener) {
            ((ISlideSelectionListener) slides.get(position)).onSlideSelected();
        }
        if (indicator != null) {
            indicator.selectPosition(position);
        }
        boolean last = position >= slides.size() - 1;
        nextButton.setVisibility(last ? View.GONE : View.VISIBLE);
        doneButton.setVisibility(last ? View.VISIBLE : View.GONE);
    }
}
