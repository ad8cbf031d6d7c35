/*
 * Behaves exactly as RouteActivity; its onCreate only calls up.
 */
package fi.quatelor.android.activity.route;

import android.os.Bundle;

public class TripActivity extends RouteActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
}
