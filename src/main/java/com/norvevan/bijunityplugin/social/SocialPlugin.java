package com.norvevan.bijunityplugin.social;

import android.content.Intent;
import android.os.Bundle;

/**
 * A plugin that BaseActivity forwards the activity lifecycle to.
 */
public interface SocialPlugin {
	void onActivityResult(int requestCode, int resultCode, Intent data);

	void onBackPressed();

	void onCreate(Bundle savedInstanceState);

	void onDestroy();

	void onPause();

	void onResume();

	void onStart();

	void onStop();
}
