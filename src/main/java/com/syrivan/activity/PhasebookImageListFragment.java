/*
 * Shows a fixed list of picture phrases and reports the key of the tapped item to a listener. The
 * order of the static array is both the row order and the position used to find the tapped key.
 * Each row's text and thumbnail are looked up at runtime from resources named after the key.
 * Unlike the category list, it needs no service or background load, so onStart only installs the
 * click listener and the adapter.
 */
package com.syrivan.activity;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import ru.evsaria.syrivan.R;

public class PhasebookImageListFragment extends ListFragment {

    public interface OnImageChangedListener {
        /**
         * Receives the key string of the tapped item, as listed in items.
         */
        void onChanged(String item);
    }

    /**
     * Each key names a string resource and a drawable formed by adding "thumb_" in front. For
     * example, "taxi" uses the string taxi and the drawable thumb_taxi.
     */
    private static String[] items = new String[] {
            "ambulance",
            "attention",
            "beef",
            "beer",
            "check_bill_or_i_want_to_pay",
            "cigarettes",
            "coffee",
            "cola_sprite_fanta",
            "cold",
            "discount",
            "doctor",
            "elevator",
            "exit",
            "fish",
            "heat",
            "hotel",
            "how_much_money",
            "i_dont_eat_beef",
            "i_dont_eat_meat",
            "i_dont_eat_pork",
            "i_want_to_pay",
            "juice",
            "light",
            "market",
            "meat",
            "no_money_or_costs_too_much",
            "pharmacy",
            "pork",
            "present",
            "question",
            "taxi",
            "termometr",
            "water",
            "wc"
    };

	private TextView nameTextView;

	private LayoutInflater inflater;

	private OnImageChangedListener onChangedListener;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.phrasebook_image_list_fragment, null);
		nameTextView = (TextView) view.findViewById(R.id.name);
		nameTextView.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "philosopher.otf"));
		return view;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Kept for the adapter, which inflates its rows with it.
		inflater = LayoutInflater.from(getActivity());
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onStart() {
		super.onStart();

		getListView().setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				doChanged(position);
			}
		});

		// A new adapter is installed on every start. It reads the same static array each time, so
		// the rows stay the same.
		setListAdapter(new PhrasebookImageListAdapter());
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	private void doChanged(int position) {
		if (onChangedListener == null) {
			return;
		}
		// A tap whose position is beyond the array is ignored.
		if (position < items.length) {
            String item = items[position];
            onChangedListener.onChanged(item);
		}
	}

	private class PhrasebookImageListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return items.length;
		}

		@Override
		public Object getItem(int position) {
			return items[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			String item = items[position];
			if (convertView == null) {
				// A new row gets a ViewHolder holding its text and image views, and a recycled row
				// reuses the one in its tag.
				convertView = inflater.inflate(R.layout.phrasebook_image_item, null);
				ViewHolder viewHolder = new ViewHolder();
				viewHolder.nameTextView = (TextView) convertView.findViewById(R.id.name);
				viewHolder.imageView = (ImageView) convertView.findViewById(R.id.image);
				convertView.setTag(viewHolder);
			}

			ViewHolder viewHolder = (ViewHolder) convertView.getTag();

            // getIdentifier resolves both resources by name in the app's own package, which ties
            // the keys to the resource names.
            int nameId = getResources().getIdentifier(item, "string", getActivity().getPackageName());
            int imageId = getResources().getIdentifier("thumb_" + item, "drawable", getActivity().getPackageName());

            viewHolder.nameTextView.setText(nameId);
            viewHolder.imageView.setImageResource(imageId);

			return convertView;
		}

		private class ViewHolder {
			TextView nameTextView;
			ImageView imageView;
		}

	}

	public OnImageChangedListener getOnChangedListener() {
		return onChangedListener;
	}

	public void setOnChangedListener(OnImageChangedListener onChangedListener) {
		this.onChangedListener = onChangedListener;
	}

}
