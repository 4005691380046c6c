/*
 * Stand-in (stubs/) for Google+ Person, built from a PlayServicesStandIn.people entry:
 * {display name, gender ("0"/"1"/"2" or "" for none), image url or ""}.
 */
package com.google.android.gms.plus.model.people;

public class Person {
	public interface Gender {
		int MALE = 0;
		int FEMALE = 1;
		int OTHER = 2;
	}

	/**
	 * The formatted name is read only through toString here; the library's Person.Name offers
	 * getFormatted(), getGivenName() and getFamilyName().
	 */
	public static class Name {
		private final String mFormatted;

		Name(String formatted) {
			mFormatted = formatted;
		}

		@Override
		public String toString() {
			return mFormatted;
		}
	}

	public static class Image {
		private final String mUrl;

		Image(String url) {
			mUrl = url;
		}

		public boolean hasUrl() {
			return !isEmpty(mUrl);
		}

		public String getUrl() {
			return mUrl;
		}
	}

	private final String mId;
	private final String mDisplayName;
	private final String mGender;
	private final String mImageUrl;

	public Person(String id, String[] entry) {
		mId = id;
		mDisplayName = entry.length > 0 ? entry[0] : null;
		mGender = entry.length > 1 ? entry[1] : null;
		mImageUrl = entry.length > 2 ? entry[2] : null;
	}

	public boolean hasId() {
		return !isEmpty(mId);
	}

	public String getId() {
		return mId;
	}

	public boolean hasDisplayName() {
		return !isEmpty(mDisplayName);
	}

	public String getDisplayName() {
		return mDisplayName;
	}

	public boolean hasName() {
		return hasDisplayName();
	}

	public Name getName() {
		return hasName() ? new Name(mDisplayName) : null;
	}

	public boolean hasGender() {
		return !isEmpty(mGender);
	}

	public int getGender() {
		return hasGender() ? Integer.parseInt(mGender) : Gender.OTHER;
	}

	public boolean hasImage() {
		return !isEmpty(mImageUrl);
	}

	public Image getImage() {
		return hasImage() ? new Image(mImageUrl) : null;
	}

	@Override
	public String toString() {
		return "Person{id=" + mId + ", displayName=" + mDisplayName + ", gender=" + mGender + ", image=" + mImageUrl + "}";
	}

	private static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}
}
