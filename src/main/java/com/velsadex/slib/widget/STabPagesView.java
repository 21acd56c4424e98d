/*
 * Shows a pager of fragment pages under a title bar, with a row of tab buttons whose look follows
 * the current page. init(FragmentManager, List) inflates the container and adds it to this view;
 * when the container attaches to a window, the pager gets its adapter and listener, and the first
 * page's title and the tab row are drawn. The tab row is only built once the nav layout has a
 * width, so a zero-width attempt is retried from the container's layout-change listener. During a
 * drag, the two tabs beside the gap fade by offset and the title switches when the offset crosses
 * the midpoint. A resting position selects that page fully, and fragments pass their created views
 * back to an OnCreateListener.
 */
package com.velsadex.slib.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.velsadex.slib.R;

import java.util.List;

@RemoteViews.RemoteView
public class STabPagesView extends RelativeLayout {
    static final boolean DEBUG = false;
    static final String TAG = "STabPagesView";
    /**
     * init truncates the page list to this count, and scrollPageAlpha uses it as the upper bound
     * for tab indexes.
     */
    public static final int PAGE_SIZE_MAX = 10;

    /**
     * Lowest tab alpha during a drag; a tab's alpha rises linearly from here to 1 as its page
     * comes into full view.
     */
    private static final float SCROLL_BASE_ALPHA = 0.7f;
    /**
     * An offset crossing this value counts as switching to the other page of the pair.
     */
    private static final float OFFSET_SWITCH_CHECK_POINT = 0.5f;
    /**
     * Width of the band near 0 and 1 used to spot the offset wrapping when the pager's position
     * steps by one mid-drag.
     */
    private static final float OFFSET_BOUND_CHECK_POINT = 0.1f;

    private ViewGroup mParent = null;
    private FragmentManager mFragmentManager;
    private OnCreateListener mOnCreateListener;

    private List<PageInfo> mPageInfoList;

    private int mCurPageIndex = 0;

    /**
     * Set when updateNav ran while the nav layout still had zero width; the layout-change listener
     * then calls updateNav again.
     */
    private boolean mNavLayPending = false;

    /**
     * Stays false until updateNav finishes a full pass, so pager callbacks before the tab row
     * exists are ignored.
     */
    private boolean mUpdateFinished = false;

    /**
     * Offset from the previous onPageScrolled call; comparing it with the new one gives the drag
     * direction.
     */
    private float mPrevOffset = 0;

    public STabPagesView(Context context) {
        this(context, null, 0);
    }

    public STabPagesView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public STabPagesView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public STabPagesView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        mUpdateFinished = false;
    }

    /**
     * Runs on every attach of the container; it does nothing until init has supplied a manager and
     * a non-empty page list.
     */
    private void onContainerAttached() {
        if (mFragmentManager == null || mPageInfoList == null) return;
        if (mPageInfoList.size() == 0) return;

        mViewPager = mContainer.findViewById(R.id.slib_tpv_vp_cont);
        mViewPager.setAdapter(new SectionsPagerAdapter(mFragmentManager));
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                if (!mUpdateFinished) return;

                // A zero offset means the pager rests exactly on position, so that page is
                // selected with a full tab redraw.
                if (positionOffset != 0) {
                    scrollPage(position, positionOffset);
                }
                else {
                    selectPage(position, true);
                }

            }

            @Override
            public void onPageSelected(int position) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                if (!mUpdateFinished) return;

                // Clearing the stored offset when motion stops makes the next drag judge its
                // direction from 0.
                if (state == ViewPager.SCROLL_STATE_IDLE) {
                    scrollPageReset();
                }
            }
        });

        // Starts on the first page; updateFramework(true) sets the title and builds the tab row.
        mCurPageIndex = 0;
        updateFramework(true);
        scrollPageReset();
    }

    /**
     * The first branch handles the offset falling, or wrapping from below 0.1 to above 0.9 as the
     * position drops by one; e.g. 0.6 then 0.4 crosses 0.5 downward and selects pos. The second
     * handles it rising or wrapping the other way; e.g. 0.4 then 0.6 selects pos + 1. Selection
     * here updates only the title, not the tab row.
     */
    private void scrollPage(int pos, float offset) {
        int newPos = 0;
        boolean triggered = false;
        if (offset < mPrevOffset ||
                ((offset > (1 - OFFSET_BOUND_CHECK_POINT)) && (mPrevOffset < OFFSET_BOUND_CHECK_POINT))) {
            scrollPageAlpha(pos, offset);
            if (offset < OFFSET_SWITCH_CHECK_POINT && mPrevOffset >= OFFSET_SWITCH_CHECK_POINT) {
                triggered = true;
                newPos = pos;
            }
        }
        else if (offset > mPrevOffset ||
                (offset < OFFSET_BOUND_CHECK_POINT && (mPrevOffset > (1 - OFFSET_BOUND_CHECK_POINT)))) {
            scrollPageAlpha(pos, offset);
            if (offset > OFFSET_SWITCH_CHECK_POINT && mPrevOffset <= OFFSET_SWITCH_CHECK_POINT) {
                triggered = true;
                newPos = pos + 1;
            }
        }

        // Stored before selectPage so the next call compares against this offset.
        mPrevOffset = offset;

        if (triggered) selectPage(newPos, false);
    }

    /**
     * Fades tabs pos and pos + 1: the left gets 0.7 + 0.3 * (1 - offset) and the right 0.7 + 0.3 *
     * offset, so offset 0.25 gives 0.925 and 0.775. Both get the highlight icon and primary
     * colour; updateNav restores dimmed tabs at rest.
     */
    private void scrollPageAlpha(int pos, float offset) {
        RelativeLayout lay = mContainer.findViewById(R.id.slib_tpv_lay_nav);
        for (int i = 0; i < 2; i++) {
            int index = pos + i;
            // The bound is PAGE_SIZE_MAX, not the list size; a tab that was never inflated is
            // skipped by the null check below.
            if (index < 0 || index >= PAGE_SIZE_MAX) continue;

            RelativeLayout tabLay = (RelativeLayout) lay.getChildAt(index);
            if (tabLay == null) continue;

            ImageView icon = tabLay.findViewById(R.id.slib_iv_icon);
            TextView text = tabLay.findViewById(R.id.slib_tv_icon);

            float alpha;
            if (i > 0) {
                alpha = SCROLL_BASE_ALPHA + (1 - SCROLL_BASE_ALPHA) * offset;
            }
            else {
                alpha = SCROLL_BASE_ALPHA + (1 - SCROLL_BASE_ALPHA) * (1 - offset);
            }

            tabLay.setAlpha(alpha);
            icon.setImageResource(mPageInfoList.get(index).highlightIconId);
            icon.setAlpha(alpha);
            text.setTextColor(mPageInfoList.get(index).primaryColor);
            text.setAlpha(alpha);
        }
    }

    private void scrollPageReset() {
        mPrevOffset = 0;
    }

    private void selectPage(int newPage, boolean updateNavLay) {
        // Indexes past the list are ignored, leaving the current page and title as they were.
        if (mPageInfoList == null || newPage >= mPageInfoList.size()) return;

        mCurPageIndex = newPage;
        updateFramework(updateNavLay);
    }

    private void updateFramework(boolean updateNavLay) {
        if (mPageInfoList == null || mPageInfoList.size() == 0) return;

        // Clamps the index so a shorter list still picks its last page.
        if (mCurPageIndex >= mPageInfoList.size()) mCurPageIndex = mPageInfoList.size() - 1;
        PageInfo pageInfo = mPageInfoList.get(mCurPageIndex);

        TextView titleView = mContainer.findViewById(R.id.slib_tpv_tv_title);
        titleView.setText(pageInfo.title);

        View titleLay = mContainer.findViewById(R.id.slib_avp_lay_title);
        titleLay.setBackgroundColor(pageInfo.titleColor);

        if (updateNavLay) updateNav();
     }

    private void updateNav() {
        if (mPageInfoList == null || mPageInfoList.size() == 0) return;

        RelativeLayout lay = mContainer.findViewById(R.id.slib_tpv_lay_nav);
        // Before the first layout pass the width is 0, so the build is deferred rather than giving
        // every tab zero width.
        if (lay.getWidth() == 0) {
            mNavLayPending = true;
            return;
        }
        mNavLayPending = false;

        for (int i = 0; i < mPageInfoList.size(); i++) {
            PageInfo page = mPageInfoList.get(i);
            // Integer division: a 1000 px row with 3 pages gives 333 px tabs at x 0, 333 and 666,
            // leaving 1 px unused.
            int width = lay.getWidth()/mPageInfoList.size();

            // Existing children are reused by index and only missing ones are inflated, so
            // repeated calls do not add duplicate tabs.
            RelativeLayout tabLay = (RelativeLayout) lay.getChildAt(i);
            if (tabLay == null) {
                tabLay = (RelativeLayout) LayoutInflater.from(getContext())
                        .inflate(R.layout.slib_item_tab_pages_nav, lay, false);
                lay.addView(tabLay, i);
            }

            ViewGroup.LayoutParams param = tabLay.getLayoutParams();
            param.width = width;
            tabLay.setLayoutParams(param);
            tabLay.setX(0 + width*i);

            ImageView icon = tabLay.findViewById(R.id.slib_iv_icon);
            TextView text = tabLay.findViewById(R.id.slib_tv_icon);
            text.setText(page.iconText);
            int color;
            // Only the current tab gets the highlight icon and primary colour; the others get the
            // background icon and the dimmed colour.
            if (i == mCurPageIndex) {
                icon.setImageResource(page.highlightIconId);
                color = page.primaryColor;
            }
            else {
                icon.setImageResource(page.backgroundIconId);
                color = ContextCompat.getColor(getContext(), R.color.slib_tpv_colorDimmed);
            }
            text.setTextColor(color);
            // Resetting alpha to 1 undoes any fading left by scrollPageAlpha during a drag.
            tabLay.setAlpha(1.0f);
            icon.setAlpha(1.0f);
            text.setAlpha(1.0f);
            // A final copy of the loop index for the click listener; the pager's own callbacks
            // then update title and tabs.
            final int index = i;
            tabLay.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    mViewPager.setCurrentItem(index);
                }
            });
        }

        // From here on, pager callbacks are allowed to drive scrollPage and selectPage.
        mUpdateFinished = true;
     }

    /**
     * A [FragmentPagerAdapter] that returns a fragment corresponding to
     * one of the sections/tabs/pages.
     */
    private class SectionsPagerAdapter extends FragmentPagerAdapter {

        SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // getItem is called to instantiate the fragment for the given page.
            // Return a PlaceholderFragment (defined as a static inner class below).
            return PlaceholderFragment.newInstance(STabPagesView.this, position,
                    mPageInfoList.get(position).pageResId);
        }

        @Override
        public int getCount() {
            return mPageInfoList.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mPageInfoList.get(position).title;
        }
    }

    /**
     * Inflates the layout resource stored in its arguments and reports the created view to the
     * owning STabPagesView. The owner is kept in a field, not in the arguments, so an instance
     * built through the empty constructor reports nothing.
     */
    public static class PlaceholderFragment extends Fragment {
        /**
         * The fragment argument representing the section index
         */
        private static final String ARG_INDEX = "index";
        private static final String ARG_XML_RES = "xml_resource";

        private STabPagesView mOwner;

        public PlaceholderFragment() {

        }

        public static PlaceholderFragment newInstance(STabPagesView owner, int index, int xmlResId) {
            PlaceholderFragment fragment = new PlaceholderFragment();
            Bundle args = new Bundle();
            args.putInt(ARG_INDEX, index);
            args.putInt(ARG_XML_RES, xmlResId);
            fragment.setArguments(args);

            fragment.setOwner(owner);

            return fragment;
        }

        private void setOwner(STabPagesView tpv) {
            mOwner = tpv;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Without arguments no layout is known, so the fragment has no view.
            if (getArguments() != null) {
                return inflater.inflate(getArguments().getInt(ARG_XML_RES), container, false);
            }
            return null;
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            if (mOwner != null && getArguments() != null) {
                mOwner.onViewCreated(getArguments().getInt(ARG_INDEX), view);
            }
        }
    }

    /**
     * Settings for one page; the fields are package-private, so only code in this package can fill
     * them.
     */
    public static class PageInfo {
        String title;
        String iconText;
        int primaryColor;
        int titleColor;
        int highlightIconId;
        int backgroundIconId;
        int pageResId;
    }

    /**
     * Sets up the pager content; the pager itself is wired later, in onContainerAttached, once the
     * inflated container reaches a window.
     */
    public void init(FragmentManager fragmentManager, List<PageInfo> pageInfoList) {
        mFragmentManager = fragmentManager;

        // A list of 12 pages keeps the first 10; subList gives a view backed by the caller's list,
        // not a copy.
        if (pageInfoList.size() > PAGE_SIZE_MAX) {
            mPageInfoList = pageInfoList.subList(0, PAGE_SIZE_MAX);
        }
        else {
            mPageInfoList = pageInfoList;
        }

        mContainer = LayoutInflater.from(getContext())
                .inflate(R.layout.slib_lay_tab_pages_view, mParent, false);
        mContainer.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                if (mNavLayPending) {
                    updateNav();
                }
            }
        });
        mContainer.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                onContainerAttached();
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
            }
        });
        addView(mContainer);
    }

    /**
     * Called by PlaceholderFragment once a page view exists; index is that page's position in the
     * list.
     */
    void onViewCreated(int index, View view) {
        if (mOnCreateListener != null) {
            mOnCreateListener.onCreate(index, view);
        }
    }

    /**
     * Indexes past the list are ignored; the pager's listener updates title and tabs as the scroll
     * settles.
     */
    public void scrollToPage(int newPage) {
        if (mPageInfoList == null || newPage >= mPageInfoList.size()) return;

        mViewPager.setCurrentItem(newPage);
    }

    /**
     * The {@link ViewPager} that will host the section contents.
     */
    private ViewPager mViewPager;
    private View mContainer;

    public interface OnCreateListener {
        void onCreate(int index, View view);
    }

    public void setOnCreateListener(OnCreateListener listener) {
        mOnCreateListener = listener;
    }

}
