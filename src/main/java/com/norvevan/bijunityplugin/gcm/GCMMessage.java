/*
 * Holds one pushed message and converts it to and from Bundle extras under fixed keys, so it can
 * travel from the cloud message through a PendingIntent into the dialog fragment's arguments.
 * deserialize reads each text field as a CharSequence, and serialize writes the fields back, with
 * the two flags stored as text. Getters return an empty string in place of null, so callers only
 * need to test for emptiness.
 */
package com.norvevan.bijunityplugin.gcm;

import android.content.Intent;
import android.os.Bundle;

public class GCMMessage {
	private String message;
	private String title;
	private String ok;
	private String cancel;
	private String url;
	private boolean forceFlag;
    private boolean signFlag;
    
    protected GCMMessage() {
    }

	public static GCMMessage deserialize(final Intent intent) {
		return GCMMessage.deserialize(intent.getExtras());
	}

	/**
	 * A null or empty bundle gives a message with all text fields null and both flags false, never
	 * a null result. forceFlag is true for "true" in any case, such as "TRUE", and signFlag is
	 * true when "key" equals "bij_notify" in any case.
	 */
	public static GCMMessage deserialize(final Bundle bundle) {
		GCMMessage information = new GCMMessage();
		if (null != bundle && !bundle.isEmpty()) {
            information.message = getBundleValue(bundle, "message", null);
            information.title = getBundleValue(bundle, "title", null);
            information.ok = getBundleValue(bundle, "ok", null);
            information.cancel = getBundleValue(bundle, "cancel", null);
            information.url = getBundleValue(bundle, "url", null);
			information.forceFlag = (0 == "true".compareToIgnoreCase(getBundleValue(bundle, "forceFlag", "")));
			information.signFlag = (0 == "bij_notify".compareToIgnoreCase(getBundleValue(bundle, "key", "")));
		}
		return information;
	}

	/**
	 * Returns the default when the key is absent or reading it throws; a present key gives its
	 * text, with a null value turned into an empty string.
	 */
	private static String getBundleValue(final Bundle bundle, final String key,
			final String defaultValue) {
		String value = defaultValue;
		try {
			if (bundle.containsKey(key)) {
				value = toSS(bundle.getCharSequence(key));
			}
		} catch (Exception ex) {
		}
		return value;
	}

	/**
	 * True for null or for an object whose text is empty.
	 */
	private static boolean isEmpty(final Object source) {
        return null == source || 0 == "".compareTo(source.toString());
	}

	private static void setBundleValue(final Bundle bundle, final String key,
			final String value) {
		try {
			bundle.putCharSequence(key, toSS(value));
		} catch (final Exception ex) {
		}
	}

	private static String toSS(final Object source) {
		return isEmpty(source) ? "" : source.toString();
	}

	public String getCancel() {
		return toSS(cancel);
	}

	public String getMessage() {
		return toSS(message);
	}

	public String getOk() {
		return toSS(ok);
	}

	public String getTitle() {
		return toSS(title);
	}

    public String getUrl() {
        return toSS(url);
	}

	public boolean isForce() {
		return forceFlag;
	}
    
    public boolean isSigned() {
        return signFlag;
    }

	public void serialize(Intent intent)
	{
		Bundle bundle = new Bundle();
        this.serialize(bundle);
		intent.putExtras(bundle);
	}

	/**
	 * Null fields are written as empty strings, so a round trip turns a null text field into "".
	 * Both flags survive the round trip because their text forms are read back case-insensitively.
	 */
	public void serialize(final Bundle bundle)
    {
		if (null != bundle) {
			setBundleValue(bundle, "message", message);
			setBundleValue(bundle, "title", title);
			setBundleValue(bundle, "ok", ok);
			setBundleValue(bundle, "cancel", cancel);
			setBundleValue(bundle, "url", url);
			setBundleValue(bundle, "forceFlag", forceFlag ? "true" : "false");
			setBundleValue(bundle, "key", signFlag ? "bij_notify" : "");
		}
	}

	/**
	 * Prints the raw fields, so a null field shows as "null" here, although the getters return "".
	 */
	@Override
	public String toString() {
		final StringBuffer buffer = new StringBuffer();

		buffer.append("message").append(": ").append(message).append('\n');
		buffer.append("title").append(": ").append(title).append('\n');
		buffer.append("ok").append(": ").append(ok).append('\n');
		buffer.append("cancel").append(": ").append(cancel).append('\n');
        buffer.append("url").append(": ").append(url).append('\n');
		buffer.append("forceFlag").append(": ").append(forceFlag).append('\n');
		buffer.append("signFlag").append(": ").append(signFlag).append('\n');

		return buffer.toString();
	}
}
