/*
 * Fetches the image of the first AdData given to execute on a background thread and returns that
 * same object with its bitmap set, or null when no bitmap is obtained.
 */
package ru.rambler.common.ad;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;

public abstract class ImageLoaderTask extends AsyncTask<AdData, Void, AdData> {

	private static String LOG_TAG = ImageLoaderTask.class.getName();

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.os.AsyncTask#doInBackground(Params[])
	 */
	@Override
	protected AdData doInBackground(AdData... params) {
		// Only the first argument is read, so execute needs at least one AdData.
		AdData data = params[0];
		data.image = downloadImage(data.imageUri);
		if (data.image == null) {
			data = null;
		}
		return data;
	}

	private Bitmap downloadImage(URI uri) {
		Bitmap bmp = null;
		try {
			URL url = uri.toURL();
			HttpURLConnection con = (HttpURLConnection) url.openConnection();
			InputStream is = con.getInputStream();
			// BitmapFactory returns null for data it cannot decode, which doInBackground then
			// reports as a null result.
			bmp = BitmapFactory.decodeStream(is);
			is.close();
			con.disconnect();
		} catch (Throwable th) {
			Log.e(LOG_TAG, "Unable to load image " + uri, th);
		}
		return bmp;
	}
}
