/*
 * Builds a chat input bar from the pm_keyboard layout: a text box, a send button, and optional
 * buttons for a media, an emoji and a sticker panel, each chosen by an XML attribute. The emoji
 * and sticker panels are created in init only when enabled. They are shown by adding them to a
 * host layout, mExtraView, which setExternalViewPanel can swap for another. The emoji and sticker
 * buttons each toggle their own panel, remove the other panel and hide the soft keyboard, while
 * focusing the text box removes both panels. Typed text and picked stickers leave through the
 * PMKeyboardListener set with setKeyboardListener.
 */
package com.alvovik.peeem.custom_views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.fenravio.library.Fenravio;
import com.fenravio.library.StickerSize;
import com.fenravio.library.api.model.Sticker;
import com.fenravio.ui.packs.PackListActivity;
import com.fenravio.ui.picker.PickerCallback;
import com.fenravio.ui.picker.PickerView;
import com.alvovik.peeem.PeeeM;
import com.alvovik.peeem.R;

public class PMKeyboard extends RelativeLayout implements PickerCallback {

	/**
	 * Stays null until setKeyboardListener is called, and the send button does nothing while it is
	 * null.
	 */
	PMKeyboardListener mListener = null;
	/**
	 * mPicker and mEmoji stay null unless their XML attribute enabled them in init; a panel counts
	 * as shown while it has a parent.
	 */
	PickerView mPicker;
	PMEmojiKeyboard mEmoji = null;

	ImageView mPlusButton;
	ImageView mFenravioButton;
	ImageView mEmojiButton;
	ImageView mSendButton;
	EditText  mTextBox;
	/**
	 * Host that the panels are added to; it starts as the inflated extra_view and can be replaced
	 * by setExternalViewPanel.
	 */
	RelativeLayout mExtraView;

	
	public PMKeyboard(Context context,AttributeSet attrs) {
		super(context, attrs);  
		init(attrs);
	}

	public PMKeyboard(Context context,AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(attrs);
	}

	public void setKeyboardListener(PMKeyboardListener listener) {
		this.mListener =  listener; 
	}
	
	/**
	 * True when either panel is attached to any parent, not only to the current mExtraView.
	 */
	public boolean isAnyPanelUp() {
		return (mPicker != null && mPicker.getParent() != null)
				|| (mEmoji != null && mEmoji.getParent() != null);
	}
	
	/**
	 * A view can have only one parent, so an open panel leaves the old host before it is added to
	 * the new one. Otherwise addView throws. A closed panel stays closed.
	 */
	public void setExternalViewPanel(RelativeLayout view) {
		boolean emojiUp = mEmoji != null && mEmoji.getParent() == mExtraView;
		boolean pickerUp = mPicker != null && mPicker.getParent() == mExtraView;
		if (emojiUp)
			mExtraView.removeView(mEmoji);
		if (pickerUp)
			mExtraView.removeView(mPicker);
		
		// From here on, the toggle buttons and removeAllPanel act on the new host; its visibility
		// is left as it is.
		mExtraView = view;

		if (emojiUp)
			mExtraView.addView(mEmoji);
		if (pickerUp)
			mExtraView.addView(mPicker);
	}
	
	public void init(AttributeSet attrs) { 
		
		// recycle runs in finally even if a read throws.
		TypedArray a = getContext().getTheme().obtainStyledAttributes(attrs,R.styleable.PMKeyboard, 0, 0);
		Boolean showMediaPanel = false;
		Boolean showEmojiPanel = false;
		Boolean showStickerPanel = false;
		int textBoxBackground = R.drawable.textbox_background;
		try {   
			// Each flag defaults to false, so a view with no attributes shows only the text box
			// and send button, on the textbox_background drawable.
			showMediaPanel = a.getBoolean(R.styleable.PMKeyboard_hasMediaPanel, false);
			showEmojiPanel = a.getBoolean(R.styleable.PMKeyboard_showEmojiPanel, false);
			showStickerPanel = a.getBoolean(R.styleable.PMKeyboard_showStickerPanel, false);
			textBoxBackground = a.getResourceId(R.styleable.PMKeyboard_textBoxBackground, R.drawable.textbox_background);
		} finally {  
			a.recycle();   
		}  
		
		// Inflating into this view has to come before the findViewById calls, which would
		// otherwise find nothing.
		inflate(getContext(), R.layout.pm_keyboard, this);
		mPlusButton = (ImageView) findViewById(R.id.plus);
		mFenravioButton = (ImageView) findViewById(R.id.fenravio_button);
		mTextBox = (EditText) findViewById(R.id.chatview_message_text);
		mEmojiButton = (ImageView) findViewById(R.id.smileys);
		mSendButton = (ImageView) findViewById(R.id.chatview_send);
		mExtraView = (RelativeLayout) findViewById(R.id.extra_view);
		
		if (showMediaPanel)
			mPlusButton.setVisibility(VISIBLE);
		else
			mPlusButton.setVisibility(GONE);
		
		if (showEmojiPanel) {
			mEmojiButton.setVisibility(VISIBLE);
			mEmoji = new PMEmojiKeyboard(getContext());
			mEmoji.setRelatedView(mTextBox);
		} else
			mEmojiButton.setVisibility(GONE);

		if (showStickerPanel) {
			mFenravioButton.setVisibility(VISIBLE);
			mPicker = new PickerView(getContext());
			mPicker.setPickerCallback(this);
		} else
			mFenravioButton.setVisibility(GONE);
		
		RelativeLayout layout = (RelativeLayout) findViewById(R.id.box_bg);
		layout.setBackgroundResource(textBoxBackground);
		
		// Focusing the text box closes the panels so they and the soft keyboard are not up
		// together; losing focus hides the soft keyboard.
		mTextBox.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					removeAllPanel();
				} else {
					removeKeyboard();
				}
			}
		});
		
		mSendButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mListener != null) {
					// The text is read before the box is cleared; with no listener the text stays
					// in the box.
					mListener.send(mTextBox.getText().toString());
					mTextBox.setText("");
					removeAllPanel();
				}
			}
		});
		
		mPlusButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				
			}
		});
		
		mFenravioButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				removeKeyboard();
				// Removing the emoji panel first keeps at most one panel in the host, and a second
				// tap removes the picker, so the button toggles.
				mExtraView.removeView(mEmoji);
				if (mPicker.getParent() == mExtraView)
					mExtraView.removeView(mPicker);
				else {
					mExtraView.addView(mPicker);
					mExtraView.setVisibility(View.VISIBLE);
				}
				// Clearing focus after the panel is added only fires the focus listener's
				// hide-keyboard branch, so the panel stays up.
				mTextBox.clearFocus();
			}
		});
		
		mEmojiButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				removeKeyboard();
				// Mirror of the sticker button, with the roles of the two panels swapped.
				mExtraView.removeView(mPicker);
				if (mEmoji.getParent() == mExtraView)
					mExtraView.removeView(mEmoji);
				else {
					mExtraView.addView(mEmoji);
					mExtraView.setVisibility(View.VISIBLE);
				}
				mTextBox.clearFocus();
			}
		});
	}

	private void removeKeyboard() {
		InputMethodManager imm = (InputMethodManager)getContext().getSystemService(
			      Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(mTextBox.getWindowToken(), 0);
	}
	
	public void removeAllPanel() {
		// Only panels whose parent is the current host are detached.
		mExtraView.setVisibility(View.GONE);
		if (mEmoji != null && mEmoji.getParent() == mExtraView)
			mExtraView.removeView(mEmoji);
		if (mPicker != null && mPicker.getParent() == mExtraView)
			mExtraView.removeView(mPicker);
	}
	
	@Override
	public void onStickerSelected(Sticker sticker, String origin) {
		// Called by the PickerView registered in init; it records the insertion with the medium
		// size and the origin it got, then hands the medium-size tag to the listener.
		Fenravio.get().trackInsertionForSticker(sticker, StickerSize.MEDIUM, origin);

		mListener.sendSticker(sticker.getTag(StickerSize.MEDIUM));
	}

	@Override
	public void onGalleryClicked() {
		// Opens the pack library with the application context rather than this view's context.
		PackListActivity.showLibrary(PeeeM.getAppContext());
	}
}
