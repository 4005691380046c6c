/*
 * Stand-in (stubs/) for the Google+ People API: people come from PlayServicesStandIn.people, "me"
 * is PlayServicesStandIn.account, and the visible people are PlayServicesStandIn.visiblePeople.
 */
package com.google.android.gms.plus;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.PlayServicesStandIn;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.plus.model.people.Person;
import com.google.android.gms.plus.model.people.PersonBuffer;

import java.util.ArrayList;
import java.util.List;

public class People {
	public interface LoadPeopleResult extends Result {
		PersonBuffer getPersonBuffer();

		String getNextPageToken();
	}

	People() {
	}

	/** Unknown ids are left out of the buffer. */
	public PendingResult<LoadPeopleResult> load(GoogleApiClient client, String... personIds) {
		List<Person> found = new ArrayList<Person>();
		if (client.isConnected() && personIds != null) {
			for (String id : personIds) {
				add(found, "me".equals(id) ? PlayServicesStandIn.account : id);
			}
		}
		return result(client, found);
	}

	/** orderBy and pageToken are ignored: one page of everyone visible. */
	public PendingResult<LoadPeopleResult> loadVisible(GoogleApiClient client, int orderBy, String pageToken) {
		List<Person> found = new ArrayList<Person>();
		if (client.isConnected()) {
			synchronized (PlayServicesStandIn.visiblePeople) {
				for (String id : PlayServicesStandIn.visiblePeople) {
					add(found, id);
				}
			}
		}
		return result(client, found);
	}

	public Person getCurrentPerson(GoogleApiClient client) {
		return client.isConnected() ? find(PlayServicesStandIn.account) : null;
	}

	private static Person find(String id) {
		String[] entry = id == null ? null : PlayServicesStandIn.people.get(id);
		return entry == null ? null : new Person(id, entry);
	}

	private static void add(List<Person> found, String id) {
		Person p = find(id);
		if (p != null) {
			found.add(p);
		}
	}

	private static PendingResult<LoadPeopleResult> result(GoogleApiClient client, List<Person> found) {
		final Status status = client.isConnected()
				? new Status(0)
				: new Status(ConnectionResult.SIGN_IN_REQUIRED, "client not connected");
		final PersonBuffer buffer = new PersonBuffer(found);
		return new PendingResult<LoadPeopleResult>(new LoadPeopleResult() {
			@Override
			public Status getStatus() {
				return status;
			}

			@Override
			public PersonBuffer getPersonBuffer() {
				return buffer;
			}

			@Override
			public String getNextPageToken() {
				// Always null because the stub gives one page; the library returns a token while
				// more pages remain.
				return null;
			}
		});
	}
}
