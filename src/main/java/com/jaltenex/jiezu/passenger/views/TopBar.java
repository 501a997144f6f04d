/*
 * A title bar built in code: a RelativeLayout holding a left button, a centred title and a right
 * button. Every constructor calls init(), so the three children exist before any setter is used.
 * Both buttons report clicks to the bar's own onClick, which matches the view id and calls the
 * OnTopBarBtnClick registered for that side, if there is one. The remaining setters forward text,
 * colour, size, background or visibility to the matching child.
 */
package com.jaltenex.jiezu.passenger.views;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jaltenex.jiezu.passenger.ui.R;

/**
 * 应用程式顶部的导航条，负责显示标题、左边按钮事件与右边按钮事件.<br>
 * 可参阅：<b>{@link TopBar.OnTopBarBtnClick}</b>
 * 
 * 
 */
public class TopBar extends RelativeLayout implements View.OnClickListener {

	/**
	 * These fields are final with constant initialisers, which makes them constant expressions
	 * that can serve as switch case labels. The fixed ids are what let onClick tell the two
	 * buttons apart.
	 */
	private final int LEFT_BTN_ID = 10000;
	private final int RIGHT_BTN_ID = 10001;

	private Button leftButton;
	private Button rightButton;
	private TextView title;

	/**
	 * Kept so init() can create the child views.
	 */
	private Context context;

	public TopBar(Context context) {
		super(context);
		this.context = context;
		init();
	}

	public TopBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		init();

	}

	public TopBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		init();
	}

	/**
	 * 设置左边按钮的可见性
	 * 
	 * @param flag
	 */
	public void setLeftBtnVisiable(boolean flag) {
		// GONE removes the button from layout entirely. The title stays centred because it is
		// positioned against the parent, not against the buttons.
		if (!flag) {
			leftButton.setVisibility(View.GONE);
		} else {
			leftButton.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 设置右边边按钮的可见性
	 * 
	 * @param flag
	 */
	public void setRightBtnVisiable(boolean flag) {
		if (!flag) {
			rightButton.setVisibility(View.GONE);
		} else {
			rightButton.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 文本设定
	 * 
	 * @param text
	 */
	public void setLeftButtonText(String text) {
		leftButton.setText(text);
	}

	public void setLeftButtonText(int resid) {
		leftButton.setText(resid);
	}

	public void setLeftButtonTextColor(int color) {
		leftButton.setTextColor(color);
	}

	public void setLeftButtonTextSize(int size) {
		// TextView.setTextSize with a single argument uses scaled sp units.
		leftButton.setTextSize(size);
	}

	public void setLeftButtonOnClickListener(OnTopBarBtnClick left) {
		// Passing null clears the listener, and onClick then ignores left-button taps.
		this.left = left;
	}

	private OnTopBarBtnClick left;

	public void setRightButtonText(String text) {
		rightButton.setText(text);
	}

	public void setRightButtonText(int resid) {
		rightButton.setText(resid);
	}

	public void setRightButtonTextColor(int color) {
		rightButton.setTextColor(color);
	}

	public void setRightButtonTextSize(int size) {
		rightButton.setTextSize(size);
	}

	public void setRightButtonOnClickListener(OnTopBarBtnClick right) {
		this.right = right;
	}

	private OnTopBarBtnClick right;

	/**
	 * 标题文项
	 * 
	 * @param text
	 */
	public void setTitleText(String text) {
		this.title.setText(text);
	}

	public void setTitleText(int resid) {
		this.title.setText(resid);
	}

	public void setTitleTextSize(int size) {
		this.title.setTextSize(size);
	}

	public void setTitleTextColor(int color) {
		this.title.setTextColor(color);
	}

	/**
	 * 背景图形设定
	 * 
	 * @param resid
	 */
	public void setLeftBtnBg(int resid) {
		leftButton.setBackgroundResource(resid);
	}

	public void setRightBtnBg(int resid) {
		rightButton.setBackgroundResource(resid);
	}

	private void init() {
		leftButton = new Button(context);
		leftButton.setId(LEFT_BTN_ID);
		// These default backgrounds are replaced by setLeftBtnBg and setRightBtnBg.
		leftButton.setBackgroundResource(R.drawable.back_btn);
		leftButton.setTextColor(Color.WHITE);
		leftButton.setOnClickListener(this);

		rightButton = new Button(context);
		rightButton.setId(RIGHT_BTN_ID);
		rightButton.setBackgroundResource(R.drawable.button_black_bg);
		rightButton.setTextColor(Color.WHITE);
		rightButton.setOnClickListener(this);

		title = new TextView(context);
		title.setTextColor(Color.WHITE);

		RelativeLayout.LayoutParams left_btn_params = new RelativeLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		// Margins are in raw pixels.
		left_btn_params.setMargins(4, 4, 4, 4);
		left_btn_params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		left_btn_params.addRule(RelativeLayout.CENTER_VERTICAL);

		this.addView(leftButton, left_btn_params);
		RelativeLayout.LayoutParams middle_textview_params = new RelativeLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		// The title is centred on the whole bar, not on the space between the buttons, so a long
		// title can run under either button.
		middle_textview_params.addRule(RelativeLayout.CENTER_IN_PARENT);
		this.addView(title, middle_textview_params);

		RelativeLayout.LayoutParams right_btn_params = new RelativeLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		right_btn_params.setMargins(4, 4, 4, 4);
		right_btn_params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		right_btn_params.addRule(RelativeLayout.CENTER_VERTICAL);
		this.addView(rightButton, right_btn_params);
	}

	@Override
	public void onClick(View v) {
		// Clicks from any view with another id fall through and are ignored.
		switch (v.getId()) {
		case LEFT_BTN_ID:
			if (left != null)
				left.onClick();
			break;
		case RIGHT_BTN_ID:
			if (right != null)
				right.onClick();
			break;
		}
	}

	/**
	 * 顶部导航条上面按钮的监听器<br>
	 * 供应用程式的使用者实现此界面来的到按钮的点击事件<br>
	 * 可以参阅类 <b>{@link TopBar}</b>
	 * 
	 */
	public interface OnTopBarBtnClick {
		/**
		 * The callback takes no arguments, so a single implementation cannot tell which button
		 * fired unless it is registered on only one side.
		 */
		public void onClick();
	}

}
