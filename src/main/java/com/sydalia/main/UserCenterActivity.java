/*
 * Shows the user's favorite and history counts and routes buttons to the favorites list, feedback,
 * update check and about screens. Clearing history needs a confirmation dialog. A progress dialog
 * is then shown while a background task empties the history table and broadcasts a reload request,
 * and the history count is reread when the task ends. The favorite count is reread whenever the
 * favorites screen returns.
 */
package com.sydalia.main;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.mobclick.android.MobclickAgent;
import com.umeng.fb.UMFeedbackService;
import com.sydalia.beautylondon.R;
import com.sydalia.db.DBUtil;
import com.sydalia.util.U;

public class UserCenterActivity extends BaseActivity{
	
	/**
	 * Request code for the favorites screen, checked in onActivityResult.
	 */
	public static final int REQUEST_FAVORITE_ACITIVTY = 1;
	/**
	 * Ids for the activity's managed dialogs, built in onCreateDialog.
	 */
	public final static int DIALOG_CLEAR_CONFORM = 1;
	public final static int DIALOG_CLEAR_DOING = 2;
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_user_center);
        
        initViews();
        updateFavoriteCount();
        // -1 makes updateHistoryCount read the count from the database.
        updateHistoryCount(-1);
    }
     
    private View.OnClickListener mBtnListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			Intent it;
			switch(v.getId()){
			case R.id.btn_back:
				UserCenterActivity.this.finish();
				break;
			case R.id.btn_favarite:
				// 我的收藏
				it = new Intent(UserCenterActivity.this,FavariteActivity.class);
				// Started for a result so that onActivityResult can refresh the favorite count on
				// return.
				UserCenterActivity.this.startActivityForResult(it,REQUEST_FAVORITE_ACITIVTY);
				break;
			case R.id.btn_clear_history:
				UserCenterActivity.this.showDialog(DIALOG_CLEAR_CONFORM);
				break;
			case R.id.btn_feedback:
				// 意见反馈
				UMFeedbackService.openUmengFeedbackSDK(UserCenterActivity.this);
				break;
			case R.id.btn_check_update:
				// 版本更新
				if(U.debugFlag)
					U.dout("[UserCenterActivity]"+"btn_check_update:");
				MobclickAgent.update(UserCenterActivity.this);
				break;
			case R.id.btn_about:
				// 帮助与关于
				it = new Intent(UserCenterActivity.this,AboutActivity.class);
				UserCenterActivity.this.startActivity(it);
				break;
			}
		}
	};
	
	private void initViews(){
		Button favariteBtn = (Button)findViewById(R.id.btn_favarite);
		favariteBtn.setOnClickListener(mBtnListener);
		
		Button aboutBtn = (Button)findViewById(R.id.btn_about);
		aboutBtn.setOnClickListener(mBtnListener);
		
		Button clearHistoryBtn = (Button)findViewById(R.id.btn_clear_history);
		clearHistoryBtn.setOnClickListener(mBtnListener);
		
		Button feedbackBtn = (Button)findViewById(R.id.btn_feedback);
		feedbackBtn.setOnClickListener(mBtnListener);
		
		Button checkUpdateBtn = (Button)findViewById(R.id.btn_check_update);
		checkUpdateBtn.setOnClickListener(mBtnListener);
		
		Button backBtn = (Button)findViewById(R.id.btn_back);
		backBtn.setOnClickListener(mBtnListener);
	}
	
	/**
	 * 更新收藏夹数目
	 */
	private void updateFavoriteCount(){
		int count = DBUtil.queryFavoriteItemCounts(this);
		TextView tv = (TextView)findViewById(R.id.tv_favarite_count);
		if(tv != null)
			tv.setText(" "+count);
	}

	/**
	 * 更新浏览数目
	 * @param count
	 */
	private void updateHistoryCount(int count){
		// Any value other than -1 is shown as given.
		if(-1 == count)
			count = DBUtil.queryTempItemCounts(this);
		TextView tv = (TextView)findViewById(R.id.tv_history_count);
		if(tv != null)
			tv.setText(" "+count);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Refreshes for any result code, including a cancel.
		if(requestCode == REQUEST_FAVORITE_ACITIVTY){
			updateFavoriteCount();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected Dialog onCreateDialog(int id) {

		if(U.debugFlag)
			U.dout("[UserCenterActivity]"+"onCreateDialog:"+id);
		Dialog dialog = null;
		switch (id) {
		case DIALOG_CLEAR_DOING:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.clear_history_doing_title));
			progressDialog.setIndeterminate(false);
			// Can't be cancelled, so it stays until onPostExecute dismisses it.
			progressDialog.setCancelable(false);
			break;
		case DIALOG_CLEAR_CONFORM:
			dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.clear_history_warning_title)
				.setMessage(R.string.clear_history_warning_tip)
				.setPositiveButton(R.string.confirm,new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The confirmation is dismissed before the progress dialog appears and the
						// clear starts.
						UserCenterActivity.this.dismissDialog(DIALOG_CLEAR_CONFORM);
						UserCenterActivity.this.showDialog(DIALOG_CLEAR_DOING);
						//清空History
						doClearHistory();
					}
				})
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						UserCenterActivity.this.dismissDialog(DIALOG_CLEAR_CONFORM);
					}
				})
				.create();
			break;
		}
		return dialog;
	}

	/**
	 * The table clear and broadcast run off the main thread. onPostExecute, on the main thread,
	 * runs after the clear has finished, so the recount sees the emptied table.
	 */
	protected void doClearHistory() {
		
		new AsyncTask<Void,Integer,String>(){
			@Override
			protected String doInBackground(Void... params) {
				//清空History
				DBUtil.clearTempTable(UserCenterActivity.this);
				//通知其他相关页面
				Intent it = new Intent(HomeActivity.ACTION_UPDATE_UI);
				// The extra's key is the action string itself, and its value tells receivers to
				// reload their items.
				it.putExtra(HomeActivity.ACTION_UPDATE_UI, HomeActivity.ID_RELOAD_ITEMS);
				UserCenterActivity.this.sendBroadcast(it);
				return null;
			}
			
			@Override
			protected void onPostExecute(String result) {
				UserCenterActivity.this.dismissDialog(DIALOG_CLEAR_DOING);
				updateHistoryCount(-1);
				super.onPostExecute(result);
			}
			
		}.execute();
	}
   
}
