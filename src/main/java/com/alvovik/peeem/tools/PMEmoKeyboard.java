/*
 * Emoji panel fragment that swaps into a screen's fragment_container in place of the soft keyboard
 * and feeds its picks into one EditText. A screen wires it with setFragmentManager, setRelatedView
 * and setToggleOnClick. The toggle button then either closes the panel through hide or opens it
 * under a named back stack entry, and hide recognises the panel only by that name on top of the
 * stack. The five category pages and the open flag are static, so every instance shares them.
 */
package com.alvovik.peeem.tools;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;

import com.alvovik.peeem.PeeeM;
import com.alvovik.peeem.R;
import com.alvovik.peeem.SuperAwesomeCardFragment;
import com.alvovik.peeem.custom_animations.ZoomOutPageTransformer;
import com.alvovik.peeem.custom_views.PagerSlidingTabStrip;
import com.alvovik.peeem.emojis.EmojiFragmentNature;
import com.alvovik.peeem.emojis.EmojiFragmentObject;
import com.alvovik.peeem.emojis.EmojiFragmentPeoples;
import com.alvovik.peeem.emojis.EmojiFragmentPlace;
import com.alvovik.peeem.emojis.EmojiFragmentSymbols;

public class PMEmoKeyboard extends Fragment {

    /**
     * toggle pushes an entry with this name; hide closes the panel only when the top entry carries
     * exactly this name.
     */
    public static final String BACK_STACK_NAME = "PMEmojiKeyboard";

    /**
     * Static, so it reflects the last panel opened or closed across every instance; toggle sets it
     * and hide clears it.
     */
    public static boolean isEmojKeyboardOn = false;

    private MyPagerAdapter adapter;
    private FragmentManager mFragmentManager;

    /**
     * Created once per process and reused by every keyboard, so each instance points them at its
     * own field before use.
     */
    private static EmojiFragmentPeoples smileFragment = new EmojiFragmentPeoples();
    private static EmojiFragmentNature natureFragment = new EmojiFragmentNature();
    private static EmojiFragmentObject objectFragment = new EmojiFragmentObject();
    private static EmojiFragmentPlace placeFragment = new EmojiFragmentPlace();
    private static EmojiFragmentSymbols symbolFragment = new EmojiFragmentSymbols();
    private ImageView backspace;
    private EditText relatedView;
    private PagerSlidingTabStrip tabs;
    private ViewPager pager;
    private ImageView toggleButton;

    public boolean getEmojiKeyboardStatus() {

        return isEmojKeyboardOn;
    }

    public PMEmoKeyboard() {
        super();
    }

    public void setEmojiKeyboardStatus(boolean state) {

        isEmojKeyboardOn = state;
    }

    /**
     * Must be set before toggle; hide treats a missing manager as nothing to close.
     */
    public void setFragmentManager(FragmentManager fragmentManager) {

        this.mFragmentManager = fragmentManager;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * The five pages are shared with every other screen's keyboard, which may have pointed them at
     * its own field since: a keyboard that shows again points them back at this one. One that the
     * system restored has no field of its own and leaves them as its screen set them.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (relatedView == null)
            return;
        placeFragment.setRelatedView(relatedView);
        symbolFragment.setRelatedView(relatedView);
        smileFragment.setRelatedView(relatedView);
        natureFragment.setRelatedView(relatedView);
        objectFragment.setRelatedView(relatedView);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View res = null;
        final int orientation = getResources().getConfiguration().orientation;

        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            res = inflater.inflate(R.layout.emoji_keyboard_land, container, false);
        } else {
            res = inflater.inflate(R.layout.emoji_keyboard, container, false);
        }
        tabs = null;
        pager = null;
        tabs = (PagerSlidingTabStrip) res.findViewById(R.id.tabs);
        pager = (ViewPager) res.findViewById(R.id.pager);
        backspace = (ImageView) res.findViewById(R.id.backspace);
        backspace.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Sends a single key-down of the delete key to the field so the field applies its
                // own deletion; relatedView must already be set when the button is clicked.
                KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL);
                relatedView.dispatchKeyEvent(event);
            }
        });

        // Uses the activity's fragment manager rather than a child manager, so the shared page
        // fragments are held at activity level.
        adapter = new MyPagerAdapter(getActivity().getSupportFragmentManager());

        pager.setAdapter(adapter);

        // Page transforms need API 11, so older devices scroll pages without the zoom effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            pager.setPageTransformer(true, new ZoomOutPageTransformer());
        }
        tabs.setViewPager(pager);

        tabs.setDividerColor(Color.LTGRAY);
        tabs.setBackgroundColor(Color.DKGRAY);
        tabs.setTextColor(Color.WHITE);
        tabs.setIndicatorColor(Color.LTGRAY);

        return res;
    }

    /**
     * Maps positions 0 to 4 onto the five shared category fragments and their tab icons; getCount
     * follows TITLES, so there are five pages.
     */
    public class MyPagerAdapter extends FragmentPagerAdapter implements PagerSlidingTabStrip.IconTabProvider {
        private final String[] TITLES = {"EMOJICAT1", "#[-emoji_cat2-]#", "#[-emoji_cat3-]#", "#[-emoji_cat4-]#",
                "#[-emoji_cat5-]#"};

        public MyPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return TITLES[position];
        }

        @Override
        public int getCount() {
            return TITLES.length;
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    return PMEmoKeyboard.smileFragment;

                case 1:
                    return PMEmoKeyboard.natureFragment;
                case 2:
                    return PMEmoKeyboard.objectFragment;
                case 3:
                    return PMEmoKeyboard.placeFragment;
                case 4:
                    return PMEmoKeyboard.symbolFragment;
                default:

                    return SuperAwesomeCardFragment.newInstance(position, TITLES[position]);
            }

        }

        @Override
        public int getPageIconResId(int position) {

            // Positions outside 0 to 4 fall through and return 0, which is no resource.
            int res = 0;

            switch (position) {
                case 0:
                    res = R.drawable.emoji_cat1;

                    break;
                case 1:
                    res = R.drawable.emoji_cat2;

                    break;
                case 2:
                    res = R.drawable.emoji_cat3;

                    break;
                case 3:
                    res = R.drawable.emoji_cat4;

                    break;
                case 4:
                    res = R.drawable.emoji_cat5;

                    break;

            }

            return res;
        }
    }

    /**
     * Opens the panel only when hide finds nothing to close. It posts KEYBOARDUP with this panel's
     * name, sets the flag, drops focus from the field and hides the soft keyboard, then puts this
     * fragment into fragment_container. A second press finds that entry on top, so hide closes the
     * panel instead. setFragmentManager and setRelatedView must be called first.
     */
    public void toggle() {

        if (!hide()) {

            PMNotification.getInstance().postNotification("KEYBOARDUP", "PMEmojiKeyboard");
            isEmojKeyboardOn = true;
            relatedView.clearFocus();
            InputMethodManager imm = (InputMethodManager) PeeeM.getAppContext().getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(relatedView.getWindowToken(), 0);

            // The named entry is what lets hide tell this panel apart from other back stack
            // entries.
            mFragmentManager.beginTransaction().replace(R.id.fragment_container, this).addToBackStack(BACK_STACK_NAME)
                    .commit();

        }

    }

    /**
     * Only makes the view invisible: the fragment, its back stack entry and isEmojKeyboardOn stay
     * as they are. Calling this before the view exists throws.
     */
    public void setHide() {
        this.getView().setVisibility(View.GONE);
    }

    /**
     * Closes the panel only when it is the top back stack entry, and reports whether it did. It
     * returns false with no manager, with an empty stack (a count of 0 gives index -1), or with a
     * different top entry. It also returns false on any exception, which is printed. An unnamed
     * top entry throws on getName().equals and so also ends in false.
     */
    public Boolean hide() {
        if (mFragmentManager == null) {
            return false;
        }
        int bt_entry = mFragmentManager.getBackStackEntryCount() - 1;

        if (bt_entry > -1) {
            try {
                FragmentManager.BackStackEntry backEntry = mFragmentManager.getBackStackEntryAt(bt_entry);

                if (backEntry.getName().equals(BACK_STACK_NAME)) {

                    FragmentTransaction fragmentTransaction = mFragmentManager.beginTransaction();
                    // Pops the named entry and also removes this fragment in its own transaction.
                    // It then clears the flag and drops the adapter so the shared pages are
                    // released from this pager.
                    mFragmentManager.popBackStack();
                    fragmentTransaction.remove(this).commit();

                    isEmojKeyboardOn = false;
                    if (pager != null) {
                        pager.setAdapter(null);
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
     * Stores the field, points all five shared pages at it, and adds a focus listener. When the
     * field gains focus, the listener closes the panel and posts KEYBOARDUP. This replaces any
     * focus listener the field already had.
     */
    public void setRelatedView(EditText relatedView) {
        this.relatedView = relatedView;
        this.placeFragment.setRelatedView(relatedView);
        this.symbolFragment.setRelatedView(relatedView);
        this.smileFragment.setRelatedView(relatedView);
        this.natureFragment.setRelatedView(relatedView);
        this.objectFragment.setRelatedView(relatedView);

        relatedView.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    hide();
                    PMNotification.getInstance().postNotification("KEYBOARDUP", "PMEmojiKeyboard");

                }
            }
        });

    }

    /**
     * Keeps the button and makes each click run toggle; the view must be an ImageView or the cast
     * throws.
     */
    public void setToggleOnClick(View toggle) {

        this.toggleButton = (ImageView) toggle;

        toggle.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                toggle();
            }
        });
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
    }

}
