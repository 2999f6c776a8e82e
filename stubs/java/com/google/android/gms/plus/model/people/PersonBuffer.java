/* Stand-in for Google Play services' PersonBuffer: the loaded people, by index (see People). */
package com.google.android.gms.plus.model.people;

import java.util.List;

public class PersonBuffer {

	private final List<Person> people;

	public PersonBuffer(List<Person> people) {
		this.people = people;
	}

	public int getCount() {
		return people.size();
	}

	public Person get(int index) {
		return people.get(index);
	}
}
