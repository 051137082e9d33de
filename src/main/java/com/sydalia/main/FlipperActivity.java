/*
 * Shows a list of items one at a time in a ViewFlipper that keeps only PAGE_SIZE child views and
 * reuses them as the user moves. Item index i is drawn in child i % PAGE_SIZE, and
 * mPageStartIndex..mPageEndIndex (end exclusive) marks the items now bound to those children.
 * showNext and showPre rebind the child that wraps around before the flipper animates to it.
 * Swipes, buttons and image taps all lead into the same navigation, favorite and preview methods,
 * and bitmaps come from one CachePool. Subclasses supply data through setData and fill in the
 * empty hooks for page changes, more data and image downloads.
 */
package com.sydalia.main;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.sydalia.beautylondon.R;
import com.sydalia.data.Item;
import com.sydalia.db.DBUtil;
import com.sydalia.util.FileUtil;
import com.sydalia.util.G;
import com.sydalia.util.U;

import java.util.ArrayList;

public class FlipperActivity extends BaseActivity {

	/**
	 * Number of child views the flipper keeps; because items go to child index % PAGE_SIZE, the
	 * flipper's wrap-around order matches item order.
	 */
	public final static int PAGE_SIZE = 3;
	/**
	 * Minimum horizontal travel, in touch coordinates, for a swipe to change page.
	 */
	public final static int SCROLL_LENGTH = 100;// 至少滑动X长度。

	private ArrayList<Item> mAllItems;
	private ViewFlipper mFlipper;
	private int mCurIndex;
	/**
	 * First and one-past-last item indexes currently bound to children, kept at most PAGE_SIZE
	 * apart.
	 */
	private int mPageStartIndex;
	private int mPageEndIndex;
	private ImageView mImagePreview;
	private ImageButton mFavoriteBtn;
	private TextView mFavoriteBtnName;
	protected Animation mAnimFadeInCenter;
	private Animation mAnimFadeOut;
	private CachePool mImageCachePool;
	/**
	 * Touch-down position, held until the matching ACTION_UP so the swipe distance can be
	 * measured.
	 */
	private float mDownX;
	private float mDownY;
	
	
	/**
	 * Shared by the navigation buttons, the full-screen preview and the image view of every page;
	 * any exception from an action is printed and dropped.
	 */
	private View.OnClickListener mBtnListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			int curViewId = mFlipper.getCurrentView().getId();
			if (U.debugFlag)
				U.dout("[FlipperActivity]" + "onClick" + " id: " + curViewId);

			try {
				switch (v.getId()) {
				case R.id.btn_next:
					showNext();
					break;
				case R.id.btn_pre:
					showPre();
					break;
				case R.id.btn_favorite:
					doFavorite();
					break;
				case R.id.view_image:
					hideImagePreview();
					break;
				case R.id.image:
					// The preview uses only an already cached bitmap. A tap on a missing image
					// retries the download when it failed or is waiting for a click.
					Item item = getItem(mCurIndex);
					if (item != null) {
						Bitmap bmp = null;
						if(mImageCachePool!=null)
							bmp = mImageCachePool.getBitmap(item.getImageFilepath());
						if(bmp != null){
							showImagePreview(bmp);
						}else{
							if (U.debugFlag)
								U.dout("[FlipperActivity]" + "onClick"+ " showImagePreview null!!!!!!!!!!! ");
							if (item.stateOfImage == Item.STATE_CLICK_TO_DOWNLOAD ||
									item.stateOfImage == Item.STATE_DOWNLOAD_FAIL) {
								// 点击重试
								item.stateOfImage = Item.STATE_DOWNLOADING;
								// The slot is redrawn as downloading, which shows the loading
								// drawable, before the download is queued. The user sees progress
								// at once.
								updateFlipperImageView(mCurIndex);
								addDownlaodImageTaskAndExecute(mCurIndex);
							}
						}
					}
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Returns null when the list is unset or the index is out of range; updateFlipperView relies
	 * on this to report that there is no item.
	 */
	protected Item getItem(int index) {
		if (mAllItems != null && index >= 0 && index < mAllItems.size()) {
			return mAllItems.get(index);
		}
		return null;
	}

	protected ArrayList<Item> getAllItems() {
		return mAllItems;
	}

	protected int getCurIndex() {
		return mCurIndex;
	}

	/**
	 * Must run before setData, which adds pages to mFlipper.
	 */
	protected void initViews() {
		mImageCachePool = new CachePool(this);
		
		mFlipper = (ViewFlipper) findViewById(R.id.ViewFlipper01);

		mImagePreview = (ImageView) findViewById(R.id.view_image);
		mImagePreview.setOnClickListener(mBtnListener);

		mAnimFadeInCenter = AnimationUtils.loadAnimation(this,
				R.anim.grow_fade_in_center);
		mAnimFadeOut = AnimationUtils.loadAnimation(this, R.anim.fade_out);
		// At the end of the fade-out the preview is hidden, its bitmap is dropped and its
		// animation is cleared. Clearing lets showImagePreview and hideImagePreview work again,
		// since both refuse to act while an animation is attached.
		mAnimFadeOut.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				if (mImagePreview != null) {
					mImagePreview.setVisibility(View.INVISIBLE);
					mImagePreview.setImageBitmap(null);
					mImagePreview.clearAnimation();
				}
			}
		});

		ImageButton nextBtn = (ImageButton) findViewById(R.id.btn_next);
		nextBtn.setOnClickListener(mBtnListener);

		ImageButton preBtn = (ImageButton) findViewById(R.id.btn_pre);
		preBtn.setOnClickListener(mBtnListener);

		mFavoriteBtn = (ImageButton) findViewById(R.id.btn_favorite);
		mFavoriteBtn.setOnClickListener(mBtnListener);
		mFavoriteBtnName = (TextView) findViewById(R.id.textview_favorite_name);
	}

	/**
	 * Tags the page root with the item index it was first built for; that id stays the same when
	 * the page is later rebound to another item.
	 */
	private View inflaterView(int layoutId, int id) {
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(layoutId, null);
		View v = view.findViewById(R.id.image);
		v.setOnClickListener(mBtnListener);
		view.setId(id);
		return view;
	}

	/**
	 * Appends to the same list that was passed to setData and rebinds no view, so the new item is
	 * bound when navigation reaches it.
	 */
	protected void addItem(Item item) {
		if (mAllItems != null) {
			mAllItems.add(item);
		}
	}

	/**
	 * Keeps the caller's list by reference and builds pages for the block of PAGE_SIZE items that
	 * contains curIndex. Example: curIndex 7 with 8 items gives start 6 and end 8. Pages are built
	 * for 6, 7 and 8, where 8 gets no item data because getItem returns null, and child 1 is
	 * displayed.
	 */
	protected void setData(ArrayList<Item> datas, int curIndex) {
		
		if(mImageCachePool==null)
			mImageCachePool = new CachePool(this);
		
		mCurIndex = curIndex;
		mAllItems = datas;
		int size = datas.size();
		mPageStartIndex = curIndex / PAGE_SIZE * PAGE_SIZE;
		int end = mPageStartIndex + PAGE_SIZE;
		if(end > size){
			mPageEndIndex = size;
		}else{
			mPageEndIndex = end;
		}

		// Runs to the full block end rather than mPageEndIndex, so the flipper gets PAGE_SIZE
		// children and index % PAGE_SIZE is a valid child position.
		for (int i = mPageStartIndex; i < end; i++) {
			View v = this.createViewForFlippter(i);
			if (v != null) {
				mFlipper.addView(v);
			}
		}
		mFlipper.setDisplayedChild(mCurIndex - mPageStartIndex);
	}

	/**
	 * Acts only when the current item is the first bound one. It binds index - 1 into its child,
	 * which held the item PAGE_SIZE after it, then slides the window back. Example: window 3..6
	 * with current 3 puts item 2 in child 2 and the window becomes 2..5. Returns false, with the
	 * window unchanged, if the item is missing.
	 */
	private boolean loadPreForFlipper(int num) {
		boolean result = true;
		int diff = mCurIndex - mPageStartIndex;
		if (diff <= 0) {
			boolean bOk = false;
			int index = mCurIndex;
			for (int i = 0; i < num; i++) {
				index--;
				int id = index % PAGE_SIZE;
				View flipperView = mFlipper.getChildAt(id);
				bOk = updateFlipperView(flipperView, index, false);
				if (!bOk) {
					return false;
				}
				mPageStartIndex--;
				final int page_diff = mPageEndIndex - mPageStartIndex;
				// Keeps the window at most PAGE_SIZE wide. While it is narrower, as after setData
				// near the list end, only the start moves.
				if (page_diff > PAGE_SIZE) {
					mPageEndIndex--;
				}
			}
		}
		return result;
	}

	/**
	 * Mirror of loadPreForFlipper. Example: window 0..3 with current 2 puts item 3 into child 0
	 * and the window becomes 1..4; ViewFlipper.showNext then wraps from child 2 to child 0.
	 */
	private boolean loadNextForFlipper(int num) {
		boolean result = true;
		int diff = (mPageEndIndex - 1) - mCurIndex;
		if (diff <= 0) {
			boolean bOk = false;
			int index = mCurIndex;
			for (int i = 0; i < num; i++) {
				index++;
				int id = index % PAGE_SIZE;
				View flipperView = mFlipper.getChildAt(id);
				bOk = updateFlipperView(flipperView, index, false);
				if (!bOk) {
					return false;
				}
				mPageEndIndex++;
				final int page_diff = mPageEndIndex - mPageStartIndex;
				if (page_diff > PAGE_SIZE) {
					mPageStartIndex++;
				}
			}
		}
		return result;
	}

	private View createViewForFlippter(int index) {
		View v = inflaterView(R.layout.layout1, index);
		if (v != null) {
			updateFlipperView(v, index, false);
		}
		return v;
	}

	/**
	 * Refreshes only the current page's size label. Sizes use 1000 bytes per KB with integer
	 * division, so 12345 bytes shows as 12KB.
	 */
	protected void updateCurImageSize() {
		int curIndex = this.getCurIndex();
		int id = curIndex % PAGE_SIZE;
		View flipperView = mFlipper.getChildAt(id);
		Item item = getItem(curIndex);
		if (item != null && flipperView != null) {
			String filepath = item.getImageFilepath();
			TextView tv = (TextView) flipperView.findViewById(R.id.image_size);
			tv.setText(FileUtil.getFileSize(filepath) / 1000L + "KB");
		}
	}

	/**
	 * Binds an item into an existing page and returns false, leaving the page untouched, when the
	 * item does not exist. With bOnlyImage true the page number and text are kept and only the
	 * size label and image are redrawn. An item whose catogary is -1 shows the first-launch
	 * drawable.
	 */
	protected boolean updateFlipperView(final View flipperView,
			final int itemIndex, boolean bOnlyImage) {
		boolean found = false;
		Item item = getItem(itemIndex);
		if (item != null) {
			if (!bOnlyImage) {
				TextView pageIndex = (TextView) flipperView.findViewById(R.id.page_index);
				if (pageIndex != null) {
					pageIndex.setText((itemIndex + 1) + "/" + getTotal());
				}
				
				TextView text = (TextView) flipperView.findViewById(R.id.text);
				text.setText(item.text);
			}
			ImageView iv = (ImageView) flipperView.findViewById(R.id.image);
			if (item.catogary != -1) {
				String filepath = item.getImageFilepath();
				TextView tv = (TextView) flipperView.findViewById(R.id.image_size);
				tv.setText(FileUtil.getFileSize(filepath) / 1000L + "KB");

				Bitmap bmp = null;
				// A cache miss falls back to loading the file. The download-state placeholder is
				// used only when both give no bitmap.
				if(mImageCachePool!=null){
					bmp = mImageCachePool.getBitmap(filepath);
					if(bmp == null){
						bmp = mImageCachePool.loadBitmap(filepath);
					}
				}
				if(bmp != null){
					iv.setImageBitmap(bmp);
				}else{
					switch (item.stateOfImage) {
					case Item.STATE_DOWNLOADING:
						iv.setImageResource(R.drawable.bg_loading);
						break;
					case Item.STATE_DOWNLOAD_SUCCESS:
						// A success with no bitmap to show becomes click-to-download, so a later tap
						// on the image, which retries only in that state or after a failure, starts
						// a download.
						item.stateOfImage = Item.STATE_CLICK_TO_DOWNLOAD;
						iv.setImageResource(R.drawable.bg_click_to_download);
						break;
					case Item.STATE_DOWNLOAD_FAIL:
						iv.setImageResource(R.drawable.bg_download_fail);
						break;
					case Item.STATE_CLICK_TO_DOWNLOAD:
						iv.setImageResource(R.drawable.bg_click_to_download);
						break;
					}
				}
			} else {
				iv.setImageResource(R.drawable.bg_first_launch);
			}
			found = true;
		}
		return found;
	}


	
	/**
	 * Redraws only items inside the bound window, because any other item's child holds a different
	 * item; the result is always false.
	 */
	protected boolean updateFlipperImageView(int itemIndex){
		if (U.debugFlag)
			U.dout("[FlipperActivity]" + "updateFlipperView" + ": "
					+ itemIndex + "(" + mPageStartIndex + "," + mPageEndIndex);
		if (itemIndex >= mPageStartIndex && itemIndex < mPageEndIndex) {
			int id = itemIndex % PAGE_SIZE;
			View flipperView = mFlipper.getChildAt(id);
			updateFlipperView(flipperView, itemIndex, true);
		}
		return false;
	}

	/**
	 * Example: current index 4 of 10 items shows 5/10.
	 */
	protected void updateCurPageIndex() {
		int curIndex = this.getCurIndex();
		Item item = this.getItem(curIndex);
		if (item != null) {
			int id = curIndex % PAGE_SIZE;
			View flipperView = mFlipper.getChildAt(id);
			TextView pageIndex = (TextView) flipperView.findViewById(R.id.page_index);
			if (pageIndex != null) {
				pageIndex.setText((curIndex + 1) + "/" + getTotal());
			}
		}
	}

	protected boolean showNext() {
		boolean shown = false;
		// On the last item, or with no items (a total of 0 makes isEnd true), the page does not
		// move.
		if (isEnd()) {
			// 请求更多数据
			requestItems();
		} else {
			if (U.debugFlag)
				U.dout("[FlipperActivity]" + "showNext" + ": ");
			// Rebinding happens before mCurIndex changes, so loadNextForFlipper measures against
			// the page being left; if the next item can't be bound, nothing moves.
			boolean bOk = loadNextForFlipper(1);
			if (bOk) {
				mCurIndex++;
				mFlipper.setInAnimation(AnimationUtils.loadAnimation(this,
						R.anim.push_left_in));
				mFlipper.setOutAnimation(AnimationUtils.loadAnimation(this,
						R.anim.push_left_out));
				mFlipper.showNext();
				this.onPageIndexChanged();
				shown = true;
			}

		}
		return shown;
	}
	
	/**
	 * Empty hooks for subclasses: react to a page change, fetch more items at the end, and start
	 * an image download.
	 */
	protected void onPageIndexChanged(){
		
	}

	protected void requestItems() {
	}

	private boolean isEnd() {
		return mCurIndex >= (getTotal() - 1);
	}

	protected int getTotal() {
		int total = mAllItems != null ? mAllItems.size() : 0;
		return total;
	}

	private boolean isHead() {
		return mCurIndex <= 0;
	}

	protected boolean showPre() {
		boolean shown = false;
		if (!isHead()) {
			boolean bOk;
			// Only reached when mCurIndex > 0, so the index loadPreForFlipper binds is never
			// negative.
			bOk = loadPreForFlipper(1);
			if (bOk) {
				mCurIndex--;
				mFlipper.setInAnimation(AnimationUtils.loadAnimation(this,
						R.anim.push_right_in));
				mFlipper.setOutAnimation(AnimationUtils.loadAnimation(this,
						R.anim.push_right_out));
				mFlipper.showPrevious();
				this.onPageIndexChanged();
				shown = true;
			}

		}
		return shown;
	}

	/**
	 * Checks for a swipe at activity level before child views see the event. On release, a move
	 * that is mostly horizontal and longer than SCROLL_LENGTH turns the page and consumes the
	 * event. Example: down at x 300 and up at x 150 with 20 of vertical travel goes to the next
	 * item. Swipes are ignored while the preview is shown.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		float curX = event.getX();
		float curY = event.getY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = curX;
			mDownY = curY;
			break;
		case MotionEvent.ACTION_UP:
			if (!isShowingImagePreview()) {
				final float diff_x = Math.abs(curX - mDownX);
				final float diff_y = Math.abs(curY - mDownY);
				if (diff_x > diff_y && diff_x > SCROLL_LENGTH) {
					if (curX > mDownX) {
						showPre();
					} else{
						showNext();
					}
					return true;
				} 
			}
			break;
		}
		return super.dispatchTouchEventDoNothing(event);
	}

	/**
	 * Acts only when the preview is hidden and has no animation attached, so taps during a
	 * transition do nothing.
	 */
	private void showImagePreview(Bitmap bitmap) {
		if (mImagePreview != null && mImagePreview.getVisibility() != View.VISIBLE && 
				mImagePreview.getAnimation() == null) {
			mImagePreview.setImageBitmap(bitmap);
			mImagePreview.setVisibility(View.VISIBLE);
			mImagePreview.startAnimation(mAnimFadeInCenter);
		}
	}

	/**
	 * The hiding itself happens in the fade-out listener set in initViews.
	 */
	private void hideImagePreview() {
		if (mImagePreview != null && mImagePreview.getVisibility() == View.VISIBLE
				 && mImagePreview.getAnimation() == null) {
			mImagePreview.startAnimation(mAnimFadeOut);
		}
	}

	private boolean isShowingImagePreview() {
		if (mImagePreview != null && mImagePreview.getVisibility() == View.VISIBLE) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	protected void onDestroy() {
		if(mImageCachePool!=null){
			mImageCachePool.release();
			mImageCachePool = null;
		}
		super.onDestroy();
	}

	protected void addDownlaodImageTaskAndExecute(int itemIndex){
	}
		
	/**
	 * Back closes an open preview first and leaves the activity only when none is shown.
	 */
	@Override
	public void onBackPressed() {
		if (isShowingImagePreview()) {
			hideImagePreview();
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * Toggles the current item's favorite state in the database. The item's flag and its
	 * temp-table copy change only on success, and the button label follows the item's flag either
	 * way. Returns whether the database change succeeded.
	 */
	protected boolean doFavorite() {
		boolean bOk = false;
		Item item = getItem(getCurIndex());
		if (item != null) {
			if (item.isFavorite()) {
				// 取消收藏
				int ret = DBUtil.deleteFavoriteItem(this, item.catogary,
						item.item_id);
				if (ret > 0) {
					item.setFavorite(false);
					G.showToast(this, R.string.cancel_favorite_success);
					DBUtil.updateFavoriteOfTempItem(this, item);
					bOk = true;
				} else {
					G.showToast(this, R.string.cancel_favorite_fail);
					bOk = false;
				}
			} else {
				// 添加到收藏表
				boolean success = DBUtil.insertFavoriteItem(this, item);
				if (success) {
					item.setFavorite(true);
					G.showToast(this, R.string.favorite_success);
					DBUtil.updateFavoriteOfTempItem(this, item);
					bOk = true;
				} else {
					G.showToast(this, R.string.favorite_fail);
					bOk = false;
				}
			}
			updateFavariteBtnText(item.isFavorite());
		}
		return bOk;
	}

	protected void updateFavariteBtnText(boolean isFavorite) {
		if (U.debugFlag)
			U.dout("[FlipperActivity]" + "updateFavariteBtn");
		if (mFavoriteBtnName != null) {
			if (isFavorite) {
				mFavoriteBtnName.setText(R.string.cancel_favarite);
			} else {
				mFavoriteBtnName.setText(R.string.favarite);
			}
		}
	}

	/**
	 * Removes all pages, clears and drops the item list, and releases the cache pool while keeping
	 * the reference to it.
	 */
	public void releaseAll(){
		if(mFlipper!=null){
			mFlipper.removeAllViews();
		}
		if(mAllItems!=null){
			mAllItems.clear();
			mAllItems = null;
		}
		if(mImageCachePool!=null){
			mImageCachePool.release();
		}
	}

	protected void setFavoriteBtnEnable(boolean b) {
		if(mFavoriteBtn != null){
			mFavoriteBtn.setEnabled(b);
		}
	}

	
}
