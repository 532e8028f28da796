package org.cynono.aircheck;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Aircheck as the launcher starts it on the host's phone, for the tests of its jobs */
abstract class MainScreen {
	ActivityController<Aircheck> controller;
	Aircheck aircheck;

	@Before
	public void setUp() {
		Host.phone();
	}

	@After
	public void tearDown() {
		if (controller != null) controller.pause().stop().destroy();
	}

	void start() {
		controller = Robolectric.buildActivity(Aircheck.class).setup();
		aircheck = controller.get();
	}

	/** Starts Aircheck and powers the radio on */
	void on() {
		start();
		click(R.id.power);
	}

	<T extends View> T view(int id) {
		return aircheck.findViewById(id);
	}

	void click(int id) {
		view(id).performClick();
		Host.idle();
	}

	/** Records for about the given time, from the first samples that reach the level meter */
	void record(long ms) throws InterruptedException {
		click(R.id.rec);
		for (int i = 0; i < 250 && ((ProgressBar) view(R.id.level)).getProgress() == 0; i++) {
			Thread.sleep(20);
			Host.idle();
		}
		Thread.sleep(ms);
		click(R.id.stop);
	}

	String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	SharedPreferences settings() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}
}
