package com.alvovik.peeem.tools;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.Spannable;
import android.text.style.ImageSpan;

import com.alvovik.peeem.PeeeM;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Builds emoji-style image spans for a string, using a regex pattern to
 * find emoticon codes and helpers that register code-to-resource mappings.
 */
public class PMEmojiSpannable {

	private static final Spannable.Factory spannableFactory = Spannable.Factory.getInstance();
	private static final java.util.Map<String, Integer> emoticons = new HashMap<String, Integer>();
	/**
	 * Built on the first getSpannable call and then kept, so codes added to emoticons afterwards
	 * are not matched.
	 */
	private static Pattern mPattern = null;

	private static void createPattern()
	{
		String pattern_string = new String();
		pattern_string += "([0-9#]#)|";
		for (String code : emoticons.keySet())
			pattern_string += "["+code+"]|";
		mPattern = java.util.regex.Pattern.compile(pattern_string);
	}

	public static Spannable getSpannable(String str)
	{
		if (mPattern == null)
			createPattern();
		// A null input returns null, and no matching is done.
		Spannable span = str == null ? null : spannableFactory.newSpannable(str);
		if (str!=null)
			for (Matcher m = mPattern.matcher(str); m.find(); )
			{
				// Matches that are not emoticons keys, such as those of the digit/hash
				// alternative, stay plain text.
				Integer res = emoticons.get(new String(m.group()));
				if (res != null)
				{
					Bitmap b = BitmapFactory.decodeResource(PeeeM.getAppContext().getResources(), res);
					ImageSpan imp = new ImageSpan(PeeeM.getAppContext(), b);
					// Exclusive on both ends, so text typed at either edge does not join the image
					// span.
					span.setSpan(imp, m.start(), m.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
			}
		return span;
	}

	public static Spannable getSpannable(String str, float textSize)
	{
		if (mPattern == null)
			createPattern();
		Spannable span = str == null ? null : spannableFactory.newSpannable(str);
		if (str!=null)
			for (Matcher m = mPattern.matcher(str); m.find(); )
			{
				Integer res = emoticons.get(new String(m.group()));
				if (res != null)
				{
					Bitmap b = BitmapFactory.decodeResource(PeeeM.getAppContext().getResources(), res);
					ImageSpan imp = new ImageSpan(PeeeM.getAppContext(),
							Bitmap.createScaledBitmap(b, (int)textSize, (int)textSize, false) );
					span.setSpan(imp, m.start(), m.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
			}
		return span;
	}

	public static Spannable getSpannable(String str, int textSize)
	{
		if (mPattern == null)
			createPattern();
		Spannable span = str == null ? null : spannableFactory.newSpannable(str);
		if (str!=null)
			for (Matcher m = mPattern.matcher(str); m.find(); )
			{
				Integer res = emoticons.get(new String(m.group()));
				if (res != null)
				{
					Bitmap b = BitmapFactory.decodeResource(PeeeM.getAppContext().getResources(), res);
					// scaledDensity is truncated before multiplying: textSize 16 at 2.75 gives
					// 16*2 = 32 px, not 44.
					int size = (int)(textSize * (int)PeeeM.getAppContext().getResources().getDisplayMetrics().scaledDensity);
					ImageSpan imp = new ImageSpan(PeeeM.getAppContext(),
							Bitmap.createScaledBitmap(b, size, size, false) );
					span.setSpan(imp, m.start(), m.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
			}
		return span;
	}

	private static void addPattern(java.util.Map<String, Integer> map, String smile, int resource) {
		map.put(smile, resource);
	}

	private static void addPatternLookup(java.util.Map<Integer, String> map, int resource, String smile) {
		map.put(resource, smile);
	}
}
