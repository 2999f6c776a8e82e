/* Stand-in for Google Play services' Google+ Person (see GoogleApiClient). */
package com.google.android.gms.plus.model.people;

public interface Person {

	String getId();

	String getDisplayName();
}
