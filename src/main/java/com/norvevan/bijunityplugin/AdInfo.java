/*
 * Holds an ad id and an enabled flag as a mutable pair, and renders both as a small JSON-style
 * object string.
 */
package com.norvevan.bijunityplugin;

public class AdInfo {
	private String mId;
	private boolean mEnabled;
	
	public AdInfo()
	{
		// Defaults to an empty id, disabled.
		this("",false);
	}
	public AdInfo(String id, boolean enabled)
	{
		mId = id;
		mEnabled = enabled;
	}
	
	public String getId()
	{
		return mId;
	}
	
	public boolean isEnabled()
	{
		return mEnabled;
	}
	
	public void setEnabled(boolean enabled)
	{
		mEnabled = enabled;
	}
	
	public void setId(String id)
	{
		mId= id;
	}
	
	@Override
	public String toString()
	{
		return String.format("{ \"Id\":\"%s\", \"Enabled\":%s }",getId(),isEnabled());
	}
}
