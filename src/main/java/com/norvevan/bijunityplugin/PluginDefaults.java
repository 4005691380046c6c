package com.norvevan.bijunityplugin;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.util.Log;

/**
 * Plugin Utilities class.
 */
public final class PluginDefaults {
	/** Log tag. */
	private static final String TAG = "PluginDefaults";
	/** Application Context. */
	private final Context mContext;

	/** No Resource Id. */
	public static final int RESID_NONE = 0;

	/** Singleton instance. */
	private static PluginDefaults mInstance = null;

	// ===========================================================================
	/**
	 * Utilities resource type.
	 */
	public static enum Type {
		STRING("string"), DRAWABLE("drawable");
		private final String mType;

		/**
		 * Constructor.
		 * @param type Resource Type.
		 */
		Type(String type) {
			mType = type;
		}// cstr
		
		/**
		 * Readable text rendering.
		 */
		@Override
		public String toString() {
			return mType;
		}// method
	}// Type

	// ===========================================================================
	/**
	 * Private Constructor.
	 * @param context As the Application context.
	 */
	private PluginDefaults(Context context) {
		mContext = context;
	}// Constructor

	// ---------------------------------------------------------------------------
	/**
	 * Obtains the specified drawable resource; else null.
	 */
	public static Drawable getDrawable(Context context, String name) {
		return getDrawable(context, name, null);
	}// method

	// ---------------------------------------------------------------------------
	/**
	 * Obtains the drawable resource with the specified name.
	 * 
	 * @param context
	 *            As the Application context.
	 * @param resourceName
	 *            As the String resource name.
	 * @param defaultDrawable
	 *            As the default drawable to utilize if no information is
	 *            available from the resources. This value may be null.
	 * @return As the resource. The default is returned on any error.
	 */
	public static Drawable getDrawable(Context context, String resourceName,
			Drawable defaultDrawable) {
		try {
			Resources res = context.getResources();
			int resId = getResourceIdentifier(context, resourceName,
					Type.DRAWABLE);
			if (resId != RESID_NONE) {
				// Resource ID zero is a null value, so we avoid that
				// error and go directly to the default
				defaultDrawable = res.getDrawable(resId);
			}
		} catch (Exception e) {
			Log.w(TAG, "Could not find the resource drawable: name="
					+ resourceName);
		}
		// done
		return defaultDrawable;
	}// method

	// ---------------------------------------------------------------------------
	/**
	 * Singleton obtainer.
	 * @param context As the Application context.
	 * @return As the singleton instance.
	 */
	public static synchronized PluginDefaults getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new PluginDefaults(context.getApplicationContext());
		}// fi
		return mInstance;
	}// method

	// ---------------------------------------------------------------------------
	/**
	 * Obtains the resource id for specified resource.
	 * @param context As the Activity context.
	 * @param name As the resource name.
	 * @param type As the resource type.
	 * @return As the resource id; else zero [0] on error.
	 */
	public static int getResourceIdentifier(Context context, String name,
			Type type) {
		final int result;
		try {
			Resources res = context.getResources();
			result = res.getIdentifier(name, type.toString(),
					context.getPackageName());
		} catch (Exception e) {
			Log.w(TAG, "Could not find the resource identifier: name=" + name
					+ " type=" + type, e);
			return RESID_NONE;
		}
		return result;
	}// method

	// ---------------------------------------------------------------------------
	/**
	 * Obtains the string resource with the specified name.
	 * 
	 * @param context
	 *            As the Application context.
	 * @param resourceName
	 *            As the String resource name.
	 * @return As the resource string value, else an empty string if not set.
	 */
	public static String getString(Context context, String resourceName) {
		return getString(context, resourceName, "");
	}// method
	
	// ---------------------------------------------------------------------------
	/**
	 * Obtains the string resource with the specified name.
	 * 
	 * @param context
	 *            As the Application context.
	 * @param resourceName
	 *            As the String resource name.
	 * @param defaultString
	 *            As the string to utilize if no value present.
	 * @return As the resource string value; else defaultString.
	 */
	public static String getString(Context context, String resourceName,
			String defaultString) {
		String text = null;
		try {
			Log.i(TAG, "PluginDefaults.getString " + resourceName + "  [" + defaultString + "]");
			Resources res = context.getResources();
			final int id = getResourceIdentifier(context, resourceName,
					PluginDefaults.Type.STRING);
			if (id != RESID_NONE) {
				text = res.getString(id);
			}// fi
		} catch (Exception e) {
			Log.w(TAG, "Could not find the resource string: name="
					+ resourceName);
		}// yrt
		return (null == text) ? defaultString : text;
	}// method

	// ---------------------------------------------------------------------------
	private static String toSS(Object o) {
		return (null == o) ? "" : o.toString();
	}// method

	// ---------------------------------------------------------------------------
	/**
	 * Obtains the Application Icon from the current context.
	 * @return As the Application Icon.
	 */
	@SuppressWarnings("deprecation")
	public Drawable getAppIcon() {
		return (null == mContext) ? null : mContext.getResources() .getDrawable(getAppIconRes());
	}// method

	// ---------------------------------------------------------------------------
	/**
	 * Obtains the Application Icon from the current context.
	 * @return As the Application Icon.
	 */
	public Bitmap getAppIconBitmap() {
		return (null == mContext) ? null : BitmapFactory.decodeResource( mContext.getResources(), getAppIconRes());
	}// method

	// ---------------------------------------------------------------------------
	/**
	 * Obtains the resource id for the Application Icon.
	 * @return As the resource id; else 0.
	 */
	public int getAppIconRes() {
		int iconId = PluginDefaults.getResourceIdentifier(mContext, "app_icon",
				PluginDefaults.Type.DRAWABLE);
		Log.d(TAG, "getAppIconRes: 0x" + Integer.toHexString(iconId));
		return iconId;
	}// method

	// ---------------------------------------------------------------------------
	/**
	 * Obtains the Application Large Icon from the current context.
	 * @return As the Application Large Icon.
	 */
	@SuppressWarnings("deprecation")
	public Drawable getAppLargeIcon() {
		return (null == mContext) ? null : mContext.getResources() .getDrawable(getAppLargeIconRes());
	}// method

	// ---------------------------------------------------------------------------
	/**
	 * Obtains the Application Large Icon from the current context.
	 * @return As the Application Large Icon.
	 */
	public Bitmap getAppLargeIconBitmap() {
		return (null == mContext) ? null : BitmapFactory.decodeResource( mContext.getResources(), getAppLargeIconRes());
	}// method

	// ---------------------------------------------------------------------------
	/**
	 * Obtains the resource id for the Application Large Icon.
	 * @return As the resource id; else 0.
	 */
	public int getAppLargeIconRes() {
		int iconId = PluginDefaults.getResourceIdentifier(mContext, "app_icon",
				PluginDefaults.Type.DRAWABLE);
		Log.d(TAG, "getAppIconRes: 0x" + Integer.toHexString(iconId));
		return iconId;
	}// method

	// ---------------------------------------------------------------------------
	/**
	 * Obtains the application name from the current context.
	 * @return As the Application Name.
	 */
	public String getAppName() {
		String value;
		if (null == mContext) {
			value = "";
		} else {
			value = toSS(PluginDefaults.getString(mContext, "app_name"));
			Log.d(TAG, "getAppName: " + value);
		}
		return value;
	}// method

	// ---------------------------------------------------------------------------
	/**
	 * Obtains the Application Small Icon from the current context.
	 * @return As the Application Small Icon.
	 */
	@SuppressWarnings("deprecation")
	public Drawable getAppSmallIcon() {
		return (null == mContext) ? null : mContext.getResources() .getDrawable(getAppSmallIconRes());
	}// method

	// ---------------------------------------------------------------------------
	/**
	 * Obtains the Application Small Icon from the current context.
	 * @return As the Application Small Icon.
	 */
	public Bitmap getAppSmallIconBitmap() {
		return (null == mContext) ? null : BitmapFactory.decodeResource( mContext.getResources(), getAppSmallIconRes());
	}// method

	// ---------------------------------------------------------------------------
	/**
	 * Obtains the resource id for the Application Small Icon.
	 * @return As the resource id; else 0.
	 */
	public int getAppSmallIconRes() {
		int iconId = PluginDefaults.getResourceIdentifier(mContext, "app_icon",
				PluginDefaults.Type.DRAWABLE);
		Log.d(TAG, "getAppIconRes: 0x" + Integer.toHexString(iconId));
		return iconId;
	}// method
	
	// ---------------------------------------------------------------------------
	/**
	 * Obtains the "Cancel" String from the current context.
	 * @return As the Cancel String.
	 */
	public String getCancel() {
		String value;
		if (null == mContext) {
			value = "";
		} else {
			String defaultValue = mContext.getResources().getString(android.R.string.cancel);
			if (null == defaultValue || "".equals(defaultValue)) {
				 defaultValue = "Cancel";
			}//fi
			value = toSS(PluginDefaults.getString(mContext, "cancel", defaultValue));
			Log.d(TAG, "getCancel: " + value);
		}
		return value;
	}// method

	// ---------------------------------------------------------------------------
	/**
	 * Obtains the "OK" String from the current context.
	 * @return As the OK String.
	 */
	public String getOk() {
		String value;
		if (null == mContext) {
			value = "";
		} else {
			String defaultValue = mContext.getResources().getString(android.R.string.ok);
			if (null == defaultValue || "".equals(defaultValue)) {
				 defaultValue = "OK";
			}//fi
			value = toSS(PluginDefaults.getString(mContext, "ok", defaultValue));
			Log.d(TAG, "getOk: " + value);
		}
		return value;
	}// method
	
	// ---------------------------------------------------------------------------
	/**
	 * Obtains the application name for use as a title from the current context.
	 * @return As the Application Name.
	 */
	public String getTitle() {
		String value;
		if (null == mContext) {
			value = "";
		} else {
			value = toSS(PluginDefaults.getString(mContext, "app_name"));
			Log.d(TAG, "getTitle: " + value);
		}
		return value;
	}// method
	
}// PluginDefaults
