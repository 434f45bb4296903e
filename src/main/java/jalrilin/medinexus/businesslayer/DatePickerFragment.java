package jalrilin.medinexus.businesslayer;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.widget.DatePicker;

import jalrilin.medinexus.NewRegistrationActivity;

import java.util.Calendar;
import java.util.Locale;

/**
 * Birth date picker of the registration form; it opens on today and writes the chosen date into
 * the txtBirthdate of the NewRegistrationActivity that shows it, as dd/MM/yyyy.
 */
public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Calendar c = Calendar.getInstance();
		return new DatePickerDialog(getActivity(), this, c.get(Calendar.YEAR), c.get(Calendar.MONTH),
				c.get(Calendar.DAY_OF_MONTH));
	}

	/**
	 * The host must be a NewRegistrationActivity, or the cast below throws ClassCastException.
	 */
	public void onDateSet(DatePicker view, int year, int month, int day) {
		((NewRegistrationActivity) getActivity()).txtBirthdate.setText(String.format(Locale.US, "%02d/%02d/%04d", day, month + 1, year));
	}
}
