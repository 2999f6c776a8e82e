/*
 * Options panel fragment that takes over a screen's fragment_container and is opened and closed by
 * a toggle button. Its single page is a FirstBaseImOptions owned by this instance, which receives
 * the id, image file and related view through the setters here. toggle opens it under a named back
 * stack entry, and hide closes it only when that entry is on top.
 */
package com.alvovik.peeem.tools;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;

import com.alvovik.peeem.PeeeM;
import com.alvovik.peeem.R;
import com.alvovik.peeem.custom_animations.ZoomOutPageTransformer;
import com.alvovik.peeem.im.options.FirstBaseImOptions;

import java.io.File;

public class PMIMOptionView extends Fragment {

    /**
     * toggle pushes this name, and hide matches it against the top back stack entry.
     */
    public static final String _IMBACK_STACK_NAME = "PMIMOptionView";

    /**
     * Static, so shared by all instances; set by toggle and cleared by hide.
     */
    public static boolean isPMOptionViewOpen = false;

    private MyPagerAdapter adapter;
    private FragmentManager imFragmentManager;

    /**
     * Created once per panel and returned for page 0, so values passed through the setters outlast
     * view rebuilds.
     */
    private final FirstBaseImOptions imOption1 = new FirstBaseImOptions();

    private ViewPager mainPager;
    private ImageView toggleButton;
    private View view;
    File tempImage;

    public boolean getOptionViewStatus() {

        return isPMOptionViewOpen;
    }

    public PMIMOptionView() {
        super();
    }

    public void setOptionViewStatus(boolean state) {

        isPMOptionViewOpen = state;
    }

    public void setFragmentManager(FragmentManager fragmentManager) {

        this.imFragmentManager = fragmentManager;
    }

    public void setPeemId(long peemId) {

        imOption1.setPeemId(peemId);
    }

    /**
     * Passes on the file stored by setFullImage, so that must be called first.
     */
    public void setTempImage(String imName) {
        imOption1.setFullImage(tempImage);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View res = null;
        final int orientation = getResources().getConfiguration().orientation;

        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            res = inflater.inflate(R.layout.pm_im_options_view_land, container, false);
        } else {
            res = inflater.inflate(R.layout.pm_im_options_view, container, false);
        }

        mainPager = null;
        mainPager = (ViewPager) res.findViewById(R.id.main_pager);
        // Unlike the emoji panel, the page lives in this fragment's child manager, so this panel
        // owns it.
        adapter = new MyPagerAdapter(getChildFragmentManager());
        mainPager.setAdapter(adapter);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            mainPager.setPageTransformer(true, new ZoomOutPageTransformer());
        }

        return res;
    }

    public class MyPagerAdapter extends FragmentPagerAdapter {

        final int PAGE_COUNT = 1;

        public MyPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    return PMIMOptionView.this.imOption1;
            }

            return null;

        }

        @Override
        public int getCount() {
            return PAGE_COUNT;
        }
    }

    /**
     * Opens the panel only when hide has nothing to close. It posts KEYBOARDUP with this panel's
     * name, marks it open, clears focus from the related view and hides the soft keyboard, then
     * swaps this fragment in under the named entry. setFragmentManager and setRelatedView must be
     * called first.
     */
    public void toggle() {

        if (!hide()) {

            PMNotification.getInstance().postNotification("KEYBOARDUP", "PMIMOptionView");
            isPMOptionViewOpen = true;

            view.clearFocus();
            InputMethodManager imm = (InputMethodManager) PeeeM.getAppContext().getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

            imFragmentManager.beginTransaction().replace(R.id.fragment_container, this)
                    .addToBackStack(_IMBACK_STACK_NAME).commit();

        }

    }

    /**
     * Closes the panel only when its named entry is on top, and returns whether it did. It returns
     * false for an empty stack (a count of 0 gives -1), a different or unnamed top entry, or an
     * exception, which is printed. There is no null check here, so setFragmentManager must come
     * first.
     */
    public Boolean hide() {

        int bt_entry = imFragmentManager.getBackStackEntryCount() - 1;

        if (bt_entry > -1) {
            try {
                FragmentManager.BackStackEntry backEntry = imFragmentManager.getBackStackEntryAt(bt_entry);

                if (backEntry.getName().equals(_IMBACK_STACK_NAME)) {

                    FragmentTransaction fragmentTransaction = imFragmentManager.beginTransaction();
                    // Pops the entry, removes this fragment, then clears the flag and detaches the
                    // adapter.
                    imFragmentManager.popBackStack();
                    fragmentTransaction.remove(this).commit();

                    isPMOptionViewOpen = false;
                    if (mainPager != null) {
                        mainPager.setAdapter(null);
                    }

                    return true;

                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

        }
        return false;
    }

    /**
     * Stores the view and shares it with the options page. Whenever the view gains focus, the
     * panel closes and KEYBOARDUP is posted; this replaces any earlier focus listener.
     */
    public void setRelatedView(View toggle) {

        this.view = toggle;

        imOption1.setRelatedView(view);

        view.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    PMIMOptionView.this.hide();
                    PMNotification.getInstance().postNotification("KEYBOARDUP", "PMIMOptionView");

                }
            }
        });
    }

    public void setToggleOnClick(View toggle) {

        this.toggleButton = (ImageView) toggle;

        toggle.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                toggle();
            }
        });
    }

    public void setFullImage(File im) {
        this.tempImage = im;
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
    }

}
