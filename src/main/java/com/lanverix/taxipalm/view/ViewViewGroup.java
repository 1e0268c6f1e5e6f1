/*
 * Horizontal pager: its children sit side by side, each one group-width wide, and the group
 * scrolls its content instead of moving them. A drag scrolls the content, clamped to the first and
 * last page. On release, a fling faster than SNAP_VELOCITY moves one page; otherwise the content
 * snaps to the nearest page, and a Scroller animates the snap through computeScroll(). The current
 * page lives in the static GuideActivity.curentPage, which onLayout reads and snapToPage writes.
 * GuideActivity.isMove is true while a drag is under way, and PageListener is told of each page
 * change.
 */
package com.lanverix.taxipalm.view;

import android.content.Context;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

import com.lanverix.taxipalm.guide.GuideActivity;

/**
 * 左右滑动翻页的布局
 * 子画面并排，每个一屏宽；拖动或快速滑动翻到上一页或下一页并对齐
 */
public class ViewViewGroup extends ViewGroup {
	/** 翻页所需的滑动速度（像素/秒） */
	private static final int SNAP_VELOCITY = 600;
	/**
	 * Drives the snap animation; computeScroll() polls it every frame.
	 */
	private Scroller mScroller;
	/**
	 * Created at the first event of a gesture and recycled on up or cancel, so it is null between
	 * gestures.
	 */
	private VelocityTracker mVelocityTracker;
	/**
	 * X position of the previous event, shared by interception and dragging to compute each step.
	 */
	private float mLastMotionX;
	private int mTouchSlop;
	/**
	 * May be null; snapToPage then just skips the callback.
	 */
	private PageListener pageListener;

	public interface PageListener {
		void page(int page);
	}

	public ViewViewGroup(Context context) {
		super(context);
		mScroller = new Scroller(context);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setPageListener(PageListener pageListener) {
		this.pageListener = pageListener;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		for (int i = 0; i < getChildCount(); i++) {
			// Each child receives the group's own measure specs, so with an exact width each child
			// is exactly one page wide.
			getChildAt(i).measure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			// Child i spans x from i*width to (i+1)*width, so page i is in view when scrollX
			// equals i*width.
			child.layout(i * width, 0, (i + 1) * width, child.getMeasuredHeight());
		}
		// Reapplies the stored page after every layout, so a relayout keeps the page in view: page
		// 2 at width 480 scrolls to x=960.
		scrollTo(GuideActivity.curentPage * width, 0);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Returns true once a horizontal move exceeds the touch slop, so a drag started on a child
		// is taken over while taps still reach the child.
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// The down position is recorded here, because onTouchEvent may not see the down if a
			// child consumed it.
			mLastMotionX = ev.getX();
			return false;
		case MotionEvent.ACTION_MOVE:
			// 横向拖动超过阈值时由本布局处理
			return Math.abs(ev.getX() - mLastMotionX) > mTouchSlop;
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(event);
		float x = event.getX();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// A touch during a snap stops the animation where it is, so the new drag continues
			// from the current offset.
			if (!mScroller.isFinished()) {
				mScroller.abortAnimation();
			}
			mLastMotionX = x;
			break;
		case MotionEvent.ACTION_MOVE:
			GuideActivity.isMove = true;
			// A finger moving left (x decreasing) gives a positive delta, which scrolls toward
			// later pages.
			int deltaX = (int) (mLastMotionX - x);
			mLastMotionX = x;
			// Last valid offset: with 3 pages of width 480, maxX is 960.
			int maxX = (getChildCount() - 1) * getWidth();
			// Clamped to the range [0, maxX], so the content cannot be dragged past the first or
			// the last page.
			scrollTo(Math.max(0, Math.min(maxX, getScrollX() + deltaX)), 0);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// 1000 gives pixels per second; a positive X velocity is a rightward fling, which goes
			// back a page.
			mVelocityTracker.computeCurrentVelocity(1000);
			float velocityX = mVelocityTracker.getXVelocity();
			// Otherwise the page whose center is nearest wins: at width 480, scrollX 700 gives
			// (700+240)/480 = 1. Math.max(1, …) avoids dividing by zero before layout.
			if (velocityX > SNAP_VELOCITY) {
				snapToPage(GuideActivity.curentPage - 1);
			} else if (velocityX < -SNAP_VELOCITY) {
				snapToPage(GuideActivity.curentPage + 1);
			} else {
				// 慢速拖动：对齐到最近的一页
				snapToPage((getScrollX() + getWidth() / 2) / Math.max(1, getWidth()));
			}
			// Recycled for each gesture; the next event obtains a new tracker.
			mVelocityTracker.recycle();
			mVelocityTracker = null;
			GuideActivity.isMove = false;
			break;
		}
		return true;
	}

	private void snapToPage(int page) {
		// Clamps the target so a fling past either end stays on the edge page: -1 becomes 0.
		page = Math.max(0, Math.min(page, getChildCount() - 1));
		int delta = page * getWidth() - getScrollX();
		// The duration in ms equals the distance in pixels, so a 480-pixel snap takes 480 ms and
		// an already aligned page takes 0.
		mScroller.startScroll(getScrollX(), 0, delta, 0, Math.abs(delta));
		invalidate();
		// The static page and the listener are updated only when the page really changes, not on a
		// snap back to the same page.
		if (page != GuideActivity.curentPage) {
			GuideActivity.curentPage = page;
			if (pageListener != null) {
				pageListener.page(page);
			}
		}
	}

	@Override
	public void computeScroll() {
		// Called for each frame; postInvalidate() keeps frames coming until the Scroller reports
		// it has finished.
		if (mScroller.computeScrollOffset()) {
			scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
			postInvalidate();
		}
	}
}
