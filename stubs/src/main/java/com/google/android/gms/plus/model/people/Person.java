// Stand-in for Google Play services plus.model.people.Person (not served).
package com.google.android.gms.plus.model.people;

public interface Person {

	String getId();

	String getDisplayName();

	Name getName();

	interface Name {
		String getGivenName();

		String getFamilyName();
	}
}
