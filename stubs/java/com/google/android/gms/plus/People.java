/*
 * Stand-in for Google Play services' Google+ People API (see GoogleApiClient): the current person is
 * the signed-in account, and loading the visible people gives the people the test signed it in with.
 */
package com.google.android.gms.plus;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.plus.model.people.Person;
import com.google.android.gms.plus.model.people.PersonBuffer;

import java.util.Collections;

public class People {

	public static final class LoadPeopleResult {

		private final Status status;
		private final PersonBuffer people;

		LoadPeopleResult(Status status, PersonBuffer people) {
			this.status = status;
			this.people = people;
		}

		public Status getStatus() {
			return status;
		}

		public PersonBuffer getPersonBuffer() {
			return people;
		}
	}

	People() {
	}

	/**
	 * The pageToken is ignored, and every call gives all the visible people in one page, whereas
	 * Play services loads them page by page with a next-page token.
	 */
	public PendingResult<LoadPeopleResult> loadVisible(GoogleApiClient client, String pageToken) {
		GoogleApiClient.SignedInAccount account = client.isConnected() ? GoogleApiClient.signedInAccount() : null;
		LoadPeopleResult result = account == null
				? new LoadPeopleResult(new Status(CommonStatusCodes.SIGN_IN_REQUIRED), new PersonBuffer(Collections.<Person>emptyList()))
				: new LoadPeopleResult(new Status(CommonStatusCodes.SUCCESS), new PersonBuffer(account.visiblePeople));
		return new PendingResult<LoadPeopleResult>(result);
	}

	public Person getCurrentPerson(GoogleApiClient client) {
		GoogleApiClient.SignedInAccount account = client.isConnected() ? GoogleApiClient.signedInAccount() : null;
		// This person has only an id and a display name; the Play services Person also gives an
		// image, a URL and more.
		return account == null ? null : PlusShare.createPerson(account.personId, account.displayName);
	}
}
