/*
 * Shows the about layout, whose back button finishes the activity and so closes this screen.
 */
package com.sydalia.main;

import android.os.Bundle;
import android.view.View;

import com.sydalia.beautylondon.R;

public class AboutActivity extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_about);
		findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AboutActivity.this.finish();
			}
		});
	}
}
