/*
 * Covers the blog list, information, support, the preference reset, the rate-the-app prompt and
 * the home-screen widget. A shadow replaces AppWidgetManager, so RemoteViews updates reach the
 * views kept for each widget, and tests can read badges and click widget buttons.
 * arrencar_i_valorar and comencat_fa share the static fields darrer_inici and primera_arrencada,
 * so the rating tests can move the first-launch date back. The synchronized partial update lets
 * one test hold the manager lock and keep a background widget update waiting.
 */
package com.calvato.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.TextView;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = NoticiasTest.GinysComUnTelefon.class)
public class NoticiasTest extends Ajudes {

	// Com el gestor de ginys d'un telèfon (Robolectric no en fa res): updateAppWidget per proveïdor
	// substitueix cada giny sencer i partiallyUpdateAppWidget només hi aplica els canvis.
	@Implements(AppWidgetManager.class)
	public static class GinysComUnTelefon extends ShadowAppWidgetManager {
		/**
		 * The per-provider form is turned into the id-array form for every widget that provider
		 * has.
		 */
		@Implementation
		protected void updateAppWidget(ComponentName proveidor, RemoteViews vistes) {
			updateAppWidget(getAppWidgetIds(proveidor), vistes);
		}

		@Implementation
		protected void partiallyUpdateAppWidget(int[] ids, RemoteViews vistes) {
			// Each id goes through the synchronized single-id method, so every widget change waits
			// for the lock.
			for (int id : ids) partiallyUpdateAppWidget(id, vistes);
		}

		// Sincronitzat: mentre un test té el gestor, els altres fils esperen per actualitzar-hi un giny.
		@Implementation
		protected synchronized void partiallyUpdateAppWidget(int id, RemoteViews vistes) {
			// reapply changes the widget's existing view instead of building a new one, so
			// anything the RemoteViews does not touch keeps its state.
			vistes.reapply(RuntimeEnvironment.getApplication(), getViewFor(id));
		}
	}

	private static SharedPreferences prefs(String nom) {
		return RuntimeEnvironment.getApplication().getSharedPreferences(nom, Context.MODE_PRIVATE);
	}

	private static CalvatoActivity inici() {
		return Robolectric.buildActivity(CalvatoActivity.class).setup().get();
	}

	// Prem un botó de la pantalla d'inici i retorna la pantalla que obre.
	private static Intent obrir(CalvatoActivity inici, int boto, Class<?> pantalla) {
		inici.findViewById(boto).performClick();
		// The Intent is only recorded. Tests build the screen from it when they need it.
		Intent i = shadowOf(inici).getNextStartedActivity();
		assertEquals(pantalla.getName(), i.getComponent().getClassName());
		return i;
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static int marca(View fila) {
		// Returns the resource id the read-mark drawable was created from, for comparison with
		// blog_icon_read or blog_icon_no_read.
		return shadowOf(((ImageView) fila.findViewById(R.id.image_llegit)).getDrawable()).getCreatedFromResId();
	}

	private static ListView llista(Intent i) {
		Blog blog = Robolectric.buildActivity(Blog.class, i).setup().get();
		final ListView llista = (ListView) blog.findViewById(R.id.llista_products);
		// Blog sets its adapter after loading, so the list is returned only once the adapter
		// exists.
		esperar(() -> llista.getAdapter() != null);
		return llista;
	}

	@Test
	public void blog_llista_les_noticies_marca_la_llegida_i_obre_l_article() {
		// Llegida en una visita anterior, quan era la primera: en canviar de lloc conserva la marca.
		prefs("Shared").edit().putString("blog_id0", "15").putString("blog_llegit0", "si").commit();
		Intent i = obrir(inici(), R.id.bnoticias, Blog.class);
		ListView llista = llista(i);
		assertEquals(15, llista.getAdapter().getCount());
		// Row 0 is the newest post. It shows unread because the read mark belongs to post 15,
		// which now sits further down.
		View fila = llista.getAdapter().getView(0, null, llista);
		assertEquals("Oferta del día", ((TextView) fila.findViewById(R.id.text_titol)).getText().toString());
		assertEquals(LocalDate.now().format(DateTimeFormatter.ofPattern("dd/MM/yyyy")),
				((TextView) fila.findViewById(R.id.text_data)).getText().toString());
		assertEquals(R.drawable.blog_icon_no_read, marca(fila));
		// Row 2 keeps the read mark stored for post 15.
		assertEquals(R.drawable.blog_icon_read, marca(llista.getAdapter().getView(2, null, llista)));
		String llarg = ((TextView) llista.getAdapter().getView(3, null, llista).findViewById(R.id.text_cont)).getText().toString();
		// Long content is cut: 150 characters plus three dots give 153.
		assertEquals(153, llarg.length());
		assertTrue(llarg.endsWith("..."));

		Blog blog = (Blog) llista.getContext();
		// Opening row 0 stores its post id 17 and "si" in slot 0 and starts VistaWeb_share with
		// the post URL.
		llista.performItemClick(fila, 0, 0);
		Intent article = shadowOf(blog).getNextStartedActivity();
		assertEquals(VistaWeb_share.class.getName(), article.getComponent().getClassName());
		assertEquals("http://www.webshop.example/blog/noticia-17.html", article.getStringExtra("url"));
		// Slot 0 is rewritten with the opened post, replacing the id 15 stored at the start.
		assertEquals("17", prefs("Shared").getString("blog_id0", null));
		assertEquals("si", prefs("Shared").getString("blog_llegit0", null));
		ListView altra_vegada = llista(i);
		// A fresh list now shows row 0 as read.
		assertEquals(R.drawable.blog_icon_read, marca(altra_vegada.getAdapter().getView(0, null, altra_vegada)));

		VistaWeb_share web = Robolectric.buildActivity(VistaWeb_share.class, article).setup().get();
		assertEquals("Blog", text(web, R.id.text_titol));
		web.findViewById(R.id.boto_titol).performClick();
		// The share button starts a chooser whose inner Intent, under EXTRA_INTENT, carries the
		// URL as EXTRA_TEXT.
		Intent compartir = shadowOf(web).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("http://www.webshop.example/blog/noticia-17.html", compartir.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void blog_amb_menys_files_que_espais_mostra_les_que_hi_ha() {
		// Les altres ofertes vigents: la botiga en té tres, menys que els quinze espais de lectura.
		ListView llista = llista(new Intent(RuntimeEnvironment.getApplication(), Blog.class).putExtra("boto", "ofertas"));
		// Three rows, although the screen has fifteen reading slots.
		assertEquals(3, llista.getAdapter().getCount());
		assertEquals("Otras ofertas vigentes", text((Blog) llista.getContext(), R.id.text_titol));
	}

	@Test
	public void informacion_mostra_els_textos_i_obre_les_condicions() {
		Informacion info = Robolectric.buildActivity(Informacion.class, obrir(inici(), R.id.binformacion, Informacion.class)).setup().get();
		assertEquals("Información", text(info, R.id.text_titol));
		assertEquals("Condiciones", text(info, R.id.text_condiciones));
		info.findViewById(R.id.b_cond_generales).performClick();
		Intent web = shadowOf(info).getNextStartedActivity();
		assertEquals(VistaWeb.class.getName(), web.getComponent().getClassName());
		// The conditions button opens the plain VistaWeb with the general conditions page.
		assertEquals("http://store.example/condiciones-generales-mobile.php", web.getStringExtra("url"));
		VistaWeb vista = Robolectric.buildActivity(VistaWeb.class, web).setup().get();
		assertEquals("Condiciones generales", text(vista, R.id.text_titol));
	}

	@Test
	public void soporte_mostra_el_titol_i_el_text() {
		Soporte soporte = Robolectric.buildActivity(Soporte.class, obrir(inici(), R.id.bsoporte, Soporte.class)).setup().get();
		assertEquals("Soporte", text(soporte, R.id.text_titol));
		assertEquals("Atención al cliente", text(soporte, R.id.text_soporte_titol));
		assertTrue(text(soporte, R.id.text_soporte).startsWith("¿Tienes alguna duda"));
	}

	@Test
	public void borrar_preferencias_buida_les_preferencies() {
		// A session and a read mark are stored first, so the reset has something to remove.
		prefs("Shared").edit().putString("Usuari", "anna@example.com").putString("blog_llegit0", "si").commit();
		ActivityController<CalvatoActivity> inici = Robolectric.buildActivity(CalvatoActivity.class).setup();
		esperar(() -> prefs("Shared").contains("ultima_novedades"));
		inici.get().findViewById(R.id.b_preferencias).performClick();
		// The button empties the whole Shared file, not just the session.
		assertTrue(prefs("Shared").getAll().isEmpty());
		// Surt de la pantalla i hi torna: sense data de la darrera entrada, l'inici segueix i amaga les insígnies.
		inici.pause().resume();
		// With ultima_entrada gone, the blog badge is GONE instead of showing a count.
		assertEquals(View.GONE, inici.get().findViewById(R.id.notif_blog).getVisibility());
	}

	/**
	 * The home screen built by the latest arrencar_i_valorar, kept so a test can read what the
	 * rating dialog started from it.
	 */
	private static CalvatoActivity darrer_inici;

	// El diàleg de valorar que obre aquesta arrencada de la pantalla d'inici, o null si no en surt cap.
	private static AlertDialog arrencar_i_valorar() {
		AlertDialog abans = ShadowAlertDialog.getLatestAlertDialog();
		darrer_inici = inici();
		AlertDialog ara = ShadowAlertDialog.getLatestAlertDialog();
		// A dialog counts only if setup produced a new AlertDialog that is still showing.
		// Comparing with the one from before ignores an older dialog.
		return ara == abans || !ara.isShowing() ? null : ara;
	}

	private static void premer(AlertDialog dialeg, int boto) {
		dialeg.getButton(boto).performClick();
		// Clicks a dialog button and waits until the dialog has closed.
		esperar(() -> !dialeg.isShowing());
	}

	/**
	 * The first-launch time recorded by the first start in comencat_fa, used as the base that
	 * later calls shift back.
	 */
	private static long primera_arrencada;

	// Fa com si la primera arrencada fos fa tants dies (pel rellotge de l'app) i ja se n'haguessin fet tantes.
	private static void comencat_fa(int dies, long engegades) {
		// With no first launch recorded yet, one start of the home screen records it in the
		// apprater file.
		if (!prefs("apprater").contains("date_firstlaunch")) {
			arrencar_i_valorar();
			primera_arrencada = prefs("apprater").getLong("date_firstlaunch", 0);
		}
		// Example: dies 4 shifts the first launch back 4 * 24 * 3600 * 1000 = 345600000 ms.
		// launch_count is overwritten, not added to.
		prefs("apprater").edit().putLong("date_firstlaunch", primera_arrencada - dies * 24L * 3600 * 1000)
				.putLong("launch_count", engegades).commit();
	}

	@Test
	public void valorar_demana_despres_de_prou_engegades_i_obre_la_botiga() {
		// With 5 launches four days back, the next start shows nothing and the one after shows the
		// dialog.
		comencat_fa(4, 5);
		assertNull(arrencar_i_valorar());
		AlertDialog dialeg = arrencar_i_valorar();
		assertNotNull(dialeg);
		// The positive button opens the store page of the app's own package with ACTION_VIEW.
		// After that the prompt does not return.
		premer(dialeg, AlertDialog.BUTTON_POSITIVE);
		Intent botiga = shadowOf(darrer_inici).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, botiga.getAction());
		assertEquals("market://details?id=com.calvato.android", botiga.getDataString());
		assertNull(arrencar_i_valorar());
	}

	@Test
	public void valorar_espera_prou_dies_mes_tard_torna_i_mai_calla() {
		// Twenty launches are not enough when only one day has passed.
		comencat_fa(1, 20);
		assertNull(arrencar_i_valorar());
		comencat_fa(4, 20);
		// The neutral button postpones, so the next start asks again.
		premer(arrencar_i_valorar(), AlertDialog.BUTTON_NEUTRAL);
		// The negative button stops the prompt, and the next start shows none.
		premer(arrencar_i_valorar(), AlertDialog.BUTTON_NEGATIVE);
		assertNull(arrencar_i_valorar());
	}

	private static View giny(int id, int vista) {
		// Finds a view inside the view tree the shadow manager keeps for that widget.
		return shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication())).getViewFor(id).findViewById(vista);
	}

	// Prem un botó del giny: ha d'obrir la pantalla indicada amb l'identificador del giny.
	private static Intent premer(int id, int boto, Class<?> pantalla) {
		giny(id, boto).performClick();
		// Widget buttons start activities outside any activity, so the Intent is read from the
		// application shadow.
		Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertNotNull("el botó no obre res", i);
		assertEquals(pantalla.getName(), i.getComponent().getClassName());
		// Every button except the logo must pass the widget id as appWidgetId.
		if (pantalla != Splash.class) assertEquals(id, i.getIntExtra("appWidgetId", 0));
		return i;
	}

	@Test
	public void giny_mostra_les_insignies_i_els_botons_segueixen_obrint_les_pantalles() {
		ShadowAppWidgetManager ginys = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()));
		// Full updates rebuild the views, so the test sees what the provider sends rather than
		// earlier leftovers.
		ginys.setAlwaysRecreateViewsDuringUpdate(true);
		// The last-seen values are stored before the widget exists, so its first update computes
		// the badges from them.
		prefs("Shared").edit().putString("ultima_blog", "13").putString("ultima_novedades", "49").commit();
		final int id = ginys.createWidget(Widget_blog.class, R.layout.widget_blog);
		esperar(() -> giny(id, R.id.notif_blog).getVisibility() == View.VISIBLE);
		assertEquals("15", ((TextView) giny(id, R.id.notif_blog)).getText().toString());
		assertEquals("50", ((TextView) giny(id, R.id.notif_novedades)).getText().toString());
		assertEquals("1", ((TextView) giny(id, R.id.notif_oferta)).getText().toString());
		premer(id, R.id.logowidget, Splash.class);

		// Opening the blog from the widget hides the blog badge and stores 0 in ultima_blog. The
		// new-products badge stays.
		ListView llista = llista(premer(id, R.id.wid_im_blog, Blog.class));
		assertEquals(15, llista.getAdapter().getCount());
		assertEquals(View.GONE, giny(id, R.id.notif_blog).getVisibility());
		assertEquals(View.VISIBLE, giny(id, R.id.notif_novedades).getVisibility());
		// The stored 0 is the reset that goes with the hidden badge.
		assertEquals("0", prefs("Shared").getString("ultima_blog", null));

		// Setting up Novedades hides its badge.
		Robolectric.buildActivity(Novedades.class, premer(id, R.id.wid_im_nov, Novedades.class)).setup();
		assertEquals(View.GONE, giny(id, R.id.notif_novedades).getVisibility());
		Intent oferta = premer(id, R.id.wid_im_offer, Fitxa_prod.class);
		// The offer button marks its Intent with oferta_dia, and setting up that product sheet
		// hides the offer badge.
		assertEquals("si", oferta.getStringExtra("oferta_dia"));
		Robolectric.buildActivity(Fitxa_prod.class, oferta).setup();
		assertEquals(View.GONE, giny(id, R.id.notif_oferta).getVisibility());
		// After several updates the buttons still open their screens.
		premer(id, R.id.wid_im_blog, Blog.class);
		premer(id, R.id.logowidget, Splash.class);
	}

	private static String insignia_blog(int id) {
		return ((TextView) giny(id, R.id.notif_blog)).getText().toString();
	}

	// El servei del giny demana les insígnies fora del fil principal: quan onStart torna, el giny encara no ha
	// canviat (el test té el gestor de ginys); després mostra les noves i tots els botons segueixen obrint.
	@Test
	public void servei_del_giny_actualitza_en_segon_pla_i_els_botons_segueixen_obrint_les_pantalles() {
		ShadowAppWidgetManager ginys = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()));
		ginys.setAlwaysRecreateViewsDuringUpdate(true);
		final int id = ginys.createWidget(Widget_blog.class, R.layout.widget_blog);
		esperar(() -> prefs("Shared").contains("ultima_novedades"));
		// A new widget shows 2 on the blog badge from data the app has already loaded.
		assertEquals("2", insignia_blog(id));
		// Moving the last visit six days back and resetting ultima_blog should make the next
		// update count 5 posts.
		prefs("Shared").edit().putString("ultima_entrada", LocalDate.now().minusDays(6) + " 12:00:00").putString("ultima_blog", "0").commit();
		Intent encarrec = new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {id});
		// The synchronized single-id update locks this same shadow object, so while the test holds
		// it no other thread can change the widget.
		synchronized (ginys) {
			Robolectric.buildService(UpdateWidgetService.class, encarrec).create().startCommand(0, 1);
			// If the service updated on this thread, the reentrant lock would let the change
			// through and this check would see a new value.
			assertEquals("2", insignia_blog(id));
		}
		// Once the lock is released, the update made off the main thread goes through and the
		// badge shows 5.
		esperar(() -> "5".equals(insignia_blog(id)));
		premer(id, R.id.logowidget, Splash.class);
		premer(id, R.id.wid_im_blog, Blog.class);
		premer(id, R.id.wid_im_nov, Novedades.class);
		assertEquals("si", premer(id, R.id.wid_im_offer, Fitxa_prod.class).getStringExtra("oferta_dia"));
	}
}
