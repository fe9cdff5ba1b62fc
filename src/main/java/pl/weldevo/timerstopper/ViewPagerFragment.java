/*
 * A ViewPager built in code with a two-page adapter. instantiateItem inflates the rating or
 * more-apps layout and adds it to the pager itself, and the page's view doubles as its key. The
 * static currentItem chooses which page opens.
 */
package pl.weldevo.timerstopper;

import android.app.Fragment;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Two swiped pages: rating (0) and the other tools of this toolbox (1).
 */
public class ViewPagerFragment extends Fragment {

    /**
     * Static, so it is shared by every instance, including the subclasses in the other tools'
     * packages, and it is kept until the process ends.
     */
    private static int currentItem;

    /**
     * Picks the page shown first by the next fragment created.
     */
    public static void setCurrentItem(int item) {
        currentItem = item;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewPager viewPager = new ViewPager(getActivity());
        viewPager.setBackgroundColor(getResources().getColor(R.color.black));
        viewPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return 2;
            }

            @Override
            public Object instantiateItem(ViewGroup pager, int position) {
                // attachToRoot is false because the adapter adds the page with addView below and
                // returns it as the key that isViewFromObject compares.
                View page = inflater.inflate(position == 0 ? R.layout.rate_us : R.layout.more_apps, pager, false);
                if (position == 1) {
                    bindMoreApps((ViewGroup) page);
                }
                pager.addView(page);
                return page;
            }

            @Override
            public void destroyItem(ViewGroup pager, int position, Object page) {
                pager.removeView((View) page);
            }

            @Override
            public boolean isViewFromObject(View view, Object page) {
                return view == page;
            }
        });
        // Set after the adapter, since ViewPager ignores the call without one; an index outside
        // 0..1 is clamped to the nearest page.
        viewPager.setCurrentItem(currentItem);
        return viewPager;
    }

    /**
     * Each button's tag is a tool's package: this tool's own is hidden, the others open their
     * store page.
     */
    private void bindMoreApps(ViewGroup page) {
        for (int i = 0; i < page.getChildCount(); i++) {
            final Object toolPackage = page.getChildAt(i).getTag();
            // getClass() is the runtime class, so for pl.weldevo.newmagnifier.ViewPagerFragment
            // the package compared is pl.weldevo.newmagnifier. A child with no tag matches nothing
            // and is left as it is.
            if (getClass().getPackage().getName().equals(toolPackage)) {
                page.getChildAt(i).setVisibility(View.GONE);
            } else if (toolPackage != null) {
                page.getChildAt(i).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Utils.openMarketLink(getActivity(), (String) toolPackage);
                    }
                });
            }
        }
    }
}
