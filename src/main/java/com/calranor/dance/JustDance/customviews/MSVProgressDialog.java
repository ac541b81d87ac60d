package com.calranor.dance.JustDance.customviews;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * The app's shared wait dialog: a spinner over a message. It can also serve as a short notice
 * (spinner off). While shouldTimeout is on, it closes itself timeoutDelay ms after show() and then
 * calls the timeout listener, read at that moment, so a listener set or cleared after show()
 * counts. Closing it brings the spinner, timeout, delay and tap-to-close back to their defaults;
 * the listener stays until it is replaced.
 */
public class MSVProgressDialog extends Dialog {

	public interface MSVProgressDialogListener {
		void onTimerEnd();
	}

	public static final long DEFAULT_TIMEOUT_DELAY = 20000;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final TextView messageView;
	private final ProgressBar progressBar;

	private MSVProgressDialogListener timeoutListener;
	private boolean shouldTimeout;
	private long timeoutDelay;
	private boolean progressIndicatorEnabled;
	private boolean canBeDismissed;

	private final Runnable timeoutRunnable = new Runnable() {
		@Override
		public void run() {
			if (!shouldTimeout) {
				return;
			}
			MSVProgressDialogListener listener = timeoutListener;
			dismiss();
			if (listener != null) {
				listener.onTimerEnd();
			}
		}
	};

	public MSVProgressDialog(Context context) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		float density = context.getResources().getDisplayMetrics().density;
		int padding = (int) (20 * density);

		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setGravity(Gravity.CENTER);
		layout.setPadding(padding, padding, padding, padding);
		GradientDrawable background = new GradientDrawable();
		background.setColor(0xCC000000);
		background.setCornerRadius(10 * density);
		layout.setBackground(background);

		progressBar = new ProgressBar(context);
		progressBar.setIndeterminate(true);
		layout.addView(progressBar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));

		messageView = new TextView(context);
		messageView.setTextColor(Color.WHITE);
		messageView.setGravity(Gravity.CENTER);
		messageView.setTextSize(18);
		messageView.setTypeface(MSVViewUtility.getDefaultTypeface());
		LinearLayout.LayoutParams messageParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		messageParams.topMargin = padding / 2;
		layout.addView(messageView, messageParams);

		setContentView(layout);
		if (getWindow() != null) {
			getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		}
		resetSettings();
	}

	private void resetSettings() {
		shouldTimeout = true;
		timeoutDelay = DEFAULT_TIMEOUT_DELAY;
		progressIndicatorEnabled = true;
		canBeDismissed = true;
	}

	public void setMessage(CharSequence message) {
		messageView.setText(message);
		messageView.setVisibility(message == null || message.length() == 0 ? View.GONE : View.VISIBLE);
	}

	public void setProgressIndicatorEnabled(boolean enabled) {
		progressIndicatorEnabled = enabled;
		progressBar.setVisibility(enabled ? View.VISIBLE : View.GONE);
	}

	/**
	 * Turning it off after show() stops a pending timeout.
	 */
	public void setShouldTimeout(boolean shouldTimeout) {
		this.shouldTimeout = shouldTimeout;
		if (!shouldTimeout) {
			handler.removeCallbacks(timeoutRunnable);
		}
	}

	/**
	 * Milliseconds from show() to the timeout; takes effect at the next show().
	 */
	public void setTimeoutDelay(long delay) {
		timeoutDelay = delay;
	}

	public void setTimeoutEvent(MSVProgressDialogListener listener) {
		timeoutListener = listener;
	}

	/**
	 * Whether a tap closes the dialog while it shows a notice (spinner off).
	 */
	public void setCanBeDismissed(boolean canBeDismissed) {
		this.canBeDismissed = canBeDismissed;
	}

	@Override
	public void show() {
		progressBar.setVisibility(progressIndicatorEnabled ? View.VISIBLE : View.GONE);
		super.show();
		handler.removeCallbacks(timeoutRunnable);
		if (shouldTimeout) {
			handler.postDelayed(timeoutRunnable, timeoutDelay);
		}
	}

	@Override
	public void dismiss() {
		handler.removeCallbacks(timeoutRunnable);
		resetSettings();
		super.dismiss();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP && canBeDismissed && !progressIndicatorEnabled) {
			dismiss();
			return true;
		}
		return super.onTouchEvent(event);
	}
}
