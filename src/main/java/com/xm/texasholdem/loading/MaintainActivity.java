package com.xm.texasholdem.loading;

import android.app.Activity;
import android.os.Bundle;

import com.xm.texasholdem.shafa.R;

/**
 * The maintenance screen. It keeps itself in me while it lives, so that
 * LoadingManager.finishActivitis can finish it.
 */
public class MaintainActivity extends Activity {
	static Activity me;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		me = this;
		setContentView(R.layout.maintain_layer);
	}

	@Override
	protected void onDestroy() {
		me = null;
		super.onDestroy();
	}
}
