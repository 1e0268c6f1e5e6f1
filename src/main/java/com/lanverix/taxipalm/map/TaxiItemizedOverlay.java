/*
 * Map overlay that keeps a list of taxi marker items and can own one popup bubble view tied to a
 * map position. The full constructor stores the popup data and arms a one-shot layout. The next
 * draw positions the bubble beside the marker and fills its direction icon, title and call button
 * colour. It then marks the popup placed, so later draws only draw markers. Tapping a marker or
 * the bubble toggles the popup, and any map touch hides it. Items must change through addOverlay
 * or removeOverlay, since each calls populate so the base class rebuilds them from createItem and
 * size.
 */
package com.lanverix.taxipalm.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amap.mapapi.core.GeoPoint;
import com.amap.mapapi.core.OverlayItem;
import com.amap.mapapi.map.ItemizedOverlay;
import com.amap.mapapi.map.MapView;
import com.lanverix.taxipalm.R;

import java.util.ArrayList;

public class TaxiItemizedOverlay extends ItemizedOverlay<OverlayItem> implements View.OnClickListener {
	private int layout_x = 0;
	private int layout_y = -30;
	private ArrayList<OverlayItem> mOverlays = new ArrayList<OverlayItem>();
	private View popView;
	private GeoPoint locPoint;
	private String content;
	private int state;
	private int direction;
	private View.OnClickListener onClickListener;
	private int index = -1;
	/** 1: the popup is placed at the next draw; -1: placed; 0: no popup */
	private int popLayoutState = 0;

	/**
	 * Ignores the context and creates an overlay without a popup, so draw, onTap and onTouchEvent
	 * skip all popup handling.
	 */
	public TaxiItemizedOverlay(Drawable defaultMarker, Context mContext) {
		this(defaultMarker);
	}

	public TaxiItemizedOverlay(Drawable defaultMarker, Context mContext, View popView, GeoPoint locPoint, String content, int state, int direction, View.OnClickListener onClickListener, int index) {
		super(boundCenterBottom(defaultMarker));
		popLayoutState = 1;
		this.popView = popView;
		this.locPoint = locPoint;
		this.content = content;
		this.state = state;
		this.direction = direction;
		this.onClickListener = onClickListener;
		this.index = index;
		// The bubble offset comes from the marker bounds. Example: bounds 40 wide from 0 and 50
		// high give centerX 20, so layout_x is 25 and layout_y is -40.
		int centerX = defaultMarker.getBounds().centerX();
		layout_x = centerX + 5;
		layout_y = -defaultMarker.getBounds().height() + 10;
	}

	public TaxiItemizedOverlay(Drawable defaultMarker) {
		super(boundCenterBottom(defaultMarker));
	}

	public void addOverlay(OverlayItem overlay) {
		mOverlays.add(overlay);
		populate();
	}

	/**
	 * Throws IndexOutOfBoundsException when location is not a valid index into the item list.
	 */
	public void removeOverlay(int location) {
		mOverlays.remove(location);
		populate();
	}

	@Override
	protected OverlayItem createItem(int i) {
		return mOverlays.get(i);
	}

	@Override
	public int size() {
		return mOverlays.size();
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		// Runs once per armed popup. popView must already carry MapView.LayoutParams, or the cast
		// throws.
		if (popLayoutState == 1) {
			popLayoutState = -1;
			MapView.LayoutParams layout = (MapView.LayoutParams) popView.getLayoutParams();
			layout.x = layout_x;
			layout.y = layout_y;
			layout.point = locPoint;
			RelativeLayout relativeLayout = (RelativeLayout) popView.findViewById(R.id.taxi_map_bubblebtn);
			relativeLayout.setOnClickListener(this);
			ImageView imageView = (ImageView) popView.findViewById(R.id.taxi_imageview);
			initDirectionDrawable(imageView, direction);
			TextView title = (TextView) popView.findViewById(R.id.map_bubbleTitle);
			title.setText(content);
			Button callButton = (Button) popView.findViewById(R.id.taxi_call);
			// States 0, 1 and 2 pick the blue, red and yellow call button; any other state keeps
			// the current background.
			if (state == 0) {
				callButton.setBackgroundResource(R.drawable.call_blue);
			} else if (state == 1) {
				callButton.setBackgroundResource(R.drawable.call_red);
			} else if (state == 2) {
				callButton.setBackgroundResource(R.drawable.call_yellow);
			}
			// With an index, the button is tagged with it for the shared click listener and popup
			// visibility is left as is. Without one, the popup is shown at once.
			if (index != -1) {
				callButton.setTag(index);
			} else {
				popView.setVisibility(View.VISIBLE);
			}
			callButton.setOnClickListener(onClickListener);
			mapView.updateViewLayout(popView, layout);

		}
		super.draw(canvas, mapView, shadow);
	}

	/**
	 * Maps a heading in degrees to eight icons: exact 0, 90, 180, 270 and 360, and the open ranges
	 * between them. For example, 135 falls between 90 and 180 and picks taxi_blue_5. -1 picks
	 * poi_1, and any other value leaves the background unchanged.
	 */
	private void initDirectionDrawable(ImageView imageView, int direction) {
		if (direction == 0) {
			imageView.setBackgroundResource(R.drawable.taxi_blue_2);

		} else if (direction > 0 && direction < 90) {
			imageView.setBackgroundResource(R.drawable.taxi_blue_6);

		} else if (direction == 90) {
			imageView.setBackgroundResource(R.drawable.taxi_blue_3);

		} else if (direction > 90 && direction < 180) {
			imageView.setBackgroundResource(R.drawable.taxi_blue_5);

		} else if (direction == 180) {
			imageView.setBackgroundResource(R.drawable.taxi_blue_1);

		} else if (direction > 180 && direction < 270) {
			imageView.setBackgroundResource(R.drawable.taxi_blue_7);

		} else if (direction == 270) {
			imageView.setBackgroundResource(R.drawable.taxi_blue_4);

		} else if (direction > 270 && direction < 360) {
			imageView.setBackgroundResource(R.drawable.taxi_blue_8);

		} else if (direction == 360) {
			imageView.setBackgroundResource(R.drawable.taxi_blue_2);

		} else if (direction == -1) {
			imageView.setBackgroundResource(R.drawable.poi_1);

		}

	}

	@Override
	protected boolean onTap(int index) {
		// Each marker tap flips popup visibility, then the base class handles the tap.
		if (popView != null) {
			Log.i("mytag", "aaaaaaaaaaaaaaaa");
			if (popView.getVisibility() == View.GONE) {
				popView.setVisibility(View.VISIBLE);
			} else {
				popView.setVisibility(View.GONE);
			}
		}
		return super.onTap(index);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.taxi_map_bubblebtn:
			if (popView != null) {
				if (popView.getVisibility() == View.GONE) {
					popView.setVisibility(View.VISIBLE);
				} else {
					popView.setVisibility(View.GONE);
				}
			}
			break;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event, MapView mapView) {
		// Every touch event on the map hides the popup before normal touch handling runs.
		if (popView != null) {
			Log.i("mytag", "bbbbbbbbbbbbbbbbbbbbb");
			popView.setVisibility(View.GONE);
		}
		return super.onTouchEvent(event, mapView);
	}

}
