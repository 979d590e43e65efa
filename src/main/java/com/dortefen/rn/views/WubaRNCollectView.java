/*
 * Shows a collect button whose tap animation sends three small images, one after another, along
 * fading parabolic paths, then switches to a pressed look. startAnimaiton starts the big image.
 * Each animation's start callback posts the next step number 120 ms later, so the middle image
 * starts at about 120 ms, the small one at about 240 ms and the pressed state at about 360 ms. The
 * state setters swap the main image and toggle the helpers' visibility and enabled flags.
 */
package com.dortefen.rn.views;

import android.app.Activity;
import android.content.Context;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.dortefen.rn.R;
import com.dortefen.rn.common.log.WubaRNLogger;

public class WubaRNCollectView extends RelativeLayout implements Animation.AnimationListener {

	private View animView;

	private ImageView bigImageView;
	private ImageView middleImageView;
	private ImageView smallImageView;
	private ImageView mainImageView;

	private boolean pressed;

	public WubaRNCollectView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context);
	}

	/**
	 * Step counter bumped in onAnimationStart; its values become message codes 1, 2 and 3.
	 */
	private int animationCount = 0;

	private WubaRNHandler handler = new WubaRNHandler() {

		@Override
		public boolean isFinished() {
			// Finished when there is no context or the hosting Activity is finishing.
			return getContext() == null ? true : getContext() instanceof Activity ? ((Activity) getContext()).isFinishing() : false;
		}

		@Override
		public void handleMessage(Message msg) {
			WubaRNLogger.d("zzp", "handleMessage=" + msg.what);

			switch (msg.what) {
				case 1:
					AnimationSet middleAnim = createAnimationSet(20, -40);
					middleImageView.startAnimation(middleAnim);
					break;
				case 2:
					AnimationSet smallAnim = createAnimationSet(-20, -45);
					smallImageView.startAnimation(smallAnim);
					break;
				// Step 3 arrives at about 360 ms, so the images are hidden while their 600 ms
				// animations are still running.
				case 3:
					setPressedState();
					break;
			}
		}
	};

	public WubaRNCollectView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	public WubaRNCollectView(Context context) {
		super(context);
		initView(context);
	}

	public void initView(Context context) {
		animView = View.inflate(context, R.layout.rn_collect_anim_layout, null);
		this.addView(animView);

		bigImageView = animView.findViewById(R.id.img_view_big);
		middleImageView = animView.findViewById(R.id.img_view_middle);
		smallImageView = animView.findViewById(R.id.img_view_small);
		mainImageView = animView.findViewById(R.id.img_view);
	}

	public void startAnimaiton() {
		// Goes through the setEnabled override below, so only the inflated child is disabled until
		// setPressedState re-enables it.
		setEnabled(false);
		pressed = false;
		mainImageView.setImageResource(R.drawable.rn_wb_collect_pressed);
		bigImageView.setVisibility(View.VISIBLE);
		middleImageView.setVisibility(View.VISIBLE);
		smallImageView.setVisibility(View.VISIBLE);
		// Reset so that the first onAnimationStart posts message 1.
		animationCount = 0;
		AnimationSet bigSet = createAnimationSet(-30, -55);
		bigImageView.startAnimation(bigSet);
	}

	/**
	 * top and right become the parabola's x and y offsets in pixels. The set shares its
	 * interpolator and its 600 ms duration with both children and reports to this view as
	 * listener.
	 */
	private AnimationSet createAnimationSet(float top, float right) {
		AnimationSet set = new AnimationSet(true);
		set.setDuration(600);
		Animation parabola = new WubaRNParabolaTranslateAnimation(top, right);
		Animation fadeOut = new AlphaAnimation(1.0f, 0.0f);
		set.addAnimation(parabola);
		set.addAnimation(fadeOut);
		set.setAnimationListener(this);
		return set;
	}

	public void setPressedState() {
		mainImageView.setImageResource(R.drawable.rn_wb_collect_pressed);
		bigImageView.setVisibility(View.GONE);
		middleImageView.setVisibility(View.GONE);
		smallImageView.setVisibility(View.GONE);
		pressed = true;
		animView.setEnabled(true);
	}

	public void setDisabledState() {
		mainImageView.setImageResource(R.drawable.rn_wb_collect_normal);
		bigImageView.setVisibility(View.GONE);
		middleImageView.setVisibility(View.GONE);
		smallImageView.setVisibility(View.GONE);
		animView.setEnabled(false);
		// Unlike the other states, this also disables the main image and leaves pressed as it was.
		mainImageView.setEnabled(false);
	}

	public void setNormalState() {
		mainImageView.setImageResource(R.drawable.rn_wb_collect_normal);
		bigImageView.setVisibility(View.GONE);
		middleImageView.setVisibility(View.GONE);
		smallImageView.setVisibility(View.GONE);
		pressed = false;
		animView.setEnabled(true);
	}

	@Override
	public void setEnabled(boolean flag) {
		// Applies the flag to the inflated child only; this layout's own enabled state stays
		// unchanged.
		animView.setEnabled(flag);
	}

	@Override
	public void onAnimationStart(Animation animation) {
		WubaRNLogger.d("zzp", "on Animation Start");
		// Pre-increment yields 1, 2 and 3 in order; a fourth start would post 4, which no case
		// handles.
		handler.sendEmptyMessageDelayed(++animationCount, 120);
	}

	@Override
	public void onAnimationEnd(Animation animation) {
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}
}
