/*
 * Shows one travel destination's details screen and works as a small three-panel browser over a
 * bound DaoService. Once the binder connects, a background task loads the destination and its
 * infos, and the details panel fills with "title: value" rows, a divider and clickable article
 * cells. Tapping a cell opens the article panel; for the visa article, visas load in the
 * background, and tapping one loads its checklist into a third panel. Panels change by slide
 * animations, and the back key walks back one panel. Each loader reads the shared daoBinder and
 * destinationId and keeps at most one task of its kind running.
 */
package com.syrivan.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.syrivan.bo.Destination;
import com.syrivan.bo.Info;
import com.syrivan.bo.Visa;
import com.syrivan.bo.VisaItem;
import com.syrivan.misc.ImageLoader;
import com.syrivan.misc.Utils;
import com.syrivan.service.DaoService;

import java.util.ArrayList;
import java.util.List;

import ru.evsaria.syrivan.R;

public class InfoActivity extends BaseTabActivity {

	/**
	 * Key of the int extra read in onCreate; a missing extra gives destinationId -1, which is
	 * still passed to every query.
	 */
	public static final String DESTINATION_ID_EXTRA = "DESTINATION_ID_EXTRA";

	private ImageLoader imageLoader;

	/**
	 * One field per load kind, so starting a load can cancel the earlier one of the same kind and
	 * onStop can cancel all three.
	 */
	private AsyncTask<Void, Void, Data> task;
	private AsyncTask<Void, Void, DataVisa> taskVisa;
	private AsyncTask<Void, Void, DataVisaItem> taskVisaItem;

	private ProgressBar progressBar;
	private ViewGroup contentViewGroup;
	private ViewGroup visaContentViewGroup;
	private ViewGroup visaItemsContentViewGroup;
	private ImageView imageViewFlag;
	private ScrollView scrollViewDetails;
	private ScrollView scrollViewArticle;
	private ScrollView scrollViewVisaItems;

	private TextView textViewName;
	private TextView textViewArticleDescription;
	private TextView textViewArticleTitle;

	private int destinationId;

	/**
	 * Assigned only when the details result is drawn; onStart treats null as "details never
	 * arrived" and reloads.
	 */
	private Destination destination;

	/**
	 * Null until onServiceConnected and again after a disconnect; every loader checks it before
	 * starting a task.
	 */
	private DaoService.DaoBinder daoBinder;

	private ServiceConnection daoConnection = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName className) {
			daoBinder = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			daoBinder = ((DaoService.DaoBinder) service);
			// This is where the first real load starts, because the call at the end of onCreate
			// still sees daoBinder as null.
			updateView();
		}
	};

	@Override
	protected void onStop() {
		// cancel(true) makes AsyncTask skip onPostExecute, so no view is touched after the
		// activity stops; onStart loads the details again if they had not arrived.
		cancelTask();
		cancelTaskVisa();
		cancelTaskVisaItem();
		super.onStop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		imageLoader.release();
		// The bind of onCreate is released whether or not the service is connected.
		unbindService(daoConnection);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme is applied before super.onCreate and setContentView so the inflated layout
		// uses it.
		setTheme(R.style.AppTheme);
		super.onCreate(savedInstanceState);
		Intent intent = new Intent(this, DaoService.class);
		bindService(intent, daoConnection, Context.BIND_AUTO_CREATE);
		destinationId = getIntent().getIntExtra(DESTINATION_ID_EXTRA, -1);
		setContentView(R.layout.info_activity);
		Typeface typeface = Typeface.createFromAsset(getAssets(), "philosopher.otf");
		textViewName = (TextView) findViewById(R.id.name);
		textViewName.setTypeface(typeface);
		imageViewFlag = (ImageView) findViewById(R.id.flag_image_h);
		scrollViewDetails = (ScrollView) findViewById(R.id.details);
		scrollViewArticle = (ScrollView) findViewById(R.id.article);
		scrollViewVisaItems = (ScrollView) findViewById(R.id.visa_items);
		textViewArticleTitle = (TextView) findViewById(R.id.article_title);
		textViewArticleDescription = (TextView) findViewById(R.id.article_description);
		progressBar = (ProgressBar) findViewById(R.id.progress_bar);
		contentViewGroup = (ViewGroup) findViewById(R.id.content);
		visaContentViewGroup = (ViewGroup) findViewById(R.id.visa_content);
		visaItemsContentViewGroup = (ViewGroup) findViewById(R.id.visa_items_content);
		// Released in onDestroy.
		imageLoader = new ImageLoader(this, true);
		updateView();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// A load that onStop cancelled before its result arrived starts again.
		if (destination == null) {
			updateView();
		}
	}

	private void cancelTask() {
		if (task != null) {
			task.cancel(true);
			task = null;
		}
	}

	private void cancelTaskVisa() {
		if (taskVisa != null) {
			taskVisa.cancel(true);
			taskVisa = null;
		}
	}

	private void cancelTaskVisaItem() {
		if (taskVisaItem != null) {
			taskVisaItem.cancel(true);
			taskVisaItem = null;
		}
	}

	/**
	 * Hides the details panel and shows the spinner even when daoBinder is null; in that case
	 * nothing else happens until the service connects and calls this again.
	 */
	private void updateView() {
		scrollViewDetails.setVisibility(View.INVISIBLE);
		progressBar.setVisibility(View.VISIBLE);
		if (daoBinder != null) {
			cancelTask();
			task = new AsyncTask<Void, Void, Data>() {
				@Override
				protected Data doInBackground(Void... params) {
					Data data = new Data();
					data.destination = daoBinder.findDestination(destinationId);
					data.infos = daoBinder.findInfos(destinationId);
					return data;
				}

				@Override
				protected void onPostExecute(InfoActivity.Data result) {
					updateView(result);
				}
			}.execute();
		}
	}

	/**
	 * Unlike updateView, this leaves the details panel as it is; the panel change happens in
	 * updateViewVisa(DataVisa) once the visas arrive.
	 */
	private void updateViewVisa() {
		progressBar.setVisibility(View.VISIBLE);
		if (daoBinder != null) {
			cancelTaskVisa();
			taskVisa = new AsyncTask<Void, Void, DataVisa>() {
				@Override
				protected DataVisa doInBackground(Void... params) {
					DataVisa data = new DataVisa();
					data.visas = daoBinder.findVisas(destinationId);
					return data;
				}

				@Override
				protected void onPostExecute(InfoActivity.DataVisa result) {
					updateViewVisa(result);
				}
			}.execute();
		}
	}

	/**
	 * visaId is captured by the task, so each click starts a query for its own visa after
	 * cancelling any query still running.
	 */
	private void updateViewVisaItem(final int visaId) {
		progressBar.setVisibility(View.VISIBLE);
		if (daoBinder != null) {
			cancelTaskVisaItem();
			taskVisaItem = new AsyncTask<Void, Void, DataVisaItem>() {
				@Override
				protected DataVisaItem doInBackground(Void... params) {
					DataVisaItem data = new DataVisaItem();
					data.visaItems = daoBinder.findVisaItemsWithState(visaId);
					return data;
				}

				@Override
				protected void onPostExecute(InfoActivity.DataVisaItem result) {
					updateViewVisaItem(result);
				}
			}.execute();
		}
	}

	/**
	 * Rebuilds the checklist from scratch, with each checkbox's text and checked state taken from
	 * its item, then slides forward to the checklist panel.
	 */
	private void updateViewVisaItem(DataVisaItem data) {
		progressBar.setVisibility(View.GONE);
		visaItemsContentViewGroup.removeAllViews();
		LayoutInflater inflater = LayoutInflater.from(this);
		for (VisaItem item : data.visaItems) {
			View view = inflater.inflate(R.layout.info_item_visa_item, null);
			CheckBox checkBox = (CheckBox) view.findViewById(R.id.check_box);
			checkBox.setText(item.getText());
			checkBox.setChecked(item.isChecked());
			visaItemsContentViewGroup.addView(view);
		}
		toggleViews(scrollViewVisaItems, false);
	}

	/**
	 * A divider goes first, then one row per visa in the order returned; a type of exactly
	 * "tourist" gets the tourist title and any other value, null included, gets the transit title.
	 */
	private void updateViewVisa(DataVisa data) {
		progressBar.setVisibility(View.GONE);
		visaContentViewGroup.removeAllViews();
		LayoutInflater inflater = LayoutInflater.from(this);
		addDivider(visaContentViewGroup);
		for (final Visa visa : data.visas) {
			View view = inflater.inflate(R.layout.info_item_visa, null);
			TextView titleView = (TextView) view.findViewById(R.id.title);
			TextView shortTextView = (TextView) view.findViewById(R.id.short_text);
			View cellNextView = view.findViewById(R.id.cell_next);
			titleView.setText("tourist".equals(visa.getType()) ? R.string.visa_type_tourist
					: R.string.visa_type_transit);
			shortTextView.setText(visa.getNote());
			// A visa without note text collapses its note line instead of leaving an empty gap.
			shortTextView.setVisibility(Utils.hasText(visa.getNote()) ? View.VISIBLE : View.GONE);
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					updateViewVisaItem(visa.getId());
				}
			});
			visaContentViewGroup.addView(view);
		}
		toggleViews(scrollViewArticle, false);
	}

	/**
	 * Runs on the main thread with the loaded data; the flag path is the root destination's image
	 * folder plus "/flag_horizontal".
	 */
	private void updateView(Data data) {
		progressBar.setVisibility(View.GONE);
		imageLoader.load(Utils.getImagePath(this, data.destination.getRoot().getFolderName()) + "/flag_horizontal", imageViewFlag);
		// Old rows are cleared first, so reloading after onStart does not duplicate them; then
		// come non-article rows, a divider, article cells, and finally the fade-in.
		contentViewGroup.removeAllViews();
		destination = data.destination;
		updateNonArticle(data);
		addDivider(contentViewGroup);
		updateArticle(data);
		showContent();
	}

	/**
	 * Adds a full-width strip, divider_size pixels tall, with a default_margin top gap, drawn with
	 * the list divider drawable.
	 */
	private void addDivider(ViewGroup viewGroup) {
		View view = new View(this);
		int dividerSize = getResources().getDimensionPixelSize(R.dimen.divider_size);
		int margin = getResources().getDimensionPixelSize(R.dimen.default_margin);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, dividerSize);
		layoutParams.topMargin = margin;
		view.setLayoutParams(layoutParams);
		view.setBackgroundResource(R.drawable.list_divider);
		viewGroup.addView(view);
	}

	/**
	 * Builds one row per non-article info, skipping any info whose title has no text, so it gets
	 * no row at all.
	 */
	private void updateNonArticle(Data data) {
		LayoutInflater inflater = LayoutInflater.from(this);
		StyleSpan boldSpan = new StyleSpan(Typeface.BOLD);
		ForegroundColorSpan colorSpan = new ForegroundColorSpan(getResources().getColor(R.color.grey_text_color));
		for (Info info : extractValues(data, false)) {
			View view = inflater.inflate(R.layout.info_item, null);
			TextView textView = (TextView) view.findViewById(R.id.text);
			String title = info.getTitle();
			// Values of type "months" (any case) become month names, e.g. "6 7 8" becomes a range
			// from the month_6 name to the month_8 name.
			String valueText = "months".equalsIgnoreCase(info.getType()) ? formatMonths(info.getValue()) : info.getValue();
			if (Utils.hasText(title)) {
				SpannableStringBuilder sb = new SpannableStringBuilder();
				sb.append(title);
				sb.append(": ");
				sb.append(valueText);
				// For title "Season" the bold span covers characters 0 to 6; the grey span covers
				// the rest, including the ": " separator.
				sb.setSpan(boldSpan, 0, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				sb.setSpan(colorSpan, title.length(), sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				textView.setText(sb);
				contentViewGroup.addView(view);
			}
		}
	}

	/**
	 * Article infos whose title has text become cells showing title and short text; the arrow and
	 * the click handler appear only when the full value has text or the string id is "visa" (any
	 * case).
	 */
	private void updateArticle(Data data) {
		LayoutInflater inflater = LayoutInflater.from(this);
		for (final Info info : extractValues(data, true)) {
			View view = inflater.inflate(R.layout.info_item_article, null);
			TextView titleView = (TextView) view.findViewById(R.id.title);
			TextView shortTextView = (TextView) view.findViewById(R.id.short_text);
			View cellNextView = view.findViewById(R.id.cell_next);
			final String title = info.getTitle();
			final String shortValue = info.getShortValue();
			final String value = info.getValue();
			final boolean visa = "visa".equalsIgnoreCase(info.getStringId());
			if (Utils.hasText(title)) {
				titleView.setText(title);
				shortTextView.setText(shortValue);
				boolean hasContent = Utils.hasText(value);
				cellNextView.setVisibility(hasContent || visa ? View.VISIBLE : View.GONE);
				if (hasContent || visa) {
					view.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							showFullArticle(title, value, visa);
						}
					});
				}
				contentViewGroup.addView(view);
			}
		}
	}

	/**
	 * Title and body are filled in before the panel slides in, so the text is already there during
	 * the animation.
	 */
	private void showFullArticle(String title, String description, boolean visa) {
		textViewArticleTitle.setText(title);
		Utils.processHtml(textViewArticleDescription, description);
		if (visa) {
			updateViewVisa();
		} else {
			// A non-visa article must not show visa rows left over from an earlier visa article,
			// so they are cleared before the slide.
			visaContentViewGroup.removeAllViews();
			toggleViews(scrollViewArticle, false);
		}
	}

	/**
	 * Checks details, then article, then checklist; a panel with an animation attached is skipped,
	 * so mid-transition this usually returns null.
	 */
	private ScrollView getVisibleScrollView() {
		return scrollViewDetails.getVisibility() == View.VISIBLE && scrollViewDetails.getAnimation() == null
				? scrollViewDetails
				: scrollViewArticle.getVisibility() == View.VISIBLE && scrollViewArticle.getAnimation() == null
							? scrollViewArticle
							: scrollViewVisaItems.getVisibility() == View.VISIBLE && scrollViewVisaItems.getAnimation() == null
										? scrollViewVisaItems
										: null;
	}

	/**
	 * Does nothing when no settled panel is found or the target is already showing, so taps during
	 * a slide are ignored; back reverses the slide direction.
	 */
	private void toggleViews(final ScrollView to, boolean back) {
		Animation in;
		Animation out;
		final ScrollView from = getVisibleScrollView();
		if (from != null && from != to) {
			if (!back) {
				in = AnimationUtils.loadAnimation(this, R.anim.slide_in_right);
				out = AnimationUtils.loadAnimation(this, R.anim.slide_out_left);
			} else {
				in = AnimationUtils.loadAnimation(this, R.anim.slide_in_left);
				out = AnimationUtils.loadAnimation(this, R.anim.slide_out_right);
			}
			in.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
					// The incoming panel becomes visible when its slide starts and is scrolled to
					// the top; the outgoing one is hidden only when its slide ends, so both show
					// during the move.
					to.setVisibility(View.VISIBLE);
					to.scrollTo(0, 0);
				}

				@Override
				public void onAnimationEnd(Animation animation) {}

				@Override
				public void onAnimationRepeat(Animation animation) {}
			});
			out.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {}

				@Override
				public void onAnimationEnd(Animation animation) {
					from.setVisibility(View.INVISIBLE);
				}

				@Override
				public void onAnimationRepeat(Animation animation) {}
			});
			from.startAnimation(out);
			to.startAnimation(in);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back goes from the article panel to details and from the checklist to the article; from
		// details, or during a slide, the key falls through to default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			ScrollView from = getVisibleScrollView();
			if (scrollViewArticle == from) {
				toggleViews(scrollViewDetails, true);
				return true;
			} else {
				if (scrollViewVisaItems == from) {
					toggleViews(scrollViewArticle, true);
					return true;
				}
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Looks up a string resource by name and returns "" when none exists, so an unknown month
	 * number adds nothing to the text.
	 */
	private String getStringResourceByName(String name) {
		int id = getResources().getIdentifier(name, "string", getPackageName());
		return id == 0 ? "" : getString(id);
	}

	// Turns a space-separated list of month numbers into comma-separated month names and ranges
	private String formatMonths(String monthsValue) {
		if (!Utils.hasText(monthsValue)) {
			return "";
		}
		String[] months = monthsValue.split("\\s+");
		// This counts tokens, not distinct months, so any twelve tokens give the all-year string.
		if (months.length == 12) {
			return getString(R.string.all_the_year_round);
		}
		StringBuilder sb = new StringBuilder();
		// 0 marks "no range started yet"; months are numbered from 1, so 0 never collides with
		// one.
		int beginKey = 0;
		int lastKey = 0;
		for (String monthText : months) {
			int month = Integer.parseInt(monthText);
			if (beginKey == 0) {
				beginKey = month;
			}
			// A change to a month that does not follow the previous one closes the current range,
			// except 1 after 12, so a run wraps across the new year: "11 12 1 2" gives
			// month_11-month_2.
			if (lastKey > 0 && lastKey != month - 1 && !(lastKey == 12 && month == 1)) {
				// A range of one month prints its name alone. "1 2 3 6" closes month_1-month_3
				// when 6 arrives, and the tail then adds month_6.
				if (beginKey != lastKey) {
					sb.append(String.format("%s-%s", getStringResourceByName("month_" + beginKey), getStringResourceByName("month_" + lastKey)));
				} else {
					sb.append(getStringResourceByName("month_" + beginKey));
				}
				sb.append(", ");
				beginKey = month;
			}
			lastKey = month;
		}
		// The range still open after the loop is always written, with no trailing separator.
		if (beginKey != lastKey) {
			sb.append(String.format("%s-%s", getStringResourceByName("month_" + beginKey), getStringResourceByName("month_" + lastKey)));
		} else {
			sb.append(getStringResourceByName("month_" + beginKey));
		}
		return sb.toString();
	}

	/**
	 * Splits infos by whether their type equals "article", ignoring case, and keeps their order; a
	 * null type counts as non-article.
	 */
	private List<Info> extractValues(Data data, boolean article) {
		List<Info> list = new ArrayList<>();
		for (Info info : data.infos) {
			if (article && "article".equalsIgnoreCase(info.getType())) {
				list.add(info);
			} else {
				if (!article && !"article".equalsIgnoreCase(info.getType())) {
					list.add(info);
				}
			}
		}
		return list;
	}

	private void showContent() {
		// Fades in only from INVISIBLE, which is the state updateView sets before every load, so
		// the details panel appears once per load.
		if (scrollViewDetails.getVisibility() == View.INVISIBLE) {
			Animation animation = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
			animation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
					scrollViewDetails.setVisibility(View.VISIBLE);
					scrollViewDetails.scrollTo(0, 0);
				}

				@Override
				public void onAnimationEnd(Animation animation) {}

				@Override
				public void onAnimationRepeat(Animation animation) {}
			});
			scrollViewDetails.startAnimation(animation);
		}
	}

	/**
	 * Holders that carry each background task's result to its onPostExecute on the main thread.
	 */
	private class DataVisa {
		List<Visa> visas;
	}

	private class DataVisaItem {
		List<VisaItem> visaItems;
	}

	private class Data {
		Destination destination;
		List<Info> infos;
	}
}
