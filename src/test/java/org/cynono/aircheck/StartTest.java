package org.cynono.aircheck;

import static org.junit.Assert.*;

import android.widget.TextView;
import android.widget.ToggleButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Before public void setUp() { Host.phone(); }

	@Test public void smoke() {
		Aircheck a = Robolectric.buildActivity(Aircheck.class).setup().get();
		ToggleButton p = a.findViewById(R.id.power);
		p.performClick();
		assertEquals("76.1", ((TextView) a.findViewById(R.id.freq)).getText().toString());
	}
}
