/*
 * Shows four wizard images one at a time in an ImageSwitcher with fade transitions. A leftward
 * swipe moves to the next image and stops at the last one. A tap on the last image leaves the
 * screen. makeView supplies the full-size ImageViews that the switcher alternates between.
 */
package com.jaltenex.jiezu.passenger.ui;

import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.ViewSwitcher;

/** 
 * 类描述：这里是欢迎界面
 */
public class WizardActivity extends AbstractActivity implements ViewSwitcher.ViewFactory{
	private ImageSwitcher switcher;
	/**
	 * Position in imageResourceIDArray, kept between 0 and the last index.
	 */
	private int index = 0;
	private int []imageResourceIDArray = new int []{R.drawable.wizard_0,
													R.drawable.wizard_1,
													R.drawable.wizard_2,
													R.drawable.wizard_3};
	private int startX;
	private boolean isMove = false;
	
	@Override
	public void initViews() {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,   

				WindowManager.LayoutParams.FLAG_FULLSCREEN);  
		setContentView(R.layout.wizard);
		switcher = (ImageSwitcher)findViewById(R.id.imageSwitcher);
		switcher.setFactory(this);
		switcher.setImageResource(imageResourceIDArray[index]);
		
		// 设置进入动画和退出动画
		switcher.setInAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_in));
		switcher.setOutAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_out));
		
		switcher.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int action = event.getAction();
				int x = (int)event.getX();
				switch (action) {
				case MotionEvent.ACTION_DOWN:
					startX = x;
					break;
				case MotionEvent.ACTION_UP:
					// A swipe counts only when the finger moves left more than 16 px. For example,
					// a touch from x=300 to x=250 moves 50 and advances, while 300 to 290 does
					// not.
					if((startX - x) > 16)
					{
						isMove = true;
						index++;
						if(index < imageResourceIDArray.length){
							switcher.setImageResource(imageResourceIDArray[index]);
						}else{
							// At the end, index is clamped to the last image so the click handler
							// can detect the final slide.
							index = imageResourceIDArray.length -1;
						}
					}else
					{
						isMove = false;
					}
					break;
				}
				// Returning true after a swipe consumes the event, so the swipe is not also
				// treated as a tap.
				return isMove;
			}});
		switcher.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(index == imageResourceIDArray.length -1){
					// 最后一页时点击返回
					onBackPressed();
				}
			}});
	}


	/**
	 * Called by the ImageSwitcher for each view it alternates. FIT_XY with fill-parent size
	 * stretches each image over the whole screen.
	 */
	@Override
	public View makeView() {
		ImageView imageView = new ImageView(this);
		imageView.setScaleType(ImageView.ScaleType.FIT_XY);
		imageView.setLayoutParams(new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
		return imageView;
	}

}
