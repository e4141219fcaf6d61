/*
 * Checks the app's start-up under Robolectric: Splash must start CalvatoActivity and finish
 * itself. The home screen is then built from that same intent, and each of the eleven listed
 * buttons must have a click listener.
 */
package com.calvato.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SplashTest extends Ajudes {

	@Test
	public void splash_obre_la_pantalla_inicial_amb_els_botons() {
		Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
		Intent seguent = shadowOf(splash).getNextStartedActivity();
		assertEquals(CalvatoActivity.class.getName(), seguent.getComponent().getClassName());
		assertTrue(splash.isFinishing());

		CalvatoActivity inici = Robolectric.buildActivity(CalvatoActivity.class, seguent).setup().get();
		int[] botons = {R.id.bcuenta, R.id.bcatalogo, R.id.bblog, R.id.buscar, R.id.bcarrito, R.id.bnoticias,
				R.id.bnotasprensa, R.id.bfavoritos, R.id.bsoporte, R.id.binformacion, R.id.b_preferencias};
		for (int id : botons) {
			// The resource entry name is the failure message, so a failing check names the button
			// that has no listener.
			assertTrue(inici.getResources().getResourceEntryName(id), inici.findViewById(id).hasOnClickListeners());
		}
	}
}
