/*
 * A vertical tab cell showing a 40x40 icon above centred text. The icon and label are set after
 * construction through the setters.
 */
package com.jaltenex.jiezu.passenger.views;

import android.content.Context;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 底部按钮Item（图片，文字）.<br>
 * 
 * 
 */
public class TabItem extends LinearLayout {

	private TextView text;
	private ImageView img;

	public TabItem(Context context) {
		super(context);
		this.setOrientation(VERTICAL);
		this.setGravity(Gravity.CENTER);

		// The size is in raw pixels, so the icon's physical size varies with screen density.
		LayoutParams p = new LayoutParams(40, 40);
		LayoutParams s = new LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		// Weight 1 makes sibling tabs share the spare width equally when the parent is a
		// horizontal LinearLayout.
		s.weight = 1;
		this.setLayoutParams(s);
		this.img = new ImageView(context);
		this.text = new TextView(context);
		text.setGravity(Gravity.CENTER);
		this.addView(img, p);
		this.addView(text);
	}

	public void setText(String t) {
		this.text.setText(t);
	}

	public void setText(int id) {
		this.text.setText(id);
	}

	public void setImg(int id) {
		// The image is set as the background, so it is stretched to fill the 40x40 view.
		this.img.setBackgroundResource(id);
	}
}
