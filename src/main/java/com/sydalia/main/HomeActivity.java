/*
 * HomeActivity is the main reading screen: it fills the flipper inherited from FlipperActivity
 * with items cached in the local database (or a single welcome item), then fetches new items,
 * their pictures, scores and a category list through one TaskMgr. Every reply comes back through
 * mNetTaskListener, which dispatches on the task id to one onRecieved* method. Those methods
 * update items held by the superclass (getItem, getAllItems), write state back through DBUtil and
 * chain the next queued picture task. A category choice list slides over the page, and hiding it
 * submits the selection if anything changed. A broadcast receiver patches one item's favorite flag
 * or reloads all data from the database.
 */
package com.sydalia.main;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mobclick.android.MobclickAgent;
import com.umeng.fb.NotificationType;
import com.umeng.fb.UMFeedbackService;
import com.sydalia.beautylondon.R;
import com.sydalia.data.CatogaryInfo;
import com.sydalia.data.Item;
import com.sydalia.db.DBUtil;
import com.sydalia.net.Communicator;
import com.sydalia.net.SocketTaskListener;
import com.sydalia.net.TaskInfo;
import com.sydalia.net.TaskMgr;
import com.sydalia.util.FileUtil;
import com.sydalia.util.G;
import com.sydalia.util.JasonUtil;
import com.sydalia.util.NetUtil;
import com.sydalia.util.U;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Map;

public class HomeActivity extends FlipperActivity {
	/**
	 * Sent as catogary_id in every getItems request.
	 */
	public static final int CATOGARY_ID = 22;
	/**
	 * Task ids 1 to 4 are switched on in onPosExecuteRunsOnUI to pick the reply handler.
	 */
	public static final int REQUEST_ITMES = 1;
	public static final int REQUEST_PIC = 2;
	public static final int REQUEST_CATOGARY_LIST = 3;
	public static final int REQUEST_SUBMIT_CATOGARY_CHOICES = 4;
	/**
	 * Base for score task ids, which are this value plus the item index: index 3 gives 100000003,
	 * and the listener subtracts the base to get 3 back. Any id at or above it is treated as a
	 * score reply.
	 */
	public static final int REQUEST_DING = 100000000;
	/**
	 * Handler message types; any value other than MSG_UPDATE_FLIPPER_IMAGE_VIEW goes to the size
	 * update.
	 */
	public static final int MSG_UPDATE_FLIPPER_IMAGE_VIEW = 0;
	public static final int MSG_UPDATE_FLIPPER_IMAGE_SIZE = 1;
	/**
	 * Number of items asked for per getItems request, chosen by getRequestItemCount from the
	 * connection type.
	 */
	public static final int REQUEST_COUNT_WIFI = 10;
	public static final int REQUEST_COUNT_NONE_WIFI = 3;
	/**
	 * Values of the int extra stored under the ACTION_UPDATE_UI key, which is also the broadcast
	 * action.
	 */
	public static final int ID_UPDATE_FAVORITE = 1;
	public static final int ID_RELOAD_ITEMS = 2;
	public static final String ACTION_UPDATE_UI = "action.update_ui";
	private ProgressBar mProgressBarOfDing;
	private ProgressBar mProgressBar;
	private ProgressBar mProgressBarOfChoose;
	private Button mChooseBtn;
	/**
	 * Stays null until the first category reply; each later reply replaces it with a new list.
	 */
	private ArrayList<CatogaryInfo> mCatogaryList = null;
	private TaskMgr mNetTaskMgr;
	private Animation mAnimGrowInFromTop;
	private Animation mAnimGrowOutToTop;
	/**
	 * Built on the first showChoiceList, then added to and removed from the main FrameLayout on
	 * each show and hide; its visibility is what isChoiceBoxShowing reads.
	 */
	private View mListView;
	private BroadcastReceiver mBroadcaseReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context ctx, Intent intent) {
			if (U.debugFlag)
				U.dout("[HomeAcitity]onReceive Broadcast");
			// A missing extra gives 0, which matches neither id and falls to the default branch.
			int id = intent.getIntExtra(HomeActivity.ACTION_UPDATE_UI, 0);

			switch (id) {
			case ID_UPDATE_FAVORITE: {
				int catogaryId = intent.getIntExtra("catogray_id", -1);
				int itemId = intent.getIntExtra("item_id", -1);

				// An item_id of -1 means the extra was absent, and nothing is changed.
				if (itemId != -1) {
					ArrayList<Item> allItems = getAllItems();

					if (allItems != null) {
						int size = allItems.size();
						for (int i = 0; i < size; i++) {
							Item item = allItems.get(i);

							if (item != null) {
								// Both the category and the item id must match, because item ids
								// are only compared within one category.
								if (item.catogary == catogaryId
										&& item.item_id == itemId) {
									// If the intent has no favorite extra, the item keeps its
									// current flag.
									item.isFavorite = intent.getBooleanExtra(
											"favorite", item.isFavorite);

									// The button text is only refreshed when the changed item is
									// the page on screen; other pages pick it up in
									// onPageIndexChanged.
									if (getCurIndex() == i) {
										updateFavariteBtnText(item.isFavorite);
									}
									// Only the first matching item is updated.
									break;
								}
							}
						}
					}
				}
				break;
			}
			case ID_RELOAD_ITEMS:
				reloadData();
				break;
			default:
				break;
			}
		}

	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		G.initStatics(this);
		// G.initStatics runs before super.onCreate.
		super.onCreate(savedInstanceState);

		// Without mounted storage the activity finishes before any views or the task manager
		// exist, so mNetTaskMgr stays null and every null-checked step in onDestroy is skipped.
		if (!FileUtil.isMounted()) {
			G.showToast(this, R.string.toast_unmounted);
			// never registered, so onDestroy must not unregister it
			mBroadcaseReceiver = null;
			finish();

			return;
		}

		setContentView(R.layout.act_main);
		// Views are looked up before data is loaded, because loadDataFromLocal ends in
		// onPageIndexChanged, which updates the ding and favorite views.
		initViews();

		// The manager must exist before requestCatogaryList, which sends nothing when it is null.
		mNetTaskMgr = new TaskMgr(mNetTaskListener);
		loadDataFromLocal();
		// The receiver is only registered on this path, and onDestroy unregisters it only when the
		// field is still non-null.
		registerReceiver(mBroadcaseReceiver, new IntentFilter(ACTION_UPDATE_UI));

		UMFeedbackService.enableNewReplyNotification(this,
				NotificationType.NotificationBar);
		MobclickAgent.setUpdateOnlyWifi(false);
		MobclickAgent.update(this);
		// The choose button stays hidden behind its progress bar until this reply arrives.
		requestCatogaryList();
	}

	private void loadDataFromLocal() {
		ArrayList<Item> datas = new ArrayList<Item>();
		// DBUtil fills the list passed in; an empty result leads to the welcome item.
		DBUtil.queryTempItems(this, datas);

		if (datas != null && datas.size() > 0) {
			int curIndex = 0;
			Setting setting = Setting.getInstance(this);

			if (setting != null) {
				// The index is the one onPause saved. An out-of-range value falls back to 0: a
				// saved 12 with 5 cached items opens the first page.
				curIndex = setting.getLastReadItemIndex();
			}

			if (curIndex < 0 || curIndex >= datas.size()) {
				curIndex = 0;
			}

			setData(datas, curIndex);
		} else {
			doForFirstTime(datas);
		}

		// Runs on both paths so the ding, favorite and previous buttons match the page shown.
		onPageIndexChanged();
	}

	protected void reloadData() {
		// releaseAll runs before the reload, so the data is rebuilt from the database alone.
		releaseAll();
		loadDataFromLocal();
	}

	private void doForFirstTime(ArrayList<Item> datas) {
		if (U.debugFlag)
			U.dout("[HomeActivity] loadDataFromLocal first time(no data)");

		// welcome page placeholder item, not bound to any catogary
		Item item = new Item();
		// A catogary of -1 is what onPageIndexChanged checks to disable scoring and favorites on
		// this page.
		item.catogary = -1;
		item.item_id = 0;
		item.title = getString(R.string.welcome_title);
		item.text = getString(R.string.welcome_content);
		datas.add(item);
		setData(datas, 0);
	}

	@Override
	protected void requestItems() {
		if (U.debugFlag)
			U.dout("[HomeActivity] requestItems:");

		// The checks run in order, network, storage, then free space under G.PROJECT_FOLDER_PATH,
		// and the first failing check shows its message and stops the request.
		if (!NetUtil.isNetworkAvailable(this)) {
			G.showToast(this, R.string.toast_net_note_available);
			return;
		}

		if (!FileUtil.isMounted()) {
			G.showToast(this, R.string.toast_unmounted);
			return;
		}

		long availableSize = FileUtil
				.getAvailaleSize(G.PROJECT_FOLDER_PATH);
		final long LIMIT_SIZE = 100000;

		if (availableSize < LIMIT_SIZE) {
			G.showToast(this, R.string.toast_not_enough_memory);
			return;
		}

		// A second tap while an item list is already being requested does nothing.
		if (mNetTaskMgr != null && !mNetTaskMgr.isRequestingItemList()) {
			setProgressTextVisible(false);
			setProgressBarVisible(true);

			// Dialog 0 comes from onCreateDialog and is dismissed in onRecievedItems.
			showDialog(0);

			// Pending picture tasks are drained before the items task is added, so the new task is
			// not drained with them and nothing queued runs ahead of it.
			cancelAllPicTask();
			// On Wi-Fi the body reads {"uid":"<uid>","count":"10","catogary_id":"22"}.
			mNetTaskMgr.addTaskFirst(REQUEST_ITMES, "getItems",
					"{\"uid\":\"" + G.getUid(this) + "\",\"count\":\""
							+ getRequestItemCount() + "\",\"catogary_id\":\""
							+ CATOGARY_ID + "\"}", null, -1);

			// When a task is already running, the items task waits at the head of the queue;
			// onRecievedPic calls excuteNext when that task finishes, which starts it.
			if (mNetTaskMgr.getCurTaskInfo() == null) {
				mNetTaskMgr.excuteNext();
			}
		}
	}

	private int getRequestItemCount() {
		int count = 0;

		if (NetUtil.isWifiWorking(this)) {
			count = REQUEST_COUNT_WIFI;
		} else {
			count = REQUEST_COUNT_NONE_WIFI;
		}

		return count;
	}

	/**
	 * Drains every pending task, not the running one. Each item becomes click-to-download,
	 * its view is refreshed through the handler and the state is stored. Tasks whose
	 * index matches no item are dropped silently.
	 */
	private void cancelAllPicTask() {
		if (U.debugFlag)
			U.dout("[HomeActivity] cacelAllPicTask:");

		if (mNetTaskMgr != null) {
			LinkedList<TaskInfo> list = mNetTaskMgr.getTaskList();

			if (list != null) {
				while (!list.isEmpty()) {
					// Every pending task is removed, so the order of removal does not change the
					// result.
					TaskInfo info = list.removeLast();
					Item item = getItem(info.itemIndex);

					if (item != null) {
						item.stateOfImage = Item.STATE_CLICK_TO_DOWNLOAD;

						Message msg = Message.obtain();
						msg.what = MSG_UPDATE_FLIPPER_IMAGE_VIEW;
						msg.arg1 = info.itemIndex;
						// The view refresh is posted to mHandler rather than called directly and
						// runs when the message is handled.
						mHandler.sendMessage(msg);

						// The state is stored so a later reload from the database also shows the
						// item as click-to-download.
						DBUtil.updateImageStateOfTempItem(this, item);

						if (U.debugFlag)
							U.dout("[HomeActivity] cacelAllPicTask---set item state: "
									+ "STATE_CLICK_TO_DOWNLOAD");
					}
				}
			}
		}
	}

	protected void updateUIDownloadingPicSize() {
		// Only logs; it is called after page changes and picture tasks and for
		// MSG_UPDATE_FLIPPER_IMAGE_SIZE.
		if (U.debugFlag)
			U.dout("[HomeActivity]updateUIDownloadingPicSize");
	}

	/**
	 * Scoring in progress disables the button and shows the spinner until the reply arrives.
	 */
	protected void requestDing() {
		if (U.debugFlag)
			U.dout("[HomeActivity] requestDing:");

		if (!NetUtil.isNetworkAvailable(this)) {
			G.showToast(this, R.string.toast_net_note_available);
			return;
		}

		int itemIndex = getCurIndex();
		Item item = getItem(itemIndex);

		if (mNetTaskMgr != null && item != null) {
			// The item is marked as scoring and its views refreshed before the request is sent,
			// which disables the button and shows the spinner at once.
			item.stateOfScore = Item.STATE_SCORE_DOING;

			updateScoreViews(item);
			int id = REQUEST_DING + itemIndex;
			// The body always carries a score of "1": for category 5, item 7 it reads
			// {"uid":"<uid>","catogary_id":"5","item_id":"7","score":"1"}.
			String input = "{\"uid\":\"" + G.getUid(this)
					+ "\",\"catogary_id\":\"" + item.catogary
					+ "\",\"item_id\":\"" + item.item_id
					+ "\",\"score\":\"1\"}";
			TaskInfo info = new TaskInfo(id, "addScore", input, null, -1);
			mNetTaskMgr.excuteTask(info);
		}
	}

	protected void requestCatogaryList() {
		if (U.debugFlag)
			U.dout("[HomeActivity] requestCatogaryList:");

		// The button is hidden before the network check, so with no network the method returns
		// with the progress bar left in its place.
		setChooseBtnVisible(false);

		if (!NetUtil.isNetworkAvailable(this)) {
			G.showToast(this, R.string.toast_net_note_available);
			return;
		}

		if (mNetTaskMgr != null) {
			int id = REQUEST_CATOGARY_LIST;
			String input = "{\"uid\":\"" + G.getUid(this) + "\"}";
			TaskInfo info = new TaskInfo(id, "getCatoragys", input, null, -1);
			mNetTaskMgr.excuteTask(info);
		}
	}

	private void requestSubmitCatogaryChoices() {
		if (U.debugFlag)
			U.dout("[HomeActivity] requestSubmitCatogaryChoices:");

		if (!NetUtil.isNetworkAvailable(this)) {
			G.showToast(this, R.string.toast_net_note_available);
			return;
		}

		if (mNetTaskMgr != null) {
			int id = REQUEST_SUBMIT_CATOGARY_CHOICES;
			String input = "{\"uid\":\"" + G.getUid(this) + "\","
					+ "\"filterIds\":[";
			// The first loop writes the first selected id without a comma and stops there, and the
			// second continues after it, writing each further id with a leading comma. With ids 2
			// and 5 selected the body ends "filterIds":["2","5"]}. With none selected the first
			// loop runs to size, i passes size, and the array stays empty.
			int size = mCatogaryList.size();

			// An empty category list sends no request at all.
			if (size > 0) {
				int i = 0;
				CatogaryInfo info;

				for (; i < size; i++) {
					info = mCatogaryList.get(i);

					if (info != null && info.isSelected) {
						input = input + "\"" + info.catagoryId + "\"";

						break;
					}
				}

				i++;

				for (; i < size; i++) {
					info = mCatogaryList.get(i);

					if (info != null && info.isSelected) {
						input = input + ",\"" + info.catagoryId + "\"";
					}
				}

				input += "]}";

				TaskInfo tinfo = new TaskInfo(id, "filter_catoragy", input,
						null, -1);
				mNetTaskMgr.excuteTask(tinfo);
			}
		}
	}

	private void setChooseBtnVisible(boolean isShow) {
		if (mChooseBtn != null) {
			// The button and its progress bar swap places. INVISIBLE keeps their layout space, so
			// nothing around them shifts.
			if (isShow) {
				if (mChooseBtn.getVisibility() != View.VISIBLE) {
					mChooseBtn.setVisibility(View.VISIBLE);
				}

				if (mProgressBarOfChoose != null) {
					if (mProgressBarOfChoose.getVisibility() == View.VISIBLE) {
						mProgressBarOfChoose.setVisibility(View.INVISIBLE);
					}
				}
			} else {
				if (mChooseBtn.getVisibility() == View.VISIBLE) {
					mChooseBtn.setVisibility(View.INVISIBLE);
				}

				if (mProgressBarOfChoose != null) {
					if (mProgressBarOfChoose.getVisibility() != View.VISIBLE) {
						mProgressBarOfChoose.setVisibility(View.VISIBLE);
					}
				}
			}
		}
	}

	@Override
	protected void onPageIndexChanged() {
		int index = getCurIndex();
		Item item = getItem(index);

		if (item != null) {
			// The welcome item has no score or favorite, so both controls are disabled and the
			// score text is blanked.
			if (item.catogary == -1) {
				if (mBtnDing != null) {
					mBtnDing.setEnabled(false);
				}

				if (mBtnDingValue != null) {
					mBtnDingValue.setText("");
				}

				setFavoriteBtnEnable(false);

				updateFavariteBtnText(false);
			} else {
				setFavoriteBtnEnable(true);

				updateScoreViews(item);
				updateFavariteBtnText(item.isFavorite);
			}

			ImageButton preBtn = (ImageButton) findViewById(R.id.btn_pre);

			if (preBtn != null) {
				// The previous button is hidden on the first page only.
				if (index == 0) {
					preBtn.setVisibility(View.INVISIBLE);
				} else {
					preBtn.setVisibility(View.VISIBLE);
				}
			}

			updateUIDownloadingPicSize();
		}

	}

	/**
	 * Not scored (or failed), scoring and scored each set the button; other values leave it
	 * alone, but the score text is always refreshed.
	 */
	private void updateScoreViews(Item item) {
		if (mBtnDing != null) {
			switch (item.stateOfScore) {
			// The name text comes from string resources, and the score number is written after the
			// switch.
			case Item.STATE_SCORE_NONE:// not scored / failed
				mBtnDingName.setText(R.string.ding);
				mBtnDing.setEnabled(true);

				setProgressBarOfScoreVisible(false);
				break;
			case Item.STATE_SCORE_DOING:
				mBtnDingName.setText(R.string.ding);
				mBtnDing.setEnabled(false);

				setProgressBarOfScoreVisible(true);
				break;
			case Item.STATE_SCORE_DONE:
				mBtnDingName.setText(R.string.toast_ding_success);
				mBtnDing.setEnabled(false);

				setProgressBarOfScoreVisible(false);
				break;
			default:
				break;
			}
		}

		if (mBtnDingValue != null) {
			// The score is an int turned into text by concatenation.
			mBtnDingValue.setText(item.score + "");
		}
	}

	private TextView mBtnDingValue;
	private TextView mBtnDingName;

	private void setProgressTextVisible(boolean isShow) {
	}

	private void setProgressBarOfScoreVisible(boolean isShow) {
		// Hidden views use INVISIBLE, keeping their layout space.
		if (mProgressBarOfDing != null) {
			if (isShow) {
				if (mProgressBarOfDing.getVisibility() != View.VISIBLE) {
					mProgressBarOfDing.setVisibility(View.VISIBLE);
				}
			} else {
				if (mProgressBarOfDing.getVisibility() == View.VISIBLE) {
					mProgressBarOfDing.setVisibility(View.INVISIBLE);
				}
			}
		}
	}

	private void setProgressBarVisible(boolean isShow) {
		if (mProgressBar != null) {
			if (isShow) {
				if (mProgressBar.getVisibility() != View.VISIBLE) {
					mProgressBar.setVisibility(View.VISIBLE);
				}
			} else {
				if (mProgressBar.getVisibility() == View.VISIBLE) {
					mProgressBar.setVisibility(View.INVISIBLE);
				}
			}
		}
	}

	@Override
	protected void addDownlaodImageTaskAndExecute(int itemIndex) {
		if (U.debugFlag)
			U.dout("[HomeActivity] addDownlaodImageTaskAndExecute:" + itemIndex);

		if (mNetTaskMgr != null) {
			Item item = getItem(itemIndex);

			if (item != null) {
				// addTaskFirst puts the picture for this page ahead of those already queued.
				// excuteNext is called here even when another task is running.
				mNetTaskMgr.addTaskFirst(REQUEST_PIC, null, item.imgFilename,
						item.getImageFilepath(), itemIndex);
				mNetTaskMgr.excuteNext();
				updateUIDownloadingPicSize();
			}
		}
	}

	/**
	 * The state is reset to not scored first, so any failure re-enables the ding button. A parser result of
	 * -1 means failure, and only a success is stored. If the item is gone, only the spinner is
	 * hidden.
	 */
	protected void onRecievedScore(int index, String response) {
		if (U.debugFlag)
			U.dout("[HomeActivity] onRecievedDing:" + index + "," + response);

		Item item = getItem(index);

		if (item != null) {
			// The state is reset before the reply is checked, so every failure below leaves the
			// button enabled again.
			item.stateOfScore = Item.STATE_SCORE_NONE;

			if (!TextUtils.isEmpty(response)) {
				int ret = JasonUtil.parseResponseScore(response);

				if (ret != -1) {
					if (item != null) {
						item.score = ret;
						item.stateOfScore = Item.STATE_SCORE_DONE;

						DBUtil.updateScoreOfTempItem(this, item);
					}
				} else {
					G.showToast(this, R.string.toast_operation_fail);
				}
			} else {
				G.showToast(this, R.string.toast_operation_fail);
			}

			updateScoreViews(item);
		} else {
			setProgressBarOfScoreVisible(false);
		}
	}

	protected void onRecievedCatogaryList(String response) {
		if (U.debugFlag)
			U.dout("[HomeActivity] onRecievedCatogaryList:" + response);

		ArrayList<CatogaryInfo> datas = new ArrayList<CatogaryInfo>();
		// The selection flags of the new entries are whatever the parser sets, so earlier local
		// choices are not carried over.
		JasonUtil.parseResponseCatagoryList(response, datas);
		mCatogaryList = datas;
		// a list view already built keeps its adapter, so it is pointed at the new list
		if (mListView != null) {
			((ListView) mListView).setAdapter(new MyAdapter<CatogaryInfo>(this, datas));
		}
		// The button reappears even for an empty list, and showChoiceList then does nothing.
		setChooseBtnVisible(true);
	}

	protected void onRecievedPic(String response) {
		if (mNetTaskMgr != null) {
			// The finished picture task is still the current task here, so this must run before
			// onOneTaskFinish or the item index would be lost.
			TaskInfo info = mNetTaskMgr.getCurTaskInfo();

			if (info != null) {
				int itemIndex = info.itemIndex;
				Item item = getItem(itemIndex);

				if (item != null) {
					if (response != null) {
						// Only the failed state is written to the database on this path.
						item.stateOfImage = Item.STATE_DOWNLOAD_SUCCESS;
					} else {
						item.stateOfImage = Item.STATE_DOWNLOAD_FAIL;

						DBUtil.updateImageStateOfTempItem(this, item);
					}
				}

				updateFlipperImageView(itemIndex);
			}

			// Finishing this task and starting the next is what walks the picture queue one task
			// at a time.
			mNetTaskMgr.onOneTaskFinish();
			mNetTaskMgr.excuteNext();
		}
	}

	protected void onRecievedItems(String response) {
		if (U.debugFlag)
			U.dout("[HomeActivity] onRecievedItems:" + response);

		if (mNetTaskMgr != null) {
			// The items task is marked finished before the reply is used, so a failed reply still
			// frees the manager.
			mNetTaskMgr.onOneTaskFinish();

			if (response != null) {
				ArrayList<Item> datas = getAllItems();
				int count;

				// With no data shown yet a new list is parsed and made current at page 0;
				// otherwise new items are appended to the list already on screen.
				if (datas == null) {
					datas = new ArrayList<Item>();
					count = JasonUtil.parseResponseItems(response, datas);
					setData(datas, 0);
				} else {
					count = JasonUtil.parseResponseItems(response, datas);
				}

				if (count > 0) {
					int size = datas.size();
					// The parsed items are the last count entries: with 8 items after parsing and
					// count 3, indices 5, 6 and 7 are stored and checked.
					int start = size - count;

					for (int i = start; i < size; i++) {
						Item item = datas.get(i);

						if (item != null) {
							DBUtil.insertTempItem(this, item);

							String saveFilepath = item.getImageFilepath();

							// A picture already on disk is marked downloaded and gets no task. The
							// others are queued at the tail with their list index, which
							// onRecievedPic uses to find the item.
							if (FileUtil.isFileExist(saveFilepath)) {
								item.stateOfImage = Item.STATE_DOWNLOAD_SUCCESS;
							} else {
								item.stateOfImage = Item.STATE_DOWNLOADING;
								mNetTaskMgr.addTask(REQUEST_PIC, null,
										item.imgFilename, saveFilepath, i);
							}
						}
					}

					mNetTaskMgr.excuteNext();
					updateCurPageIndex();
				} else {
					G.showToast(this, R.string.toast_no_item);
				}
			} else {
				G.showToast(this, R.string.toast_no_item);
			}

			// The progress bar and dialog 0 are closed on every path inside this block, whether
			// items arrived or not.
			setProgressBarVisible(false);
			setProgressTextVisible(true);

			dismissDialog(0);
		}
	}

	@Override
	protected void initViews() {
		// The superclass views are set up first; the views below are found after it.
		super.initViews();

		ImageButton btnUserCenter = (ImageButton) findViewById(R.id.btn_user_center);
		btnUserCenter.setOnClickListener(mBtnListener);

		ImageButton btn = (ImageButton) findViewById(R.id.btn_share);
		btn.setOnClickListener(mBtnListener);

		mBtnDing = (ImageButton) findViewById(R.id.btn_ding);
		mBtnDing.setOnClickListener(mBtnListener);

		mChooseBtn = (Button) findViewById(R.id.btn_choose);
		mChooseBtn.setOnClickListener(mBtnListener);
		mProgressBarOfChoose = (ProgressBar) findViewById(R.id.progress_bar_of_choose);

		mAnimGrowInFromTop = AnimationUtils.loadAnimation(this,
				R.anim.grow_fade_in_from_top);
		mAnimGrowOutToTop = AnimationUtils.loadAnimation(this,
				R.anim.grow_fade_out_to_top);
		mAnimGrowOutToTop.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			// When the slide-out ends the list view is removed from the layout and marked
			// invisible, so isChoiceBoxShowing stays true until then.
			@Override
			public void onAnimationEnd(Animation animation) {
				if (mListView != null) {
					FrameLayout layout = (FrameLayout) findViewById(R.id.main);
					layout.removeView(mListView);
					mListView.setVisibility(View.INVISIBLE);
				}
			}
		});

		mProgressBarOfDing = (ProgressBar) findViewById(R.id.progress_bar_of_ding);
		mBtnDingValue = (TextView) findViewById(R.id.textview_ding_value);
		mBtnDingName = (TextView) findViewById(R.id.textview_ding_name);
	}

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			// arg1 carries the item index for an image view update.
			if (msg.what == MSG_UPDATE_FLIPPER_IMAGE_VIEW) {
				updateFlipperImageView(msg.arg1);
			} else // MSG_UPDATE_FLIPPER_IMAGE_SIZE
			{
				updateUIDownloadingPicSize();
			}
		}
	};
	private ImageButton mBtnDing;
	private final SocketTaskListener mNetTaskListener = new SocketTaskListener() {

		@Override
		public void onPreExecuteRunsOnUI() {
		}

		@Override
		public void onPosExecuteRunsOnUI(int id, String response) {
			if (U.debugFlag)
				U.dout("[HomeActivity] onPosExecuteRunsOnUI");

			switch (id) {
			case REQUEST_ITMES:// 1
				onRecievedItems(response);
				break;
			case REQUEST_PIC:// 2
				onRecievedPic(response);
				break;
			case REQUEST_CATOGARY_LIST:// 3
				onRecievedCatogaryList(response);
				break;
			case REQUEST_SUBMIT_CATOGARY_CHOICES:// 4
				if (U.debugFlag)
					U.dout("[HomeActivity] REQUEST_SUBMIT_CATOGARY_CHOICES onPosExecuteRunsOnUI:"
							+ response);
				break;
			default:
				// score requests carry REQUEST_DING + item index as id
				if (id >= REQUEST_DING) {
					onRecievedScore(id - REQUEST_DING, response);
				} else {
					if (U.debugFlag)
						U.dout("[HomeActivity] error!!!!!!!!!!!!!!!!!!!!!!!onPosExecuteRunsOnUI id < REQUEST_DING: "
								+ id);
				}
				break;
			}
		}

		@Override
		public boolean onResponse(InputStream is, int contentLength) {
			return false;
		}

		@Override
		public boolean onResponse(String result) {
			if (U.debugFlag)
				U.dout("[onResonse] " + result);

			return false;
		}

		@Override
		public boolean onError(int error, int id) {
			return false;
		}

	};

	private View.OnClickListener mBtnListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Any exception from a click is caught and printed instead of leaving the listener.
			try {
				switch (v.getId()) {
				case R.id.btn_choose:
					if (isChoiceBoxShowing()) {
						hideChoiceList();
					} else {
						showChoiceList();
					}
					break;
				case R.id.btn_user_center:
					Intent it = new Intent(HomeActivity.this,
							UserCenterActivity.class);
					startActivity(it);
					break;
				case R.id.btn_share:
					// Sharing passes the title, text and image path of the item on screen.
					Item item = getItem(getCurIndex());

					if (item != null) {
						String dialogTitle = getResources().getString(
								R.string.share);
						String filepath = item.getImageFilepath();
						U.sendThroughComponent(HomeActivity.this, item.title,
								item.text, filepath, dialogTitle);
					}

					break;
				case R.id.btn_ding:
					requestDing();
					break;
				default:
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	class MyAdapter<T> extends BaseAdapter {

		private LayoutInflater mInflater;
		private ArrayList<T> mDatas;

		public MyAdapter(Context context, ArrayList<T> datas) {
			this.mInflater = LayoutInflater.from(context);
			this.mDatas = datas;
		}

		@Override
		public int getCount() {
			return mDatas.size();
		}

		@Override
		public Map getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// Rows are recycled: only a new row inflates its layout and gets the check listener,
			// and later binds reuse the holder kept in the tag.
			if (convertView == null) {

				convertView = mInflater.inflate(R.layout.choice_list_item, null);
				holder = new ViewHolder();
				holder.tv = (TextView) convertView.findViewById(R.id.tv_name);
				holder.cb = (CheckBox) convertView
						.findViewById(R.id.check_name);
				holder.cb
						.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
							@Override
							public void onCheckedChanged(
									CompoundButton buttonView, boolean isChecked) {
								// the check box id holds the row position
								int id = buttonView.getId();

								if (mDatas != null) {
									// The adapter assumes its data are CatogaryInfo entries.
									CatogaryInfo info = (CatogaryInfo) mDatas
											.get(id);
									info.isSelected = isChecked;
								}
							}

						});
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			if (mDatas != null) {
				CatogaryInfo info = (CatogaryInfo) mDatas.get(position);
				holder.tv.setText(info.name);
				// The id is set before setChecked, because setChecked can fire the listener, which
				// reads the id; in the other order a recycled row would write its flag into the
				// entry of the row it showed before.
				holder.cb.setId(position);
				holder.cb.setChecked(info.isSelected);
			}

			return convertView;
		}

		class ViewHolder {
			TextView tv;
			CheckBox cb;
		}

	}

	/**
	 * Does nothing for a null or empty list. The list view is built once, on the first show, and a
	 * list received later gets a new adapter in onRecievedCatogaryList. Each
	 * show snapshots isSelected into isSelectedOld so the hide step can detect changes.
	 */
	private void showChoiceList() {
		if (mCatogaryList == null || mCatogaryList.size() == 0) {
			return;
		}

		// The list view is created once and kept, and it is reused for every later show.
		if (mListView == null) {

			ListView lv = new ListView(this);
			mListView = lv;
			lv.setBackgroundColor(0xffffff00);
			lv.setCacheColorHint(0);
			lv.setFadingEdgeLength(0);
			lv.setFastScrollEnabled(false);
			lv.setScrollingCacheEnabled(false);
			MyAdapter<CatogaryInfo> adapter = new MyAdapter<CatogaryInfo>(this, mCatogaryList);
			lv.setAdapter(adapter);
		}

		if (mListView != null) {
			int size = mCatogaryList.size();

			for (int i = 0; i < size; i++) {
				CatogaryInfo info = mCatogaryList.get(i);

				if (info != null) {
					// isSelectedOld holds the state at show time; hideChoiceList compares against
					// it.
					info.isSelectedOld = info.isSelected;
				}
			}
			mListView.setVisibility(View.VISIBLE);

			FrameLayout layout = (FrameLayout) findViewById(R.id.main);

			// 300 pixels wide, anchored right under G.CHOICE_BOX_TOP. The view is added here on
			// each show and removed again when the slide-out ends.
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(300,
					FrameLayout.LayoutParams.WRAP_CONTENT);
			params.gravity = Gravity.RIGHT;
			params.topMargin = G.CHOICE_BOX_TOP;
			params.rightMargin = 10;
			params.bottomMargin = 18;
			layout.addView(mListView, params);
			mListView.startAnimation(mAnimGrowInFromTop);
		}
	}

	private boolean isChoiceBoxShowing() {
		return mListView != null && mListView.getVisibility() == View.VISIBLE;
	}

	private void hideChoiceList() {
		// Hiding only starts when no animation is attached to the list view.
		if (mListView != null && mListView.getAnimation() == null) {
			mListView.startAnimation(mAnimGrowOutToTop);

			// One changed entry is enough to submit the whole selection, and the break sends it
			// once. Checking a box and unchecking it again leaves the flags equal, and nothing is
			// sent.
			int size = mCatogaryList.size();

			for (int i = 0; i < size; i++) {
				CatogaryInfo info = mCatogaryList.get(i);

				if (info != null) {
					if (info.isSelectedOld != info.isSelected) {
						requestSubmitCatogaryChoices();

						break;
					}
				}
			}
		}
	}

	@Override
	public void onBackPressed() {
		// While the choice list is showing, back closes it instead of leaving the screen.
		if (isChoiceBoxShowing()) {
			hideChoiceList();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		boolean isFinished = false;

		// While the list is shown, a touch below it, or to its left and below its top, is taken
		// here: DOWN is consumed and UP also hides the list. A touch above the top of the list
		// still reaches the views, such as the choose button.
		if (isChoiceBoxShowing()) {
			float x = ev.getX();
			float y = ev.getY();

			switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				if (y > mListView.getBottom()
						|| (x < mListView.getLeft() && y > mListView.getTop())) {
					isFinished = true;
				}
				break;
			case MotionEvent.ACTION_UP:
				if (y > mListView.getBottom()
						|| (x < mListView.getLeft() && y > mListView.getTop())) {
					hideChoiceList();
					isFinished = true;
				}
				break;
			default:
				break;
			}
		}

		// Touches not handled above go to normal dispatch.
		if (!isFinished) {
			isFinished = super.dispatchTouchEvent(ev);
		}

		return isFinished;
	}

	@Override
	protected void onPause() {
		Setting setting = Setting.getInstance(this);

		if (setting != null) {
			// The index saved here is read back by loadDataFromLocal on the next launch.
			setting.setLastReadItemIndex(getCurIndex());
			setting.commit();
		}

		super.onPause();
	}

	@Override
	protected void onDestroy() {

		// The receiver is null when onCreate finished early, and then no unregister is attempted.
		if (mBroadcaseReceiver != null) {
			unregisterReceiver(mBroadcaseReceiver);
			mBroadcaseReceiver = null;
		}
		// Pending picture tasks are drained while the manager still exists; after it is destroyed
		// and set to null this call would do nothing.
		cancelAllPicTask();

		if (mNetTaskMgr != null) {
			mNetTaskMgr.onDestroy();
			mNetTaskMgr = null;
		}

		releaseAll();
		Communicator.clearCache();
		super.onDestroy();
	}

	@SuppressWarnings("deprecation")
	@Override
	protected Dialog onCreateDialog(int id) {
		if (U.debugFlag)
			U.dout("[UserCenterActivity]onCreateDialog:" + id);

		// Every id gets the same progress dialog; requestItems uses id 0.
		ProgressDialog dialog = new ProgressDialog(this);
		dialog.setTitle(R.string.requesting_items);
		dialog.setMessage(getString(R.string.requesting_items_tip));
		dialog.setIndeterminate(true);
		// The dialog can be cancelled, and the cancel listener does nothing, so the items request
		// keeps running and onRecievedItems still dismisses dialog 0.
		dialog.setCancelable(true);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
			}
		});
		return dialog;
	}
}
