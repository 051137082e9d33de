/*
 * Pages through the items marked favorite in the local database, one at a time, on top of
 * FlipperActivity's paging. onCreate builds the views and loads the list. Every page change
 * through showNext or showPre refreshes the previous and next arrows and the favorite button text
 * for the new current item. When doFavorite succeeds, a broadcast tells HomeActivity listeners the
 * item's new favorite state. The share button hands the current item's title, text and image path
 * to U.sendThroughComponent.
 */
package com.sydalia.main;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.sydalia.beautylondon.R;
import com.sydalia.data.Item;
import com.sydalia.db.DBUtil;
import com.sydalia.util.FileUtil;
import com.sydalia.util.G;
import com.sydalia.util.U;

import java.util.ArrayList;

public class FavariteActivity extends FlipperActivity {
	
	private TextView mTVIndex;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without mounted storage the activity shows a toast and closes, and the return keeps it
		// from building the layout.
		if (!FileUtil.isMounted()) {
			G.showToast(this, R.string.toast_unmounted);
			finish();
			return;
		}
		setContentView(R.layout.act_favarite);
		initViews();
		loadDataFromLocal();
	}
	
	private void loadDataFromLocal() {
		ArrayList<Item> datas = new ArrayList<Item>();
		DBUtil.queryFavoriteItems(this, datas);
		// The list opens at index 0, and the favorite button text is set for that first item. With
		// no favorites, the bottom buttons are hidden instead.
		if (datas != null && datas.size() > 0) {
			setData(datas, 0);
			Item item = getItem(0);
			if (item != null) {
				updateFavariteBtnText(item.isFavorite());
			}
		}
		else {
			View view = findViewById(R.id.bottom_btns);
			if (view != null) {
				view.setVisibility(View.INVISIBLE);
			}
		}
		// This is called in both branches so the arrows match whatever was loaded.
		onPageIndexChanged();
	}
	
	@Override
	protected void initViews() {
		super.initViews();
		((Button)findViewById(R.id.btn_back)).setOnClickListener(mBtnListener);
		((ImageButton)findViewById(R.id.btn_share)).setOnClickListener(mBtnListener);
	}
	
	@Override
	protected void onPageIndexChanged() {
		int index = getCurIndex();
		ImageButton preBtn = (ImageButton)findViewById(R.id.btn_pre);
		if (preBtn != null) {
			if (index == 0) {
				preBtn.setVisibility(View.INVISIBLE);
			}
			else {
				preBtn.setVisibility(View.VISIBLE);
			}
		}
		ImageButton nextBtn = (ImageButton)findViewById(R.id.btn_next);
		if (preBtn != null) {
			// Example: with 3 items, index 0 hides the previous arrow, and index 2 (2 >= 3 - 1)
			// hides the next arrow.
			if (index >= getTotal() - 1) {
				nextBtn.setVisibility(View.INVISIBLE);
			}
			else {
				nextBtn.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	protected boolean showNext() {
		// The arrows and button text are refreshed only when the superclass actually moved the
		// page.
		if (super.showNext()) {
			onPageIndexChanged();
			Item item = getItem(getCurIndex());
			if (item != null) {
				updateFavariteBtnText(item.isFavorite());
			}
			return true;
		}
		return false;
	}

	@Override
	protected boolean showPre() {
		if (super.showPre()) {
			onPageIndexChanged();
			Item item = getItem(getCurIndex());
			if (item != null) {
				updateFavariteBtnText(item.isFavorite());
			}
			return true;
		}
		return false;
	}

	@Override
	protected boolean doFavorite() {
		// The broadcast reads item.isFavorite() after super.doFavorite runs, so it carries the
		// state the superclass left behind.
		boolean bOk = super.doFavorite();
		if (bOk) {
			Item item = getItem(getCurIndex());
			if (item != null) {
				if (U.debugFlag)
					U.dout("[FavoriteAcitity]doFavorite sendBroadcast");
				//send broadcast
				Intent it =new Intent(HomeActivity.ACTION_UPDATE_UI);
		    	it.putExtra(HomeActivity.ACTION_UPDATE_UI, HomeActivity.ID_UPDATE_FAVORITE);
		    	it.putExtra("catogray_id", item.catogary);
		    	it.putExtra("item_id", item.item_id);
		    	it.putExtra("favorite", item.isFavorite());
		    	sendBroadcast(it);
			}
		}
		return bOk;
	}
	
	private View.OnClickListener mBtnListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View arg0) {
			// Any exception from a click is printed and swallowed so that it does not end the
			// activity.
			try {
				switch(arg0.getId()) {
				case R.id.btn_back:
					FavariteActivity.this.finish();
					break;
				case R.id.btn_share:
					Item item = FavariteActivity.this.getItem(FavariteActivity.this.getCurIndex());
					if (item != null) {
						String dialogTitle = FavariteActivity.this.getResources().getString(R.string.share);
						String filepath = item.getImageFilepath();
						U.sendThroughComponent(FavariteActivity.this, item.title, item.text, filepath, dialogTitle);
					}
					break;
				}
			}
			catch(Exception e) {
				e.printStackTrace();
			}
		}
	};
	
}
