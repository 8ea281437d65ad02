package com.syrivan.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.syrivan.misc.ImageLoader;

import ru.evsaria.syrivan.R;

/**
 * Shows the picture and the word of one picture-phrasebook entry. The word is the string resource
 * named like the key; the picture is the asset phrasebook_images/<key>.png.
 */
public class PhasebookImageFragment extends Fragment {
	private ImageView imageView;
	private TextView nameTextView;
	private ImageLoader imageLoader;
	private String key;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.phrasebook_image_fragment, null);
		imageView = (ImageView) view.findViewById(R.id.image);
		nameTextView = (TextView) view.findViewById(R.id.name);
		return view;
	}

	@Override
	public void onStart() {
		super.onStart();
		imageLoader = new ImageLoader(getActivity(), false);
		updateView();
	}

	@Override
	public void onStop() {
		imageLoader.release();
		// A key given while stopped is only stored; the next start shows it.
		imageLoader = null;
		super.onStop();
	}

	public void loadData(String key) {
		this.key = key;
		updateView();
	}

	private void updateView() {
		if (key == null || imageLoader == null) {
			return;
		}
		nameTextView.setText(getResources().getIdentifier(key, "string", getActivity().getPackageName()));
		// The previous entry's picture is cleared while the new one loads.
		imageView.setImageDrawable(null);
		imageLoader.loadFromAssets("phrasebook_images/" + key + ".png", imageView);
	}
}
