/*
 * Replays start-up: Splash is set up, then the main looper is advanced ten seconds so its delayed
 * work runs. The Intent that Splash starts is used to build the home screen. Once the home screen
 * has stored ultima_novedades, the recursive mostrar prints each visible leaf view that has an app
 * resource id, with its text and whether it has a click listener. The test asserts nothing.
 */
package com.calvato.android;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// L'ordre d'arrencada del README: obre Splash, el segueix fins a la pantalla d'inici i mostra el que hi ha.
@RunWith(RobolectricTestRunner.class)
public class Inicio extends Ajudes {

	@Test
	public void arrencar() {
		Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
		// Ten seconds of looper time let any delayed start in Splash run before its next Intent is
		// read.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		Intent seguent = shadowOf(splash).getNextStartedActivity();
		CalvatoActivity inici = Robolectric.buildActivity(CalvatoActivity.class, seguent).setup().get();
		final SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("Shared", 0);
		// ultima_novedades appearing in the preferences marks the point where the home screen has
		// loaded its data.
		esperar(() -> prefs.contains("ultima_novedades"));
		System.out.println("== " + inici.getClass().getSimpleName() + " ==");
		mostrar(inici.getWindow().getDecorView(), inici);
	}

	private static void mostrar(View v, CalvatoActivity a) {
		// A hidden or gone view is skipped together with all of its children.
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				mostrar(g.getChildAt(i), a);
			}
		} else if (v.getId() != View.NO_ID && v.getId() > 0x7f000000) {
			String nom = a.getResources().getResourceEntryName(v.getId());
			String text = v instanceof TextView ? ": " + ((TextView) v).getText() : "";
			// Only TextView leaves get their text appended.
			System.out.println(nom + text + (v.hasOnClickListeners() ? " [botó]" : ""));
		}
	}
}
