package jalrilin.medinexus.businesslayer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ImageView;

import jalrilin.medinexus.R;

import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Shows an image from a URL in an ImageView. The image is fetched off the UI thread; no_image is
 * shown while it loads and when it cannot be had.
 */
public class ImageLoader {

	// One fetch thread for all loaders, so a loader made per screen or per reply leaves no idle
	// thread behind.
	static final ExecutorService executorService = Executors.newSingleThreadExecutor();
	/**
	 * Results are posted back to the main thread, the only thread that may touch the ImageView.
	 */
	Handler handler = new Handler(Looper.getMainLooper());

	public ImageLoader(Context context) {
	}

	public void DisplayImage(final String url, final ImageView imageView) {
		imageView.setImageResource(R.drawable.no_image);
		// A view reused for another URL keeps only the image of the latest one.
		imageView.setTag(url);
		// The single thread runs fetches in the order they were submitted, so one slow image
		// delays every later one.
		executorService.submit(new Runnable() {
			public void run() {
				Bitmap bitmap = null;
				try {
					InputStream is = new URL(url).openStream();
					// decodeStream returns null for data that is not an image, which leaves
					// no_image in place.
					bitmap = BitmapFactory.decodeStream(is);
					is.close();
				} catch (Exception e) {
					Log.e("ImageLoader", url + ": " + e);
				}
				final Bitmap loaded = bitmap;
				handler.post(new Runnable() {
					public void run() {
						if (loaded != null && url.equals(imageView.getTag())) {
							imageView.setImageBitmap(loaded);
						}
					}
				});
			}
		});
	}
}
