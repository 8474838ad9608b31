package com.dorvodex.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.dorvodex.R;
import com.dorvodex.util.CommonUtil;

/**
 * Dialog that inflates one layout, ignores back key and outside touches, and is sized to 80% of
 * the screen width. Optional show and dismiss animations run on the content view.
 */
public class BaseDialog extends Dialog {
	private Animation showAnimation, dismissAnimation;
	private View contentView;

	public BaseDialog(Context context, int layout) {
		this(context, layout, R.style.AppTheme_Dialog);
	}

	public BaseDialog(Context context, int layout, int theme) {
		super(context, theme);
		contentView = View.inflate(context, layout, null);
		setContentView(contentView);
		setCancelable(false);
		// Width is 80% of the screen, rounded; e.g. 1080 px gives 864 px. Height wraps the
		// content.
		setSize(Math.round(CommonUtil.getScreenWidth(context) * 0.8f), ViewGroup.LayoutParams.WRAP_CONTENT);
		// The close button is optional; layouts without close_iv can only be closed from code.
		View closeIv = findViewById(R.id.close_iv);
		if (closeIv != null) {
			closeIv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					close();
				}
			});
		}
	}

	public View getContentView() {
		return contentView;
	}

	public void setWidth(int width) {
		WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.width = width;
        getWindow().setAttributes(lp);
	}

	public void setHeight(int height) {
		WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.height = height;
        getWindow().setAttributes(lp);
	}

	public void setSize(int width, int height) {
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.width = width;
		lp.height = height;
		getWindow().setAttributes(lp);
	}
	
	public void setAnimations(int showId, int dismissId) {
		showAnimation = AnimationUtils.loadAnimation(getContext(), showId);
		dismissAnimation = AnimationUtils.loadAnimation(getContext(), dismissId);
		// With a dismiss animation set, the window is only removed when the animation ends, not
		// when dismiss() is called.
		dismissAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				dismissNow();
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
		});
	}

	private void dismissNow() {
		super.dismiss();
	}

	@Override
	public void dismiss() {
		if(dismissAnimation != null) {
			contentView.startAnimation(dismissAnimation);
		} else {
			dismissNow();
		}
	}

	@Override
	public void show() {
		// Guard against a second show, which would restart the show animation on a visible dialog.
		if(!isShowing()) {
			if(showAnimation != null) {
				contentView.startAnimation(showAnimation);
			}
			super.show();
		}
	}

	/**
	 * Only dismisses a visible dialog, so repeated calls don't start the dismiss animation again.
	 */
	public void close() {
		if(isShowing()) {
			dismiss();
		}
	}

	public void setGravity(int gravity) {
		getWindow().setGravity(gravity);
	}
}
