/*
 * Stand-in (stubs/) for Google+ PlusShare: the builder makes an ACTION_SEND intent for the
 * Google+ app carrying every value given, under the EXTRA_* keys below.
 */
package com.google.android.gms.plus;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public final class PlusShare {
	public static final String PLUS_PACKAGE = "com.google.android.apps.plus";
	private static final String P = "plus.share.";
	public static final String EXTRA_CALL_TO_ACTION_LABEL = P + "CALL_TO_ACTION_LABEL";
	public static final String EXTRA_CALL_TO_ACTION_URL = P + "CALL_TO_ACTION_URL";
	public static final String EXTRA_CALL_TO_ACTION_DEEP_LINK_ID = P + "CALL_TO_ACTION_DEEP_LINK_ID";
	public static final String EXTRA_CONTENT_URL = P + "CONTENT_URL";
	public static final String EXTRA_CONTENT_DEEP_LINK_ID = P + "CONTENT_DEEP_LINK_ID";
	public static final String EXTRA_CONTENT_TITLE = P + "CONTENT_TITLE";
	public static final String EXTRA_CONTENT_DESCRIPTION = P + "CONTENT_DESCRIPTION";
	public static final String EXTRA_CONTENT_THUMBNAIL_URL = P + "CONTENT_THUMBNAIL_URL";

	private PlusShare() {
	}

	public static class Builder {
		private final Intent mIntent = new Intent(Intent.ACTION_SEND);

		public Builder(Activity activity) {
			mIntent.setPackage(PLUS_PACKAGE);
		}

		public Builder setText(CharSequence text) {
			mIntent.putExtra(Intent.EXTRA_TEXT, text);
			return this;
		}

		public Builder setType(String mimeType) {
			mIntent.setType(mimeType);
			return this;
		}

		public Builder addStream(Uri streamUri) {
			mIntent.putExtra(Intent.EXTRA_STREAM, streamUri);
			return this;
		}

		public Builder addCallToAction(String label, Uri uri, String deepLinkId) {
			mIntent.putExtra(EXTRA_CALL_TO_ACTION_LABEL, label);
			mIntent.putExtra(EXTRA_CALL_TO_ACTION_URL, uri);
			mIntent.putExtra(EXTRA_CALL_TO_ACTION_DEEP_LINK_ID, deepLinkId);
			return this;
		}

		public Builder setContentUrl(Uri uri) {
			mIntent.putExtra(EXTRA_CONTENT_URL, uri);
			return this;
		}

		public Builder setContentDeepLinkId(String deepLinkId, String title, String description, Uri thumbnailUri) {
			mIntent.putExtra(EXTRA_CONTENT_DEEP_LINK_ID, deepLinkId);
			mIntent.putExtra(EXTRA_CONTENT_TITLE, title);
			mIntent.putExtra(EXTRA_CONTENT_DESCRIPTION, description);
			mIntent.putExtra(EXTRA_CONTENT_THUMBNAIL_URL, thumbnailUri);
			return this;
		}

		public Intent getIntent() {
			// Returns a copy without any check; the library's getIntent throws
			// IllegalStateException when a call-to-action is set without a content URL or
			// deep-link id.
			return new Intent(mIntent);
		}
	}
}
