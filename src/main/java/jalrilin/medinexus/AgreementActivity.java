/*
 * Shows the terms of use; Accept sets the shared Common.CONST_IsAgreementAccepted flag and returns
 * RESULT_OK to the screen that started it.
 */
package jalrilin.medinexus;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import jalrilin.medinexus.businesslayer.Common;

/**
 * Terms of use, opened by the login screen until they are accepted.
 */
public class AgreementActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_agreement);

		Button btnAccept = (Button) findViewById(R.id.btnAccept);
		btnAccept.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Common.CONST_IsAgreementAccepted = true;
				// RESULT_OK before finish lets the caller's onActivityResult tell an accept apart
				// from Back, which leaves the default RESULT_CANCELED.
				setResult(RESULT_OK);
				finish();
			}
		});
	}
}
