package dorlaren.android.customer.map;

import android.app.Activity;
import android.os.Bundle;

/**
 * The app's way out: started with CLEAR_TOP over the app's other screens, it closes at once.
 */
public class FinActivity extends Activity {

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		finish();
	}
}
