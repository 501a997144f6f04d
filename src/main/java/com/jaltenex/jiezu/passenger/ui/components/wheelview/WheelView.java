package com.jaltenex.jiezu.passenger.ui.components.wheelview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.List;

/**
 * A vertical picker showing the adapter's current item in a highlighted band with its neighbours
 * above and below, and an optional label to its right. Dragging moves one item per item height;
 * on release the wheel settles on the nearest item. A cyclic wheel wraps from the last item to the
 * first, any other stops at its ends. Every change of the current item is reported to the
 * changing listeners.
 */
public class WheelView extends View {
	/** Rows shown: the current one and two on each side. */
	private static final int VISIBLE_ITEMS = 5;
	/**
	 * Milliseconds for the roll back to the centre.
	 */
	private static final int SETTLE_DURATION = 250;
	private static final int CURRENT_COLOR = 0xFF111111;
	private static final int ITEM_COLOR = 0xFF555555;
	/**
	 * ARGB: a translucent band behind the current row.
	 */
	private static final int BAND_COLOR = 0x303399FF;

	/**
	 * Text size of the items and the label, in pixels. It is read when the wheel is measured and
	 * drawn, so it should be set before the wheel is shown.
	 */
	public int TEXT_SIZE = 24;

	private WheelAdapter adapter;
	private int currentItem;
	private boolean cyclic;
	private String label;
	private final List<OnWheelChangedListener> changingListeners = new ArrayList<OnWheelChangedListener>();

	/** How far the current item is drawn below the centre, in pixels, while dragged or settling. */
	private int offset;
	private float lastTouchY;
	private final Scroller scroller;
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint bandPaint = new Paint();

	/** Widest item at widestTextSize, or -1 when it must be measured again. */
	private float widestItem = -1;
	private int widestTextSize;

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		scroller = new Scroller(context);
		textPaint.setTextAlign(Paint.Align.CENTER);
		bandPaint.setColor(BAND_COLOR);
	}

	public void setAdapter(WheelAdapter adapter) {
		this.adapter = adapter;
		widestItem = -1;
		// The selection is reset without notifying the listeners; an empty adapter leaves it at 0.
		if (currentItem >= itemsCount()) {
			currentItem = 0;
		}
		offset = 0;
		requestLayout();
		invalidate();
	}

	public void setCyclic(boolean cyclic) {
		this.cyclic = cyclic;
		invalidate();
	}

	public void setLabel(String label) {
		this.label = label;
		requestLayout();
		invalidate();
	}

	public int getCurrentItem() {
		return currentItem;
	}

	/**
	 * Selects an item at once. On a cyclic wheel an index outside the items wraps round; on any
	 * other wheel it is ignored.
	 */
	public void setCurrentItem(int index) {
		setCurrentItem(index, false);
	}

	/**
	 * Selects an item; when animated the wheel rolls to it (at most a screenful of rows).
	 */
	public void setCurrentItem(int index, boolean animated) {
		int count = itemsCount();
		if (count == 0) {
			return;
		}
		if (index < 0 || index >= count) {
			if (!cyclic) {
				return;
			}
			index = wrap(index);
		}
		scroller.forceFinished(true);
		// A jump is clamped to five rows. For example, 3 to 20 starts the new item 5 rows below
		// the centre and rolls it up.
		int distance = Math.max(-VISIBLE_ITEMS, Math.min(VISIBLE_ITEMS, index - currentItem));
		offset = animated ? distance * itemHeight() : 0;
		change(index);
		settle();
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		changingListeners.add(listener);
	}

	private int itemsCount() {
		return adapter == null ? 0 : adapter.getItemsCount();
	}

	private int wrap(int index) {
		int count = itemsCount();
		// Java's % keeps the sign, so adding count first maps negatives into range. With count 10,
		// -1 becomes 9 and 23 becomes 3.
		return ((index % count) + count) % count;
	}

	private int itemHeight() {
		// Rows are twice the text size, so 24 px text gives 48 px rows.
		return TEXT_SIZE * 2;
	}

	private void change(int index) {
		if (index == currentItem) {
			return;
		}
		int old = currentItem;
		currentItem = index;
		// Iterating over a copy lets a listener add listeners during the callback.
		for (OnWheelChangedListener listener : new ArrayList<OnWheelChangedListener>(changingListeners)) {
			listener.onChanged(this, old, index);
		}
	}

	/** Rolls the remaining offset back to zero. */
	private void settle() {
		if (offset != 0) {
			// The scroller runs Y from offset to 0, and computeScroll copies each step back into
			// offset.
			scroller.startScroll(0, offset, 0, -offset, SETTLE_DURATION);
		}
		invalidate();
	}

	@Override
	public void computeScroll() {
		if (scroller.computeScrollOffset()) {
			offset = scroller.getCurrY();
			invalidate();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int count = itemsCount();
		if (!isEnabled() || count == 0) {
			return false;
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			scroller.forceFinished(true);
			lastTouchY = event.getY();
			if (getParent() != null) {
				// This keeps a scrolling parent from taking over the drag.
				getParent().requestDisallowInterceptTouchEvent(true);
			}
			return true;
		case MotionEvent.ACTION_MOVE:
			drag((int) (event.getY() - lastTouchY));
			lastTouchY = event.getY();
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// Past half a row the neighbour wins. With 48 px rows, an offset of 25 steps back one
			// item and leaves -23 to settle.
			int half = itemHeight() / 2;
			if (offset > half && (cyclic || currentItem > 0)) {
				offset -= itemHeight();
				change(cyclic ? wrap(currentItem - 1) : currentItem - 1);
			} else if (offset < -half && (cyclic || currentItem < count - 1)) {
				offset += itemHeight();
				change(cyclic ? wrap(currentItem + 1) : currentItem + 1);
			}
			settle();
			return true;
		}
		return super.onTouchEvent(event);
	}

	/** A drag down shows earlier items, a drag up later ones. */
	private void drag(int dy) {
		int h = itemHeight();
		int count = itemsCount();
		offset += dy;
		// Integer division truncates, so the item changes only after a full row. For example,
		// offset 100 with 48 px rows moves back 2 items and leaves offset 4.
		int target = currentItem - offset / h;
		if (cyclic) {
			offset -= (currentItem - target) * h;
			target = wrap(target);
		} else {
			target = Math.max(0, Math.min(count - 1, target));
			offset -= (currentItem - target) * h;
			// At either end the wheel cannot be dragged past the first or last item.
			if ((target == 0 && offset > 0) || (target == count - 1 && offset < 0)) {
				offset = 0;
			}
		}
		change(target);
		invalidate();
	}

	private float widestItem() {
		// The width is measured again after a new adapter or a change of TEXT_SIZE.
		if (widestItem < 0 || widestTextSize != TEXT_SIZE) {
			textPaint.setTextSize(TEXT_SIZE);
			widestItem = 0;
			for (int i = 0; i < itemsCount(); i++) {
				String text = adapter.getItem(i);
				if (text != null) {
					widestItem = Math.max(widestItem, textPaint.measureText(text));
				}
			}
			widestTextSize = TEXT_SIZE;
		}
		return widestItem;
	}

	private float labelWidth() {
		if (label == null || label.length() == 0) {
			return 0;
		}
		textPaint.setTextSize(TEXT_SIZE);
		// This includes a gap of a third of the text size, 8 px at 24, between the items and the
		// label.
		return textPaint.measureText(label) + TEXT_SIZE / 3;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// TEXT_SIZE is added as spare width. For example, a widest item of 60 px, no label, 24 px
		// text and no padding give 84.
		int width = (int) Math.ceil(widestItem() + labelWidth()) + TEXT_SIZE + getPaddingLeft() + getPaddingRight();
		// At the default text size this is 5 * 48 = 240 px.
		int height = VISIBLE_ITEMS * itemHeight() + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int h = itemHeight();
		int centreY = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2;
		// The band is drawn even when there are no items.
		canvas.drawRect(0, centreY - h / 2, getWidth(), centreY + h / 2, bandPaint);
		if (itemsCount() == 0) {
			return;
		}
		float itemsWidth = widestItem();
		float blockLeft = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - itemsWidth - labelWidth()) / 2;
		float itemX = blockLeft + itemsWidth / 2;
		textPaint.setTextSize(TEXT_SIZE);
		Paint.FontMetrics metrics = textPaint.getFontMetrics();
		// This shifts from the centre to the baseline so each text is centred on its y.
		float toBaseline = -(metrics.ascent + metrics.descent) / 2;
		// One extra row on each side is drawn, so rows sliding in during a drag are visible.
		int reach = VISIBLE_ITEMS / 2 + 1;
		for (int i = -reach; i <= reach; i++) {
			int index = currentItem + i;
			if (cyclic) {
				index = wrap(index);
			} else if (index < 0 || index >= itemsCount()) {
				continue;
			}
			String text = adapter.getItem(index);
			if (text == null) {
				continue;
			}
			int y = centreY + i * h + offset;
			// Rows fade with distance, from alpha 255 at the centre down to 51 at reach rows away.
			float distance = Math.min(1f, Math.abs(y - centreY) / (float) (reach * h));
			textPaint.setColor(i == 0 ? CURRENT_COLOR : ITEM_COLOR);
			textPaint.setAlpha((int) (255 * (1f - 0.8f * distance)));
			textPaint.setFakeBoldText(i == 0);
			canvas.drawText(text, itemX, y + toBaseline, textPaint);
		}
		if (label != null && label.length() > 0) {
			textPaint.setColor(CURRENT_COLOR);
			textPaint.setFakeBoldText(true);
			textPaint.setTextAlign(Paint.Align.LEFT);
			canvas.drawText(label, blockLeft + itemsWidth + TEXT_SIZE / 3, centreY + toBaseline, textPaint);
			// Centre alignment is restored for the item text of the next draw.
			textPaint.setTextAlign(Paint.Align.CENTER);
		}
	}
}
