package ru.rambler.common.ad;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Ad-view.<br>
 * Current implementation accepts XML-documents represents AdFox ad content.
 * Only one of several banners are displayed in this view.<br>
 * Implementation displays placeholder image on init step (see
 * {@link #setDefaultImage(Integer)}).
 */
public class AdView extends FrameLayout {

	/**
	 * Indicates current scale mode. Supported two modes:<br>
	 * <b>CenterInside</b> - scale image to fit in image view rect and align it in center;
	 * <b>Fit</b> - scale image to view rect without preserving aspect ratio.
	 */
	public enum ContentScale {
		/**
		 * scale image to fit in image view rect and align it in center.
		 */
		CenterInside,
		
		/**
		 * scale image to view rect without preserving aspect ratio.
		 */
		Fit
	}

	/**
	 * Length in milliseconds of each overlay fade; a full banner switch takes two of them.
	 */
	private final int ANIM_DELAY = 500;
	private ScalableImageView imageView;
	private LinearLayout linearLayout;
	private TextView textView;
	private Button closeButton;
	private boolean closeItemsVisible;
	private AdHandler adHandler;
	private String currentCloseText;
	private View overlay;
	private ContentScale contentScale;

	private TimerRunnable timerRunnable;
	private boolean isFullscreen;

	private boolean isAnimationEnabled = true;

	private Integer defaultImageResource;

	/**
	 * Sets resource id to image resource which is showed on init step.<br>
	 * 
	 * @param value
	 *            image resource id or null.
	 */
	public void setDefaultImage(Integer value) {
		// Null-safe change check, so the default image is only re-applied when the id actually
		// changes to a non-null value.
		if (value == null ? defaultImageResource != null : !value
				.equals(defaultImageResource)) {
			defaultImageResource = value;
			if (value != null) {
				showDefaultImage();
			}
		}
	}

	/**
	 * @return image resource id set by {@link #setDefaultImage(Integer)} or
	 *         null;
	 */
	public Integer getDefaultImageResource() {
		return defaultImageResource;
	}

	/**
	 * Sets new AdHandler instance to this view.
	 * 
	 * @param adHandler
	 */
	public void setAdHandler(AdHandler adHandler) {
		// Rejected here because startLoad and other methods call the handler without a null check.
		if (adHandler == null) {
			throw new NullPointerException("Parameter adHandler cannot be null");
		}
		this.adHandler = adHandler;
	}

	/**
	 * @return Instance of AdHandler assigned to this view.
	 */
	public AdHandler getAdHandler() {
		return adHandler;
	}

	/**
	 * Free all bitmaps which is owned by this view.
	 */
	public void recycleBitmaps() {
		if (adHandler != null) {
			adHandler.recycleBitmaps();
		}
	}

	/**
	 * Sets ad-fox XML-document URL for current ad-handler.
	 * 
	 * @param adUrl
	 *            ad-fox URL.
	 * @see AdHandler#setAdFoxXmlUrl(String)
	 */
	public void setAdFoxXmlUri(String adUrl) {
		adHandler.setAdFoxXmlUrl(adUrl);
	}

	/**
	 * Initiates response loading process through assigned ad-handler.
	 * If loading is not started, already loaded data is shown or
	 * no-data is reported.
	 * 
	 * @see AdHandler
	 */
	public void startLoad() {
		// Neither constructor creates a handler, so setAdHandler must come first or this throws. A
		// false result means no new load was started, so any cached data is shown now instead of
		// waiting.
		if (!adHandler.startLoading(this)) {
			if (adHandler.getState() == AdHandler.State.Loaded) {
				load(adHandler.getData());
			} else {
				noData();
			}
		}
	}

	/**
	 * Shows default image and hides close items.<br>
	 * 
	 * @see #setDefaultImage(Integer)
	 */
	public void showDefaultImage() {
		// Callers must set an id through setDefaultImage first.
		if (defaultImageResource == null) {
			throw new NullPointerException(
					"Default image resource is not specified");
		}
		setCloseItemsVisible(false);
		imageView.setImageResource(defaultImageResource);

	}

	@SuppressWarnings("unused")
	private void parseAttributes(AttributeSet attrs) {

	}

	/**
	 * Simple ctor with no additional behaviour.
	 * 
	 * @param context
	 */
	public AdView(Context context) {
		super(context);
		init(context, false, null);
	}

	/**
	 * Simple ctor with no additional behaviour.
	 * 
	 * @param context
	 * @param attrs
	 */
	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
		parseAttributes(attrs);
		init(context, false, null);
	}

	/**
	 * Every view is created before the setters below run, because setCloseItemsVisible,
	 * setContentScale and setFullscreen use the text view, image view and close button.
	 */
	private void init(Context context, boolean useDefaultAdHandler, String adUrl) {
		if (useDefaultAdHandler) {
			adHandler = new AdHandler(context, null, false);
			setAdFoxXmlUri(adUrl);
		}

		DisplayMetrics metrics = getResources().getDisplayMetrics();

		linearLayout = new LinearLayout(context);
		linearLayout.setOrientation(LinearLayout.VERTICAL);
		linearLayout.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT));

		textView = new TextView(context);
		textView.setTextColor(0xffeeeeee);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		int textViewPadding = getPixelValue(metrics, 6);
		textView.setPadding(textViewPadding, textViewPadding, textViewPadding,
				0);
		textView.setLayoutParams(newLinearLayoutParams(false, false));
		linearLayout.addView(textView);

		imageView = new ScalableImageView(context);
		imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		imageView.setAdjustViewBounds(true);
		imageView.setLayoutParams(newLinearLayoutParams(true, false));
		imageView.setOnClickListener(imageClick);
		linearLayout.addView(imageView);

		addView(linearLayout);

		closeButton = new CloseButton(context);
		setViewDrawable(closeButton, null);
		int pxSide = getPixelValue(metrics, 40);
		LayoutParams lpCloseButton = new LayoutParams(pxSide, pxSide);
		int pxMargin = getPixelValue(metrics, 4);
		lpCloseButton.setMargins(0, pxMargin, pxMargin, 0);
		lpCloseButton.gravity = Gravity.RIGHT | Gravity.TOP;
		closeButton.setLayoutParams(lpCloseButton);
		closeButton.setIncludeFontPadding(false);
		closeButton.setOnClickListener(closeButtonClick);
		addView(closeButton);
		// This must come before setCloseText, which reads closeItemsVisible to decide the text
		// view's visibility.
		setCloseItemsVisible(false);

		setCloseText(null);

		setContentScale(ContentScale.CenterInside);

		setFullscreen(false);

		// The overlay is added last so the FrameLayout draws it above the banner and the close
		// button during the fade.
		overlay = new View(context);
		overlay.setLayoutParams(newFrameLayoutParams(true, true));
		overlay.setVisibility(View.GONE);
		setViewDrawable(overlay, new ColorDrawable(0xffffffff));
		addView(overlay);
	}

	/**
	 * Enables/disables switch animation. If true then banner loading process
	 * would be accompanied by animation between current and new banner.
	 * 
	 * @param value
	 */
	public void setAnimationEnabled(boolean value) {
		this.isAnimationEnabled = value;
	}

	/**
	 * @return true - if animation feature is enabled.
	 * @see #setAnimationEnabled(boolean)
	 */
	public boolean isAnimationEnabled() {
		return isAnimationEnabled;
	}

	private class CloseButton extends Button {

		private final float pxSide;
		private final int pxStrokeWidth;
		private final int pxInnerIndent;
		private final Paint paintStroke;
		private final Paint paintCross;
		private final Paint paintDefault;
		private final Paint paintPressed;

		public CloseButton(Context context) {
			super(context);
			DisplayMetrics metrics = context.getResources()
					.getDisplayMetrics();
			pxSide = getPixelValue(metrics, 40);
			pxStrokeWidth = getPixelValue(metrics, 2);
			// For example, at density 2.0 the side is 80 px, the stroke 4 px and the indent 20 px,
			// so each cross line spans from 20 to 60.
			pxInnerIndent = 5 * pxStrokeWidth;

			paintStroke = new Paint();
			paintStroke.setColor(Color.WHITE);
			paintStroke.setFlags(Paint.ANTI_ALIAS_FLAG);
			paintCross = new Paint();
			paintCross.setColor(0xffffffff);
			paintCross.setFlags(Paint.ANTI_ALIAS_FLAG);
			paintCross.setStrokeWidth(pxStrokeWidth);
			paintDefault = new Paint();
			paintDefault.setColor(0xff000000);
			paintDefault.setFlags(Paint.ANTI_ALIAS_FLAG);
			paintPressed = new Paint();
			paintPressed.setColor(0xff555555);
			paintPressed.setFlags(Paint.ANTI_ALIAS_FLAG);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			Paint paint = isPressed() ? paintPressed : paintDefault;
			int x = 0;
			int y = 0;
			// The white outer circle, with the fill drawn one stroke width smaller on top, leaves
			// a white ring of stroke width.
			float radius = pxSide / 2.0f;
			canvas.drawCircle(x + radius, y + radius, radius, paintStroke);
			canvas.drawCircle(x + radius, y + radius, radius - pxStrokeWidth,
					paint);
			canvas.drawLine(pxInnerIndent + x, pxInnerIndent + y, x + pxSide
					- pxInnerIndent, y + pxSide - pxInnerIndent, paintCross);
			canvas.drawLine(x + pxSide - pxInnerIndent, pxInnerIndent + y, pxInnerIndent
					+ x, y + pxSide - pxInnerIndent, paintCross);
		}

		@Override
		protected void drawableStateChanged() {
			super.drawableStateChanged();
			// Forces a redraw so the pressed fill color follows the press state.
			invalidate();
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.view.View#setLayoutParams(android.view.ViewGroup.LayoutParams)
	 */
	@Override
	public void setLayoutParams(android.view.ViewGroup.LayoutParams params) {
		super.setLayoutParams(params);
		if (params != null) {
			// The inner layout and image only copy WRAP_CONTENT from this view's params and
			// otherwise fill. Scale mode is re-applied because it depends on these params.
			LayoutParams lpFrame = newFrameLayoutParams(true, true);
			android.widget.LinearLayout.LayoutParams lpLinearLayout = newLinearLayoutParams(
					true, true);
			if (params.width == LayoutParams.WRAP_CONTENT) {
				lpFrame.width = LayoutParams.WRAP_CONTENT;
				lpLinearLayout.width = LayoutParams.WRAP_CONTENT;
			}
			if (params.height == LayoutParams.WRAP_CONTENT) {
				lpFrame.height = LayoutParams.WRAP_CONTENT;
				lpLinearLayout.height = LayoutParams.WRAP_CONTENT;
			}
			linearLayout.setLayoutParams(lpFrame);
			imageView.setLayoutParams(lpLinearLayout);
			setContentScale(contentScale);
		}

	}

	@Override
	public void setVisibility(int visibility) {
		super.setVisibility(visibility);
	}

	/**
	 * Image sacle mode in banner.<br>
	 * 
	 * See {@link ContentScale} for available modes.
	 * 
	 * @return current content scale mode.
	 */
	public ContentScale getContentScale() {
		return contentScale;
	}

	/**
	 * Sets image sacle mode.<p>
	 * 
	 * If <b>mode</b> is {@link ContentScale#Fit} then ad image is scaled to fit to
	 * parent {@link LayoutParams}.
	 * In this case the layout parameters of AdLayout instance 
	 * <u>cannot contains</u> {@link LayoutParams#WRAP_CONTENT} constant.
	 * 
	 * @param mode
	 *            See {@link ContentScale} for available modes.
	 */
	public void setContentScale(ContentScale mode) {
		this.contentScale = mode;
		ViewGroup.LayoutParams lp = getLayoutParams();
		if (lp != null) {
			// FIT_XY is chosen only for Fit with at least one fixed or filling dimension,
			// otherwise CENTER_INSIDE. While no params are set the scale type is left unchanged,
			// and setLayoutParams applies it later.
			imageView.setScaleType(mode == ContentScale.Fit
					&& (lp.width != LayoutParams.WRAP_CONTENT || lp.height != LayoutParams.WRAP_CONTENT) ? ImageView.ScaleType.FIT_XY
					: ImageView.ScaleType.CENTER_INSIDE);
		}
	}

	/**
	 * Sets true if ad banner is full-screen mode.
	 * 
	 * @param value
	 */
	public void setFullscreen(boolean value) {
		this.isFullscreen = value;
		// Bounds adjustment is turned off in fullscreen so the image is not sized to its aspect
		// ratio.
		imageView.setAdjustViewBounds(!value);
	}

	/**
	 * @return true if ad banner is full-screen mode.
	 */
	public boolean isFullscreen() {
		return isFullscreen;
	}

	/**
	 * Performs ad loading response.
	 * 
	 * @param data
	 */
	protected void load(final AdData data) {
		// The overlay fades in over 500 ms and the banner is swapped under it. It then fades out
		// over 500 ms before performOnShow. The delayed runnable at 2 * 500 + 100 = 1100 ms
		// applies the banner directly if the overlay is still visible then.
		if (defaultImageResource != null && isAnimationEnabled && isShown()) {
			ImageAnimation hideAnimation = new ImageAnimation(true, data);
			hideAnimation.setDuration(ANIM_DELAY);
			hideAnimation.setAnimationListener(hideAnimation);
			overlay.setVisibility(View.VISIBLE);
			overlay.startAnimation(hideAnimation);
			postDelayed(new Runnable() {

				@Override
				public void run() {
					if (overlay.getVisibility() == View.VISIBLE) {
						setBannerParameters(data);
						overlay.setVisibility(View.GONE);
						performOnShow();
					}

				}
			}, 2 * ANIM_DELAY + 100);
		} else {
			setBannerParameters(data);
			performOnShow();
		}
	}

	/**
	 * Performs no response.
	 */
	protected void noData() {
		adHandler.onNoData(this);
	}

	/**
	 * Stops progress timer.
	 */
	protected void stopTimer() {
		if (timerRunnable != null) {
			timerRunnable.stop();
		}
	}

	/**
	 * Runs stopped progress timer.
	 */
	protected boolean resumeTimer() {
		boolean result = false;
		if (timerRunnable != null) {
			timerRunnable.resume();
			result = true;
		}
		return result;
	}

	private void setBannerParameters(AdData data) {
		imageView.setImageBitmap(data.image);
		setViewDrawable(this, new ColorDrawable(data.backgroundColor));
		textView.setTextColor(data.textColor);

		// A previous banner's countdown ends here. Only a positive timeout starts a countdown. The
		// first setText shows the full value right away and decrements it.
		cancelTimer();
		if (data.timeOut > 0) {
			TimerRunnable newTimerRunnable = new TimerRunnable(data.timeOut,
					data.timerText);
			newTimerRunnable.setText();
			timerRunnable = newTimerRunnable;
		}
		// The close button is shown in fullscreen or while a countdown runs.
		setCloseItemsVisible(isFullscreen || data.timeOut > 0);
	}

	private void performOnShow() {
		if (timerRunnable != null) {
			timerRunnable.post();
		}
		adHandler.performBannerShow(this);
	}

	class ImageAnimation extends AlphaAnimation implements
			Animation.AnimationListener {
		private boolean isHide;
		private AdData data;

		public ImageAnimation(boolean isHide, AdData data) {
			super(isHide ? 0 : 1, isHide ? 1 : 0);
			this.isHide = isHide;
			this.data = data;
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			overlay.clearAnimation();
			if (isHide) {
				setBannerParameters(data);
				ImageAnimation showAnimation = new ImageAnimation(false, data);
				showAnimation.setDuration(ANIM_DELAY);
				showAnimation.setAnimationListener(showAnimation);
				overlay.startAnimation(showAnimation);
			} else {
				overlay.setVisibility(View.GONE);
				performOnShow();
			}
		}

		@Override
		public void onAnimationRepeat(Animation animation) {

		}

		@Override
		public void onAnimationStart(Animation animation) {

		}
	}

	class TimerRunnable implements Runnable {

		private int value;
		private final String text;
		private boolean isCanceled;

		public TimerRunnable(int value, String text) {
			this.value = value;
			this.text = text == null ? "" : text;
		}

		@Override
		public void run() {
			if (!isCanceled) {
				// With timeOut 3 the text reads 3, then 2 and 1 at one-second steps. The banner is
				// hidden about 3 seconds after show.
				if (value > 0) {
					setText();
					post();
				} else {
					performBannerHide();
				}
			}
		}

		private void post() {
			postDelayed(this, 1000);
		}

		public void setText() {
			AdView.this.setCloseText(text + " " + value + "...");
			value--;
		}

		/**
		 * Sets the flag and removes a callback already posted, so a resume posts the only one.
		 */
		public void stop() {
			isCanceled = true;
			removeCallbacks(this);
		}

		public void resume() {
			isCanceled = false;
			post();
		}
	}

	private final OnClickListener closeButtonClick = new OnClickListener() {

		@Override
		public void onClick(View v) {
			performBannerHide();
		}
	};

	private final OnClickListener imageClick = new OnClickListener() {

		@Override
		public void onClick(View v) {
			performBannerClick();
		}
	};

	private class ScalableImageView extends ImageView {

		public ScalableImageView(Context context) {
			super(context);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			Drawable drawable = this.getDrawable();
			ViewGroup.LayoutParams layoutParams = getLayoutParams();
			boolean isScalableLayoutParams = layoutParams != null
					&& layoutParams.height == LayoutParams.WRAP_CONTENT
					&& layoutParams.width != LayoutParams.WRAP_CONTENT;
			if (drawable != null && isScalableLayoutParams) {
				int width = MeasureSpec.getSize(widthMeasureSpec);
				// Keeps the drawable's aspect ratio at the given width: a 300x100 drawable at
				// width 600 measures 600x200. Used only when height wraps and width does not.
				int height = Math.round((float) (drawable.getIntrinsicHeight() * width)
						/ drawable.getIntrinsicWidth());
				setMeasuredDimension(width, height);
			} else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		}
	}

	private void setCloseText(String text) {
		this.currentCloseText = text;
		textView.setText(text);
		textView.setVisibility(closeItemsVisible && hasCloseText() ? View.VISIBLE : View.GONE);
	}

	private boolean hasCloseText() {
		return this.currentCloseText != null && currentCloseText.length() > 0;
	}

	private void setCloseItemsVisible(boolean value) {
		this.closeItemsVisible = value;
		textView.setVisibility(value && hasCloseText() ? View.VISIBLE : View.GONE);
		closeButton.setVisibility(value ? View.VISIBLE : View.GONE);
	}

	private void performBannerHide() {
		cancelTimer();
		adHandler.performBannerHide(this);
	}

	private void performBannerClick() {
		// Clicks before any data is loaded are ignored. onBannerClicked only runs when the handler
		// accepts the click.
		if (hasData() && adHandler.performBannerClick(this)) {
			onBannerClicked();
		}
	}

	/**
	 * Performs click on this view.
	 */
	protected void onBannerClicked() {
		// In fullscreen a click closes the banner. Otherwise the countdown stops and its text is
		// hidden, but the close button remains.
		if (isFullscreen) {
			performBannerHide();
		} else {
			cancelTimer();
			setCloseText(null);
		}
	}

	private boolean hasData() {
		return adHandler != null && adHandler.getData() != null;
	}

	private void cancelTimer() {
		if (timerRunnable != null) {
			// The field is cleared before stopping, so stopTimer, resumeTimer and performOnShow no
			// longer reach this timer.
			TimerRunnable runnable = timerRunnable;
			timerRunnable = null;
			runnable.stop();
		}
	}

	private int getPixelValue(DisplayMetrics metrics, int dip) {
		// The cast truncates: 6 dp at density 1.5 gives 9 px.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				dip, metrics);
	}

	private android.widget.LinearLayout.LayoutParams newLinearLayoutParams(
			boolean fillWidth, boolean fillHeight) {
		return new android.widget.LinearLayout.LayoutParams(
				fillWidth ? LayoutParams.FILL_PARENT : LayoutParams.WRAP_CONTENT,
				fillHeight ? LayoutParams.FILL_PARENT
						: LayoutParams.WRAP_CONTENT);
	}

	private LayoutParams newFrameLayoutParams(boolean fillWidth,
			boolean fillHeight) {
		return new LayoutParams(
				fillWidth ? LayoutParams.FILL_PARENT : LayoutParams.WRAP_CONTENT,
				fillHeight ? LayoutParams.FILL_PARENT
						: LayoutParams.WRAP_CONTENT);
	}

	@SuppressWarnings("deprecation")
	private static void setViewDrawable(View view, Drawable drawable) {
		view.setBackgroundDrawable(drawable);
	}
}
