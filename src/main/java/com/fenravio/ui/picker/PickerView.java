/*
 * A sticker picker: a ViewPager of sticker pages with a row of radio-button tabs kept in step both
 * ways. Each time the window becomes visible the tabs are rebuilt by a chain of requests: recent,
 * then popular, then the user's packs, each started from the previous one's callback. Tab ids are
 * therefore 0, 1 and then 2 upward, matching the page positions of StickerPagerAdapter. The view
 * also swaps places with the soft keyboard, using a 250 ms delay.
 */
package com.fenravio.ui.picker;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.fenravio.library.Fenravio;
import com.fenravio.library.api.Callback;
import com.fenravio.library.api.FenravioApi;
import com.fenravio.library.api.model.Sticker;
import com.fenravio.library.api.model.UserPack;
import com.fenravio.library.api.model.UserStickerPacks;
import com.fenravio.ui.R;

import java.util.List;

/**
 * {@link android.widget.LinearLayout} for displaying and selecting stickers.
 */
public class PickerView extends LinearLayout implements ViewPager.OnPageChangeListener {

    /**
     * A fixed literal in the layout editor's preview, the colour resource otherwise.
     */
    private int packTextColor;
    private ViewPager viewPager;
    private RadioGroup packContainer;
    private Button galleryButton;

    private PickerCallback callback;
    public StickerPagerAdapter adapter;
    private final Typeface typeface;
    /**
     * Created with the view to post the delayed keyboard and visibility switches.
     */
    private Handler handler = new Handler();

    public PickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.fenravio_picker, this);

        if(isInEditMode()) {
            packTextColor = Color.parseColor("#474953");
        } else {
            packTextColor = getResources().getColor(R.color.fenravio_picker_pack_text);
        }
        typeface = Fenravio.get().getPackFont();

        viewPager = (ViewPager)findViewById(R.id.fenravio_pager);
        packContainer = (RadioGroup)findViewById(R.id.fenravio_pack_container);
        galleryButton = (Button)findViewById(R.id.fenravio_pack_gallery);
        // Only with the pack container present are the adapter, page listener and gallery button
        // wired up.
        if(packContainer != null) {
            adapter = new StickerPagerAdapter();
            adapter.setPicker(this);
            viewPager.setAdapter(adapter);
            viewPager.setOnPageChangeListener(this);

            galleryButton.setTypeface(typeface);
            galleryButton.setOnClickListener(new OnClickListener() {
                @Override public void onClick(View v) {
                    if(callback != null) callback.onGalleryClicked();
                }
            });
        }
    }

    public PickerView(Context context) {
        this(context, null);
    }

    @Override protected void onFinishInflate() { super.onFinishInflate(); }

    /**
     * Rebuilding on every return to visible requests the recent, popular and pack lists again.
     */
    @Override protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        if(visibility == View.VISIBLE) {
            addPacksTabs();
        }
    }

    /**
     * Set the {@link PickerView} callback.
     * @param callback The callback.
     */
    public void setPickerCallback(PickerCallback callback) {
        this.callback = callback;
        adapter.setCallback(this.callback);
    }

    private void addPacksTabs() {
        // Old tabs are cleared first so a rebuild doesn't add a second set.
        packContainer.removeAllViews();
        addUserRecent();
        // A checked tab id is used directly as the page index, which holds because tab ids equal
        // page positions.
        packContainer.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override public void onCheckedChanged(RadioGroup group, int checkedId) {
                viewPager.setCurrentItem(checkedId);
            }
        });
    }
    private void addUserRecent() {
        FenravioApi.get().getRecent(new Callback<List<Sticker>>() {
            @Override public void success(List<Sticker> stickers) {
                adapter.setRecent(stickers);
                View packTab = createPackTab('#', 0);
                packContainer.addView(packTab);

                addPopular();
            }
            // Falls back to success with null only when tab 0 isn't there yet; if an earlier
            // success added it, that call also moved the chain on, so a second success would add a
            // duplicate tab and a second popular request.
            @Override public void failure(RuntimeException e) {
                // an empty recent tab, and the chain goes on, unless a cached list came first
                if (packContainer.findViewById(0) == null) success(null);
            }
        });
    }
    private void addPopular() {
        FenravioApi.get().getPopular(new Callback<List<Sticker>>() {
            @Override public void success(List<Sticker> stickers) {
                adapter.setPopular(stickers);
                View packTab = createPackTab('$', 1);
                packContainer.addView(packTab);

                addUserPacks();
            }
            // Same guard with tab 1: a second success would duplicate the tab and the user packs
            // request.
            @Override public void failure(RuntimeException e) {
                // an empty popular tab, and the user packs still come, unless a cached list came first
                if (packContainer.findViewById(1) == null) success(null);
            }
        });
    }
    private void addUserPacks() {
        FenravioApi.get().getUserPacks(new Callback<UserStickerPacks>() {
            @Override public void success(UserStickerPacks stickerPacks) {
                // User pack tabs start at id 2, after recent (0) and popular (1), so the third
                // pack gets id 4; each pack's icon_id is shown as one character in the pack font.
                List<UserPack> packs = stickerPacks.userPacks;
                adapter.setUserPacks(packs);
                for(int i = 0; i < packs.size(); ++i) {
                    UserPack userPack = packs.get(i);
                    View packTab = createPackTab((char)userPack.pack.icon_id, i + 2);
                    packContainer.addView(packTab);
                }
                // Checking tab 0 once all tabs exist fires the listener and shows the recent page.
                packContainer.check(0);
            }
            @Override public void failure(RuntimeException e) {
                packContainer.check(0); // still show the recent and popular tabs
            }
        });
    }

    /**
     * Builds a square tab sized from fenravio_picker_pack with the radio circle replaced by a
     * transparent drawable; tabId becomes the view id that the checked listener and onPageSelected
     * treat as a page index.
     */
    private View createPackTab(char icon_id, int tabId) {
        RadioButton textView = new RadioButton(getContext());
        int size = (int)getResources().getDimension(R.dimen.fenravio_picker_pack);
        textView.setLayoutParams(new LinearLayout.LayoutParams(size, size));
        textView.setTypeface(typeface);
        textView.setText(Character.toString(icon_id));
        textView.setTextColor(packTextColor);
        textView.setGravity(Gravity.CENTER);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20.0f);

        textView.setButtonDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        textView.setBackgroundResource(R.drawable.fenravio_picker_pack);
        textView.setId(tabId);
        return textView;
    }

    @Override
    public void onPageScrolled(int i, float v, int i2) { }

    @Override
    public void onPageSelected(int i) {
        // Checking the swiped-to tab fires the checked listener, whose setCurrentItem asks for the
        // page already shown, so no loop arises.
        packContainer.check(i);
        // The tab row's parent must be a HorizontalScrollView; it is scrolled so the selected
        // tab's left edge sits at the start.
        HorizontalScrollView parent = (HorizontalScrollView)packContainer.getParent();
        // a page can be swiped to before its tab is in (the tabs come one request after another)
        if (packContainer.getChildAt(i) != null) parent.scrollTo(packContainer.getChildAt(i).getLeft(), 0);
    }

    @Override
    public void onPageScrollStateChanged(int i) { }

    /**
     * Hides the keyboard at once and shows the picker 250 ms later, so the two don't overlap while
     * the keyboard leaves.
     */
    public void closeStandardKeyboardForPicker(EditText editText) {
        InputMethodManager imm = (InputMethodManager) editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);

        handler.postDelayed(new Runnable() {
            public void run() {
                setVisibility(View.VISIBLE);
            }
        }, 250L);
    }

    /**
     * The reverse order: the picker goes at once and the keyboard is forced up 250 ms later.
     */
    public void openStandardKeyboard(final EditText editText) {
        this.setVisibility(View.GONE);
        handler.postDelayed(new Runnable() {
            public void run() {
                InputMethodManager imm = (InputMethodManager) editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(editText, InputMethodManager.SHOW_FORCED);
            }
        }, 250L);
    }
}
