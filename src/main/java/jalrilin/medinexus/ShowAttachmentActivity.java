/*
 * Fetches the report named by Common.MESSAGE_ReportRefID with GetReport and builds one full image
 * URL per IMAGE element by putting the reply's AttachmentsURL in front. The images are shown one
 * at a time through an ImageLoader. intCurrentIndex is the only position state; Prev and Next keep
 * it within 0 to size-1, and ShowImage redraws the image and the counter.
 */
package jalrilin.medinexus;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import jalrilin.medinexus.businesslayer.Common;
import jalrilin.medinexus.businesslayer.ImageLoader;
import jalrilin.medinexus.businesslayer.WebServicesTask;
import jalrilin.medinexus.businesslayer.XMLParser;

import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Shows the images of the report in Common.MESSAGE_ReportRefID one at a time, with Prev and Next.
 */
public class ShowAttachmentActivity extends Activity {

	ArrayList<String> imageList = new ArrayList<String>();
	int intCurrentIndex = 0;
	ImageView image1;
	TextView textViewImageIndex;
	ImageLoader loader;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_show_attachment);

		image1 = (ImageView) findViewById(R.id.image1);
		textViewImageIndex = (TextView) findViewById(R.id.textViewImageIndex);
		loader = new ImageLoader(getApplicationContext());

		findViewById(R.id.img_prev).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Before the reply arrives the list is empty; index 0 blocks Prev and size-1 being
				// -1 blocks Next, so neither reaches ShowImage with nothing to show.
				if (intCurrentIndex > 0) {
					intCurrentIndex--;
					ShowImage();
				}
			}
		});
		findViewById(R.id.img_next).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (intCurrentIndex < imageList.size() - 1) {
					intCurrentIndex++;
					ShowImage();
				}
			}
		});

		WebServicesTaskAdv task = new WebServicesTaskAdv(this, "GetReport");
		task.parameterList.put("ReportRefID", Common.MESSAGE_ReportRefID);
		task.execute();
	}

	void ShowImage() {
		loader.DisplayImage(imageList.get(intCurrentIndex), image1);
		// The counter is one-based: index 0 of 3 images shows "Image 1 of 3".
		textViewImageIndex.setText("Image " + (intCurrentIndex + 1) + " of " + imageList.size());
	}

	private class WebServicesTaskAdv extends WebServicesTask {
		public WebServicesTaskAdv(Activity activity, String MethodName) {
			super(activity, MethodName);
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (strReturnString.equalsIgnoreCase("")) {
				Toast.makeText(getApplicationContext(), "Request fail. Please try again later.", Toast.LENGTH_LONG).show();
				return;
			}
			XMLParser objparser = new XMLParser();
			Document doc = objparser.getDomElement(strReturnString);
			String strImageURLPre = "";
			NodeList nl = doc.getElementsByTagName("GetReport");
			if (nl.getLength() > 0) {
				// Without a GetReport element the prefix stays "", so the MagnifyImage values are
				// used as they are.
				strImageURLPre = objparser.getValue((Element) nl.item(0), "AttachmentsURL");
			}
			nl = doc.getElementsByTagName("IMAGE");
			for (int i = 0; i < nl.getLength(); i++) {
				// Only spaces are escaped; for example, prefix ".../att/" plus "scan 1.jpg" gives
				// ".../att/scan%201.jpg". Images are appended in reply order.
				imageList.add(strImageURLPre + ((Element) nl.item(i)).getAttribute("MagnifyImage").replace(" ", "%20"));
			}
			if (imageList.size() == 0) {
				Toast.makeText(getApplicationContext(), "No images found.", Toast.LENGTH_LONG).show();
			} else {
				ShowImage();
			}
		}
	}
}
