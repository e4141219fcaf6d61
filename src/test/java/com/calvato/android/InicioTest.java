/*
 * Checks the home-screen badges. The last visit is set six days back, the home screen is built,
 * and after its data load each badge must be visible and show how many news posts, new products
 * and offers the shop has since that date.
 */
package com.calvato.android;

import static org.junit.Assert.assertEquals;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InicioTest extends Ajudes {

	// Des de fa sis dies les dades de la botiga tenen 5 noticies, 2 productes nous i 3 ofertes (la insignia en mostra 1).
	@Test
	public void insignies_amb_el_que_es_nou_des_de_la_darrera_entrada() {
		final SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("Shared", 0);
		// Six days of milliseconds are subtracted and formatted as yyyy-MM-dd, then noon is
		// appended to give the date-time stored in ultima_entrada.
		String fa_sis_dies = new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() - 6 * 86400000L));
		prefs.edit().putString("ultima_entrada", fa_sis_dies + " 12:00:00").commit();

		CalvatoActivity inici = Robolectric.buildActivity(CalvatoActivity.class).setup().get();
		// ultima_novedades appearing is the sign that the data load has finished and the badges
		// are set.
		esperar(() -> prefs.contains("ultima_novedades"));

		assertEquals("5", insignia(inici, R.id.notif_blog));
		assertEquals("2", insignia(inici, R.id.notif_novedades));
		assertEquals("1", insignia(inici, R.id.notif_oferta));
	}

	private static String insignia(CalvatoActivity a, int id) {
		TextView t = (TextView) a.findViewById(id);
		assertEquals(View.VISIBLE, t.getVisibility());
		return t.getText().toString();
	}
}
