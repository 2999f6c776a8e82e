/*
 * Stand-in for Google Play services' PlusShare: the share becomes a plain ACTION_SEND intent with
 * the type and text, handed to whatever app takes it. There is no Google+ app here to address the
 * recipients to, so they are dropped.
 */
package com.google.android.gms.plus;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.plus.model.people.Person;

import java.util.List;

public class PlusShare {

	public static Person createPerson(final String id, final String displayName) {
		return new Person() {
			public String getId() { return id; }
			public String getDisplayName() { return displayName; }
		};
	}

	public static class Builder {

		private final Intent intent = new Intent(Intent.ACTION_SEND);

		public Builder(Activity activity) {
		}

		public Builder setType(String mimeType) {
			intent.setType(mimeType);
			return this;
		}

		public Builder setText(CharSequence text) {
			intent.putExtra(Intent.EXTRA_TEXT, text);
			return this;
		}

		public Builder setRecipients(List<Person> recipients) {
			return this;
		}

		public Intent getIntent() {
			return intent;
		}
	}
}
