/*
 * Shows a full-screen, portrait, four-page swipeable guide and reveals one button on the last page
 * that leaves it. The launching intent's miType string sets the flow. A value of 1 means first run
 * after install: the button shows a start image, and leaving opens MainActivity. A value of 0
 * means shown after an update: the button shows a back image, and leaving only finishes. Page
 * changes arrive through the ViewViewGroup page callback and drive the button. Screen size is
 * measured once into static fields that HeaderAdapter uses to size every page image.
 */
package com.lanverix.taxipalm.guide;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.lanverix.taxipalm.R;
import com.lanverix.taxipalm.abstracts.AbstractMapActivity;
import com.lanverix.taxipalm.dao.CityDao;
import com.lanverix.taxipalm.main.MainActivity;
import com.lanverix.taxipalm.service.AccessCountService;
import com.lanverix.taxipalm.view.ViewViewGroup;
import com.welvilio.android.commons.MIntent;

/**
 * 引导画面
 * 
 */
public class GuideActivity extends AbstractMapActivity implements ViewViewGroup.PageListener, android.view.View.OnClickListener {
	/** 是否移动 */
	public static boolean isMove = false;
	/** 可视屏幕的高 */
	public static int screenHeight = 0;
	/** 可视屏幕的宽 */
	public static int screenWidth = 0;
	/**
	 * Static, so it is shared by every guide instance; onCreate resets it to 0 each time.
	 */
	public static int curentPage = 0;
	/**
	 * Time in milliseconds of the last accepted click, used by onClick to drop clicks less than
	 * one second apart.
	 */
	private long mLastClickTime = 0;
	/** 布局 */
	private LinearLayout mLinearLayout;
	/** 画面滚动 */
	private ViewViewGroup mScrollXLayout;
	/** 启动按钮 */
	private Button mBtnGuide;
	/** 启动类型 0:更新后启动 1:安装后启动 */
	private int miType = 1;

	/**
	 * 初始化
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 设置画面为竖屏
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		// 无标题条
		requestWindowFeature(Window.FEATURE_NO_TITLE);// 删除标题
		// 全屏
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// The static size outlives the activity, so the display is measured only while either
		// dimension is still 0.
		if (screenWidth == 0 || screenHeight == 0) {
			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);

			screenHeight = dm.heightPixels;
			screenWidth = dm.widthPixels;
		}

		// initLayout reads miType from the intent, so it must run before the install branch below.
		// The extra must be a numeric string or parseInt throws.
		curentPage = 0;

		// 布局
		initLayout();

		// 如果是安装后启动
		if (miType != 0) {
			// 将当前城市情报设定为null
			currentCity = null;

			// 设置默认城市为深圳市
			CityDao mCityDao = new CityDao(this);
			// This branch runs for any miType other than 0, not only 1. It stores the default city
			// and starts the service with the installation marker.
			mCityDao.updateDefaultCity("广东省", "深圳市", "0755");

			// 启动记录安装次数和启动次数的服务
			Intent intent = new Intent(this, AccessCountService.class);
			intent.putExtra("name", "installation");// 标示为安装
			startService(intent);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Detaches the page grids, and the activity no longer references the paging view.
		mScrollXLayout.removeAllViews();
		mScrollXLayout = null;
	}

	/**
	 * 布局
	 */
	private void initLayout() {
		// 读取布局文件
		setContentView(R.layout.guide_guide);

		// 获取启动该画面的ACTIVITY的类型
		miType = Integer.parseInt(this.getIntent().getStringExtra("miType"));

		// 获取布局(布局)
		mLinearLayout = (LinearLayout) this.findViewById(R.id.GridView01);

		// 获取按钮
		mBtnGuide = (Button) this.findViewById(R.id.btn_guide);
		// The button starts hidden; only page() shows it, on the last page.
		mBtnGuide.setVisibility(View.GONE);
		mBtnGuide.setOnClickListener(this);

		// 映象布局
		mScrollXLayout = new ViewViewGroup(this);
		mScrollXLayout.setPageListener(this);

		// 生成布局文件
		for (int i = 0; i < 4; i++) {
			// One single-column grid per page, index 0 to 3, each showing one image. The count of
			// 4 must match mThumbIds and the last-page check in page().
			GridView gridView = new GridView(GuideActivity.this);
			HeaderAdapter adapter = new HeaderAdapter(GuideActivity.this, i);
			gridView.setAdapter(adapter);
			gridView.setNumColumns(1);
			gridView.setOnItemClickListener(null);
			mScrollXLayout.addView(gridView);
		}

		// 布局参数
		ViewGroup.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);

		mLinearLayout.setPadding(0, 0, 0, 0);

		mLinearLayout.addView(mScrollXLayout, params);
	}

	/**
	 * 按键处理
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		// Only a non-repeated back press finishes the guide, and the method then returns false.
		// Repeats and other keys get default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			// 如果是安装后启动
			if (miType == 1) {
				// 显示主画面
				Intent intent = MIntent.toActivity(this, MainActivity.class);
				startActivity(intent);
			}
			
			finish();
		} else {
			return super.onKeyDown(keyCode, event);
		}

		return result;
	}

	/**
	 * 图片翻页时，判断显示是否启动按钮，是：显示，否：隐藏
	 * 
	 * @param page
	 *            页数
	 */
	@Override
	public void page(int page) {
		// 如果为安装后启动
		if (miType == 1) {
			// 如果为最后一页
			if (page == 3) {
				// 显示启动按钮
				mBtnGuide.setBackgroundResource(R.drawable.guide_start);
				// Page indices run 0 to 3 as added in initLayout, so 3 is the last page; every
				// other page hides the button.
				mBtnGuide.setVisibility(View.VISIBLE);
			} else {
				// 隐藏启动按钮
				mBtnGuide.setVisibility(View.GONE);
			}
		} else {
			// 如果为最后一页
			if (page == 3) {
				// 显示启动按钮
				mBtnGuide.setBackgroundResource(R.drawable.guide_back);
				mBtnGuide.setVisibility(View.VISIBLE);
			} else {
				// 隐藏启动按钮
				mBtnGuide.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * 点击事件处理
	 */
	@Override
	public void onClick(View v) {
		// 处理控件连续点击
		if (System.currentTimeMillis() - mLastClickTime < 1000) {
			// 1秒之内
			return;
		} else {
			// Example: a click accepted at 5000 ms, then one at 5600 ms is dropped because 600 is
			// under 1000, and one at 6100 ms is accepted. Dropped clicks do not move this time.
			mLastClickTime = System.currentTimeMillis();
		}

		if (!v.isEnabled())
			return;

		switch (v.getId()) {
		case R.id.btn_guide:
			// 如果是安装后启动
			if (miType == 1) {
				// 显示主画面
				Intent i = MIntent.toActivity(this, MainActivity.class);
				startActivity(i);
				finish();
			} else {
				finish();
			}
			break;
		}
	}

	/**
	 * Each instance is bound to one page index that selects from mThumbIds, so the index must be 0
	 * to 3.
	 */
	public class HeaderAdapter extends BaseAdapter {
		private Context mContext;
		private int miPageIndex;

		private Integer[] mThumbIds = { R.drawable.instruction01, R.drawable.instruction02, R.drawable.instruction03, R.drawable.instruction04, };

		public HeaderAdapter(Context c, int ipage) {
			mContext = c;
			miPageIndex = ipage;
		}

		public int getCount() {
			return 1;
		}

		public Object getItem(int position) {
			return 1;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView imageView;
			if (convertView == null) {
				imageView = new ImageView(mContext);
				// New views are sized to the cached screen size and stretched to fit it. Recycled
				// views only get their image reset.
				imageView.setLayoutParams(new AbsListView.LayoutParams(screenWidth, screenHeight));
				imageView.setAdjustViewBounds(true);
				imageView.setScaleType(ImageView.ScaleType.FIT_XY);
				imageView.setPadding(0, 0, 0, 0);
			} else {
				imageView = (ImageView) convertView;
			}

			imageView.setImageResource(mThumbIds[miPageIndex]);
			return imageView;
		}

		public class CategoryItem {
			/** 图标 */
			ImageView mCategoryIcon;
		}
	}
}
