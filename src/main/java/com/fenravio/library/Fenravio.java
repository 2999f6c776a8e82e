/*
 * Keeps one process-wide instance whose construction counts a new session in shared preferences,
 * starts the API, font and image-loader singletons, then sets up the tracker and reports an
 * initialize event. get() throws until one of the init overloads has run, and each later init
 * replaces the instance and counts another session. inlineStickers finds sticker tags in a string
 * with a regex, sets the text on the view as a spannable, and asks the image loader to deliver
 * each tag's image to a span target bound to that view and container. The session id joins the
 * user, the first-session time and the session count.
 */
package com.fenravio.library;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.widget.TextView;

import com.fenravio.library.api.FenravioApi;
import com.fenravio.library.api.model.Sticker;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Fenravio {
    /**
     * Written only by the init overloads, so every get() after an init returns the most recent
     * instance.
     */
    private static Fenravio sInstance;
    private final Context context;
    /**
     * The view and string from the latest inlineStickers or extractStickerTags call;
     * addSpanForSticker reads textView, so inlineStickers must set it before any tag is fetched.
     */
    private TextView textView;
    private String text;

    private final Locale locale;
    private String domain;

    public static void init(Context context, String id, String user) {
        sInstance = new Fenravio(context, id, user, Locale.getDefault());
    }

    public static void init(Context context, String id, String user, Locale locale) {
        sInstance = new Fenravio(context, id, user, locale);
    }

    public static Fenravio get() {
        if (sInstance != null) {
            return sInstance;
        }
        throw new IllegalStateException("You must call init(Context, String, String, Locale, to init Fenravio.");
    }

    private Fenravio(Context context, String id, String user, Locale locale) {
        this.context = context;
        domain = id;
        userIdentifier = user;
        this.locale = locale;

        // Counted before the tracker starts so the session id sent with the initialize event
        // carries this session, e.g. a first launch gives count 1 rather than 0.
        increaseSessionCount();
        FenravioApi.init(context);
        FenravioFont.init(context);
        FenravioImageLoader.init(context);
        
        // Init and track element.
        TrackerHelper.init(context, domain, user, sessionIdentifier());
        TrackerHelper.trackInitialize();
    }

    private String userIdentifier;
    /**
     * The lazy group stops at the first closing bracket, so "[s:a] and [s:b]" yields two tags, not
     * one spanning both; the text between "[s:" and "]" must be at least one character.
     */
    private static final Pattern FENRAVIO_PATTERN = Pattern.compile("(\\[s\\:(.+?)\\])");

    /**
     * Returns an empty list when the string has no tag, and also stores the string in text for
     * inlineStickers to read.
     */
    public List<StickerTag> extractStickerTags(String str) {
        List<StickerTag> tags = new ArrayList<>();
        this.text = str;
        Matcher matcher = FENRAVIO_PATTERN.matcher(str);
        while (matcher.find()) {
            tags.add(new StickerTag(matcher));
        }

        return tags;
    }
    
    public void inlineStickers(TextView tv, String str) {
		inlineStickers(tv, str, StickerSize.LARGE);
	}
    
	public void inlineStickers(TextView tv, String str, StickerSize size) {
		// A null or empty string leaves the view's current text untouched.
		if(!TextUtils.isEmpty(str)) {
            textView = tv;
            List<StickerTag> tags = extractStickerTags(str);
            // Built from text, which extractStickerTags has just set to str, so the tags' match
            // positions refer to this same string.
            SpannableStringBuilder spannableContainer = new SpannableStringBuilder(text);
            for (StickerTag tag: tags) {
                addSpanForSticker(spannableContainer, tag, size);
            }
            // Set before any image arrives; each fetch started above is handed this same container
            // and view through its SpanTarget.
            tv.setText(spannableContainer);
        }
	}

    private void addSpanForSticker(final SpannableStringBuilder container, final StickerTag tag, final  StickerSize stickerSize) {
        FenravioImageLoader.get().fetchInto(tag, stickerSize, new SpanTarget(textView, container, tag));
    }

    public String getDomain() {
        return domain;
    }

    public String getUser() {
        return userIdentifier;
    }

    public Typeface getPackFont() {
        return FenravioFont.get().getTypeFace();
    }

    public void trackInsertionForSticker(Sticker sticker, StickerSize size, String origin) {
        TrackerHelper.trackInsert(sticker.id, origin, sticker.getImageUrl(size));
    }

    public void setTrackerEnv(TrackerEnv env) {
        TrackerHelper.setEnv(env);
    }

    /**
     * With user "u1", first session stored at 1000 and count 3, this gives "u1_1000_3".
     */
    public String sessionIdentifier() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        long sessionCount = sessionIndex();
        // Reads 0 if increaseSessionCount has never stored a first-session time.
        long firstSessionInitTime = prefs.getLong("KEY_FIRST_SESSION_INIT_TIME", 0);

        return String.format("%s_%d_%d", userIdentifier, firstSessionInitTime, sessionCount);
    }

    public long sessionIndex() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getLong("KEY_SESSION_COUNT", 0);
    }

    public void increaseSessionCount() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        long sessionIndex = prefs.getLong("KEY_SESSION_COUNT", 0);
        // A count of 0 means no session was recorded yet, so the start time is stored once and
        // never overwritten by later sessions.
        if (sessionIndex == 0) {
            prefs.edit().putLong("KEY_FIRST_SESSION_INIT_TIME" , new Date().getTime()).apply();
            prefs.edit().putLong("KEY_SESSION_COUNT", 1).apply();
        } else {
            prefs.edit().putLong("KEY_SESSION_COUNT", sessionIndex + 1).apply();
        }
    }
}
