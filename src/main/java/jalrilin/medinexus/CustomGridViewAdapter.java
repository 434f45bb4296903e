package jalrilin.medinexus;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * One grid cell per document of a report, showing its DocumentTitle. The cells hold no focusable
 * view, so a tap reaches the grid's item click listener.
 */
public class CustomGridViewAdapter extends ArrayAdapter<MessageActivity.DocumentItem> {

	int layoutResourceId;

	public CustomGridViewAdapter(Context context, int layoutResourceId, ArrayList<MessageActivity.DocumentItem> data) {
		super(context, layoutResourceId, data);
		this.layoutResourceId = layoutResourceId;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row is reused as it is and only its title text is replaced, so anything else
		// set on a row must be reset here as well.
		View row = convertView;
		if (row == null) {
			row = LayoutInflater.from(getContext()).inflate(layoutResourceId, parent, false);
		}
		((TextView) row.findViewById(R.id.textView1)).setText(getItem(position).DocumentTitle);
		return row;
	}
}
