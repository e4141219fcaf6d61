/*
 * Robolectric tests that walk the catalogue screens one at a time. Each step opens an activity
 * from an Intent with obrir, clicks a view or list row, then takes the Intent that was started
 * with seguent and opens its target. Lists and product sheets fill after a delay, so noms and
 * carregada poll through esperar before reading them. Favoritos is static state shared across
 * tests, so the tests that touch it empty it first. Toasts are checked as custom toasts by their
 * text and the text_toast view.
 */
package com.calvato.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

// Feines del catàleg (2 i 19-24): cerca, categories, llistats, filtre, fitxa, ofertes i alerta d'estoc.
@RunWith(RobolectricTestRunner.class)
public class CatalogoTest extends Ajudes {

	@Test
	public void cerca_des_de_inici() {
		CalvatoActivity inici = obrir(CalvatoActivity.class, new Intent());
		((TextView) inici.findViewById(R.id.buscador)).setText("ca");
		// The two-character query "ca" must be refused.
		inici.findViewById(R.id.buscar).performClick();
		assertTrue(toast(inici, R.string.buscador_error));
		// A refused search starts no activity at all, so the next started Intent is null.
		assertEquals(null, shadowOf(inici).getNextStartedActivity());

		((TextView) inici.findViewById(R.id.buscador)).setText("cafetera");
		inici.findViewById(R.id.buscar).performClick();
		// seguent consumes the Intent that the search button started, and obrir builds the result
		// list from it.
		Llistat_prod llista = obrir(Llistat_prod.class, seguent(inici, Llistat_prod.class));
		assertArrayEquals(new String[] {"Cafetera Brío Espresso", "Cafetera Brío Goteo"}, noms(llista, R.id.llista_products, R.id.text_prod));
	}

	@Test
	public void cataleg_de_categories_i_fabricants() {
		CalvatoActivity inici = obrir(CalvatoActivity.class, new Intent());
		// The catalogue button opens the root category level, which is itself a Cat_nivell1.
		inici.findViewById(R.id.bcatalogo).performClick();
		Cat_nivell1 arrel = obrir(Cat_nivell1.class, seguent(inici, Cat_nivell1.class));
		assertArrayEquals(new String[] {"Informática", "Hogar", "Herramientas"}, noms(arrel, R.id.llista_catnivell1, R.id.text1));

		// Informática té subcategories; Portátiles, diversos fabricants; Monitores, un de sol
		Cat_nivell1 info = obrir(Cat_nivell1.class, clicar(arrel, R.id.llista_catnivell1, 0, Cat_nivell1.class));
		assertArrayEquals(new String[] {"Portátiles", "Monitores", "Almacenamiento"}, noms(info, R.id.llista_catnivell1, R.id.text1));
		// Monitores has a single manufacturer, so its click skips the manufacturer level and goes
		// straight to Llistat_prod with parent_id 12 and manufacturer 4 already set.
		Intent monitors = clicar(info, R.id.llista_catnivell1, 1, Llistat_prod.class);
		assertEquals("12", monitors.getStringExtra("parent_id"));
		assertEquals("4", monitors.getStringExtra("manufacturer"));

		// Portátiles has several manufacturers, so its click opens another Cat_nivell1 that lists
		// them.
		Cat_nivell1 fabricants = obrir(Cat_nivell1.class, clicar(info, R.id.llista_catnivell1, 0, Cat_nivell1.class));
		assertArrayEquals(new String[] {"Todos los productos", "Acme", "Brío", "Cíclope"}, noms(fabricants, R.id.llista_catnivell1, R.id.text1));
		assertArrayEquals(new String[] {"4", "2", "1", "1"}, noms(fabricants, R.id.llista_catnivell1, R.id.quantitat_prod));
		// Row 0 is "all products", so row 1 is Acme, which carries manufacturer "1" and parent
		// category 11.
		Intent acme = clicar(fabricants, R.id.llista_catnivell1, 1, Llistat_prod.class);
		assertEquals("11", acme.getStringExtra("parent_id"));
		assertEquals("1", acme.getStringExtra("manufacturer"));
		Llistat_prod llista = obrir(Llistat_prod.class, acme);
		assertArrayEquals(new String[] {"Portátil Acme Lince 14", "Portátil Acme Lince 15"}, noms(llista, R.id.llista_products, R.id.text_prod));
	}

	@Test
	public void inici_des_de_dins_del_cataleg_tanca_els_nivells_oberts() {
		// l'inici que ja és a la pila passa al davant i es tanquen les pantalles de sobre
		Cat_nivell1 arrel = obrir(Cat_nivell1.class, new Intent().putExtra("parent_id", "0").putExtra("ultima", "no"));
		// The result is discarded; the call only waits until the adapter exists so that the
		// following click has rows.
		noms(arrel, R.id.llista_catnivell1, R.id.text1);
		Cat_nivell1 info = obrir(Cat_nivell1.class, clicar(arrel, R.id.llista_catnivell1, 0, Cat_nivell1.class));
		noms(info, R.id.llista_catnivell1, R.id.text1);
		Llistat_prod llista = obrir(Llistat_prod.class, clicar(info, R.id.llista_catnivell1, 1, Llistat_prod.class));
		noms(llista, R.id.llista_products, R.id.text_prod);
		Fitxa_prod fitxa = carregada(obrir(Fitxa_prod.class, clicar(llista, R.id.llista_products, 0, Fitxa_prod.class)));
		// Each deeper screen is checked the same way: menu item 0 returns to the home screen.
		for (Activity a : new Activity[] {info, llista, fitxa}) {
			shadowOf(a).clickMenuItem(0);
			Intent inici = seguent(a, CalvatoActivity.class);
			// The CLEAR_TOP bit is masked out of the flags, so any other flags on the Intent do
			// not affect the check.
			assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, inici.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// The screen also finishes itself, so it does not stay under the home screen.
			assertTrue(a.isFinishing());
		}
	}

	@Test
	public void llistat_de_productes_amb_preus_estoc_estrelles_i_imatge() {
		// The arguments are category 11, manufacturer 0 (all), ordenar "1", ordre "a" and
		// disponibilidad "0", the same values the filter test starts from.
		Llistat_prod llista = obrir(Llistat_prod.class, llistat("11", "0", "1", "a", "0"));
		assertArrayEquals(new String[] {"Portátil Acme Lince 14", "Portátil Acme Lince 15", "Portátil Brío Ultra 13", "Portátil Cíclope Pro 15"},
				noms(llista, R.id.llista_products, R.id.text_prod));
		ListView l = llista.findViewById(R.id.llista_products);
		// Passing a null convertView makes the adapter build a fresh row instead of reusing one.
		View oferta = l.getAdapter().getView(0, null, l);
		// The current price has a space after the euro sign, while the struck-through old price on
		// the next lines has none.
		assertEquals("€ 599.00", text(oferta, R.id.text_preu));
		TextView abans = oferta.findViewById(R.id.text_preu_oferta);
		assertEquals("€649.00", abans.getText().toString());
		assertTrue((abans.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
		// Drawables are identified by the resource id they were created from, because images
		// cannot be compared directly.
		assertEquals(R.drawable.prod_descrip_stock, shadowOf(((ImageView) oferta.findViewById(R.id.image_fletxa)).getDrawable()).getCreatedFromResId());
		assertEquals(R.drawable.prod_descrip_4_stars, shadowOf(((ImageView) oferta.findViewById(R.id.image_rating)).getDrawable()).getCreatedFromResId());
		// Row 3 (Cíclope Pro 15) is out of stock and not on sale, so its row has no old-price view
		// at all.
		View esgotat = l.getAdapter().getView(3, null, l);
		assertEquals("€ 1199.00", text(esgotat, R.id.text_preu));
		assertEquals(null, esgotat.findViewById(R.id.text_preu_oferta));
		assertEquals(R.drawable.prod_descrip_no_stock, shadowOf(((ImageView) esgotat.findViewById(R.id.image_fletxa)).getDrawable()).getCreatedFromResId());
		// la imatge que l'ImageLoader baixa del servidor substitueix el marcador
		final ImageView imatge = oferta.findViewById(R.id.image_prod);
		// The download finishes on another thread, so the test polls until the image view holds a
		// BitmapDrawable.
		esperar(() -> imatge.getDrawable() instanceof BitmapDrawable);
	}

	@Test
	public void producte_amb_quantitat_buida_surt_sense_estoc_al_llistat_i_a_la_fitxa() {
		Llistat_prod llista = obrir(Llistat_prod.class, llistat("13", "0", "1", "a", "0"));
		// The first row of category 13 is the product whose quantity is empty.
		assertEquals("Memoria USB Estela 64 GB", noms(llista, R.id.llista_products, R.id.text_prod)[0]);
		ListView l = llista.findViewById(R.id.llista_products);
		View fila = l.getAdapter().getView(0, null, l);
		assertEquals(R.drawable.prod_descrip_no_stock, shadowOf(((ImageView) fila.findViewById(R.id.image_fletxa)).getDrawable()).getCreatedFromResId());

		Fitxa_prod fitxa = carregada(obrir(Fitxa_prod.class, clicar(llista, R.id.llista_products, 0, Fitxa_prod.class)));
		// On the sheet, the empty quantity is shown as "0" followed by the units string.
		assertEquals("0 " + fitxa.getString(R.string.unidades), text(fitxa, R.id.stock));
		// LinearLayout03 is the row that the alerta helper clicks to open the stock alert dialog,
		// so it must be visible for a product without stock.
		assertEquals(View.VISIBLE, fitxa.findViewById(R.id.LinearLayout03).getVisibility());
	}

	@Test
	public void filtre_ordena_per_nom_descendent_nomes_amb_estoc() {
		Llistat_prod llista = obrir(Llistat_prod.class, llistat("11", "0", "1", "a", "0"));
		noms(llista, R.id.llista_products, R.id.text_prod);
		// The filter button starts Filtro and finishes the list, so the filter must later start a
		// new list.
		llista.findViewById(R.id.boto_titol).performClick();
		Filtro filtre = obrir(Filtro.class, seguent(llista, Filtro.class));
		assertTrue(llista.isFinishing());
		// Each click toggles a check row: sort by name, descending order, only products in stock.
		filtre.findViewById(R.id.linear_chk_nombre).performClick();
		filtre.findViewById(R.id.linear_chk_des).performClick();
		filtre.findViewById(R.id.linear_chk_stock).performClick();
		// In the filter screen the title button applies the choices.
		filtre.findViewById(R.id.boto_titol).performClick();
		Intent nova = seguent(filtre, Llistat_prod.class);
		// With name sorting chosen, ordenar becomes "2", descending becomes ordre "d", and
		// stock-only becomes disponibilidad "1".
		assertEquals("2", nova.getStringExtra("ordenar"));
		assertEquals("d", nova.getStringExtra("ordre"));
		assertEquals("1", nova.getStringExtra("disponibilidad"));
		// Cíclope Pro 15 is out of stock and drops out. The other three sort by name in reverse:
		// Brío Ultra before Acme Lince 15 before Acme Lince 14.
		assertArrayEquals(new String[] {"Portátil Brío Ultra 13", "Portátil Acme Lince 15", "Portátil Acme Lince 14"},
				noms(obrir(Llistat_prod.class, nova), R.id.llista_products, R.id.text_prod));
	}

	@Test
	public void fitxa_de_producte_des_d_una_cerca() {
		// busqueda "0" with a text extra makes the list a search result instead of a category
		// listing.
		Intent i = new Intent().putExtra("busqueda", "0").putExtra("text", "lince 14");
		Llistat_prod cerca = obrir(Llistat_prod.class, i);
		noms(cerca, R.id.llista_products, R.id.text_prod);
		Fitxa_prod fitxa = obrir(Fitxa_prod.class, clicar(cerca, R.id.llista_products, 0, Fitxa_prod.class));
		carregada(fitxa);
		// A product on sale has its title prefixed with the oferta_text string.
		assertEquals(fitxa.getString(R.string.oferta_text) + " Portátil Acme Lince 14", text(fitxa, R.id.titol_prod));
		assertEquals("€599.00", text(fitxa, R.id.text_preu));
		// The percentage is consistent with the 50 euro cut from 649 to 599, about 7.7 percent,
		// shown as 8.
		assertEquals(fitxa.getString(R.string.antes2) + "  €649.00 (-8%)", text(fitxa, R.id.text_preu_offer));
		assertEquals("+12 " + fitxa.getString(R.string.unidades), text(fitxa, R.id.stock));

		Gallery galeria = fitxa.findViewById(R.id.galeria);
		// Clicking the second gallery image opens the photo viewer with all three high-quality
		// photos and starting position 1.
		galeria.performItemClick(galeria.getAdapter().getView(1, null, galeria), 1, 1);
		Intent fotos = seguent(fitxa, Fotos_prod.class);
		assertEquals(3, fotos.getStringArrayExtra("fotos_hq").length);
		assertEquals(1, fotos.getIntExtra("posicio", -1));

		// The comments icon opens the opinion list for this product.
		fitxa.findViewById(R.id.image_comments).performClick();
		Llistat_comentarios opinions = obrir(Llistat_comentarios.class, seguent(fitxa, Llistat_comentarios.class));
		assertArrayEquals(new String[] {"Ana", "Jordi", "Laura"}, noms(opinions, R.id.llistat_comentarios, R.id.text_name));

		// LinearLayout43 opens the product's own category, parent 11.
		fitxa.findViewById(R.id.LinearLayout43).performClick();
		assertEquals("11", seguent(fitxa, Llistat_prod.class).getStringExtra("parent_id"));
		// LinearLayout05 opens the HTML product sheet in VistaWeb, and LinearLayout34 below opens
		// the PDF manual in VistaWeb_PDF.
		fitxa.findViewById(R.id.LinearLayout05).performClick();
		assertEquals("http://tienda.example/fichas/ACM-L14.html", seguent(fitxa, VistaWeb.class).getStringExtra("url"));
		fitxa.findViewById(R.id.LinearLayout34).performClick();
		assertEquals("http://tienda.example/docs/ACM-L14-manual.pdf", seguent(fitxa, VistaWeb_PDF.class).getStringExtra("url"));

		fitxa.findViewById(R.id.b_compartir).performClick();
		// Sharing goes through a chooser, so the real ACTION_SEND Intent is read from the
		// chooser's EXTRA_INTENT.
		Intent compartir = shadowOf(fitxa).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, compartir.getAction());
		assertTrue(compartir.getStringExtra(Intent.EXTRA_TEXT).contains("http://shop.example/prod-p-1.html"));
		fitxa.findViewById(R.id.LinearLayout09).performClick();
		// The mail action is also wrapped in a chooser; its inner Intent has the message/rfc822
		// type and the product name in the body.
		Intent correu = shadowOf(fitxa).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("message/rfc822", correu.getType());
		assertTrue(correu.getStringExtra(Intent.EXTRA_TEXT).contains("Portátil Acme Lince 14"));
	}

	@Test
	public void fitxa_adjunt_gran_pregunta_i_producte_inexistent_es_descatalogat() {
		Fitxa_prod fitxa = carregada(obrir(Fitxa_prod.class, fitxa("1")));
		// For this attachment the click starts nothing at first; it only opens a confirmation
		// dialog whose text includes 12500.
		fitxa.findViewById(R.id.LinearLayout12).performClick();
		assertEquals(null, shadowOf(fitxa).getNextStartedActivity());
		Dialog pregunta = ShadowDialog.getLatestDialog();
		assertTrue(((TextView) pregunta.findViewById(R.id.seguro_confirmar)).getText().toString().contains("12500"));
		// The PDF viewer is started only after the user confirms.
		pregunta.findViewById(R.id.b_confirmar).performClick();
		assertEquals("http://tienda.example/docs/ACM-L14-drivers.pdf", seguent(fitxa, VistaWeb_PDF.class).getStringExtra("url"));

		// For id 999, which matches no product, the sheet finishes itself; the test waits for that
		// and then checks the discontinued-product toast.
		final Fitxa_prod cap = obrir(Fitxa_prod.class, fitxa("999"));
		esperar(() -> cap.isFinishing());
		assertTrue(toast(cap, R.string.producto_descatalogado));
	}

	@Test
	public void oferta_del_dia_i_altres_ofertes() {
		CalvatoActivity inici = obrir(CalvatoActivity.class, new Intent());
		// The bblog button on the home screen opens the deal of the day directly as a product
		// sheet.
		inici.findViewById(R.id.bblog).performClick();
		Fitxa_prod dia = carregada(obrir(Fitxa_prod.class, seguent(inici, Fitxa_prod.class)));
		assertEquals(dia.getString(R.string.oferta_text) + " Robot aspirador Duna R5", text(dia, R.id.titol_prod));
		assertEquals("€249.00", text(dia, R.id.text_preu));

		// LinearLayout36 opens the list of the other offers.
		dia.findViewById(R.id.LinearLayout36).performClick();
		Ofertas_dia altres = obrir(Ofertas_dia.class, seguent(dia, Ofertas_dia.class));
		assertArrayEquals(new String[] {"¡Oferta! Portátil Acme Lince 14", "¡Oferta! Monitor Duna 24 IPS", "¡Oferta! Cafetera Brío Espresso"},
				noms(altres, R.id.llista_products, R.id.text_titol));
		// The third row is the Cafetera Brío Espresso offer, passed on as offerID "504".
		Intent una = clicar(altres, R.id.llista_products, 2, Fitxa_prod.class);
		assertEquals("504", una.getStringExtra("offerID"));
		Fitxa_prod oferta = carregada(obrir(Fitxa_prod.class, una));
		assertEquals(oferta.getString(R.string.oferta_text) + " Cafetera Brío Espresso", text(oferta, R.id.titol_prod));
		assertEquals("€119.00", text(oferta, R.id.text_preu));
		assertEquals("Cafetera espresso Brío con 30 euros de descuento.", text(oferta, R.id.descripcion));
	}

	@Test
	public void alerta_d_estoc_respostes_i_favorit() {
		Favoritos.vaciar();
		// The controller is kept so that the test can pause and resume the same sheet later.
		ActivityController<Fitxa_prod> ctl = Robolectric.buildActivity(Fitxa_prod.class, fitxa("3")).setup();
		Fitxa_prod fitxa = carregada(ctl.get());
		assertEquals(View.VISIBLE, fitxa.findViewById(R.id.LinearLayout03).getVisibility());
		// The nanoTime suffix makes the address new on each run, so the first valid submission is
		// not answered with email_ya_existe.
		String correu = "alerta" + System.nanoTime() + "@prova.example";

		Dialog dlg = alerta(fitxa, "sense-arrova");
		esperar(() -> toast(fitxa, R.string.email_mal_format));
		// A malformed address shows a toast but leaves the dialog open for correction.
		assertTrue(dlg.isShowing());
		dlg.dismiss();

		dlg = alerta(fitxa, correu);
		// A valid address also marks the product as a favourite.
		esperar(() -> toast(fitxa, R.string.favorito));
		assertTrue(toast(fitxa, R.string.alerta_ok));
		assertFalse(dlg.isShowing());
		// The product lands at index 0 of the emptied favourites and is saved to the "Shared"
		// preferences as Product_ID_fav0.
		assertEquals(0, Favoritos.buscar_ID("3"));
		assertEquals("3", fitxa.getSharedPreferences("Shared", 0).getString("Product_ID_fav0", null));

		alerta(fitxa, correu);
		// Sending the same address a second time is reported as already registered.
		esperar(() -> toast(fitxa, R.string.email_ya_existe));

		// En tornar a la fitxa es recarrega el producte, no es torna a enviar l'alerta
		ShadowToast.reset();
		// Toasts are cleared first, so the checks after the resume only see toasts caused by the
		// reload.
		ctl.pause().resume();
		// The reload has finished when the stock text is filled again and the latest dialog is
		// closed.
		esperar(() -> text(fitxa, R.id.stock).length() > 0 && !ShadowDialog.getLatestDialog().isShowing());
		assertFalse(fitxa.isFinishing());
		assertFalse(toast(fitxa, R.string.producto_descatalogado));
		assertEquals(View.VISIBLE, fitxa.findViewById(R.id.LinearLayout03).getVisibility());
	}

	@Test
	public void favorit_treu_el_producte_de_la_fitxa_encara_que_la_llista_canvii() {
		Favoritos.vaciar();
		Product a = new Product();
		a.set_products_id("5");
		// Favourites are seeded in order, with 5 at index 0 and 7 at index 1.
		Favoritos.set_producte(a);
		Product b = new Product();
		b.set_products_id("7");
		Favoritos.set_producte(b);
		Fitxa_prod fitxa = carregada(obrir(Fitxa_prod.class, fitxa("5")));
		View fav = fitxa.findViewById(R.id.image_favoritos);
		fav.performClick();
		fav.performClick();
		// The first click removes 5 and the second adds it back after 7, so it ends at index 1.
		assertEquals(1, Favoritos.buscar_ID("5"));
		// The third click removes 5 from index 1 even though it has moved. That leaves one entry,
		// 7, at index 0, and the preferences are rewritten to match.
		fav.performClick();
		assertEquals(1, Favoritos.get_num_files());
		assertEquals(-1, Favoritos.buscar_ID("5"));
		assertEquals(0, Favoritos.buscar_ID("7"));
		assertEquals("7", fitxa.getSharedPreferences("Shared", 0).getString("Product_ID_fav0", null));
	}

	// ---- ajudes

	private static <T extends Activity> T obrir(Class<T> c, Intent i) {
		// setup() takes the activity through create, start and resume, so its views are laid out
		// before the test reads them.
		return Robolectric.buildActivity(c, i).setup().get();
	}

	private static Intent seguent(Activity a, Class<?> c) {
		// This call consumes the next started Intent; calling it again returns the one after, or
		// fails on null.
		Intent i = shadowOf(a).getNextStartedActivity();
		assertNotNull(i);
		assertEquals(c.getName(), i.getComponent().getClassName());
		return i;
	}

	private static Intent llistat(String cat, String fab, String ordenar, String ordre, String disp) {
		// busqueda "NO" marks a category listing as opposed to a text search.
		return new Intent().putExtra("parent_id", cat).putExtra("busqueda", "NO").putExtra("manufacturer", fab)
				.putExtra("ordenar", ordenar).putExtra("ordre", ordre).putExtra("disponibilidad", disp);
	}

	private static Intent fitxa(String id) {
		// Both extras are "no", so the sheet loads a plain product instead of the deal of the day
		// or similar products.
		return new Intent().putExtra("products_id", id).putExtra("oferta_dia", "no").putExtra("similars", "no");
	}

	private static Fitxa_prod carregada(final Fitxa_prod f) {
		// A non-empty stock field is the sign that the product data has arrived and the sheet has
		// been filled.
		esperar(() -> text(f, R.id.stock).length() > 0);
		return f;
	}

	/** Espera que la llista s'ompli i en torna el text de cada fila. */
	private static String[] noms(Activity a, int llista, int camp) {
		final ListView l = a.findViewById(llista);
		esperar(() -> l.getAdapter() != null);
		String[] r = new String[l.getAdapter().getCount()];
		// Each row is built anew with a null convertView and only the text of view camp is kept.
		for (int i = 0; i < r.length; i++) r[i] = text(l.getAdapter().getView(i, null, l), camp);
		return r;
	}

	private static Intent clicar(Activity a, int llista, int pos, Class<?> c) {
		ListView l = a.findViewById(llista);
		// The row view is built first because performItemClick needs a view as well as the
		// position and id, which are both set to pos here.
		l.performItemClick(l.getAdapter().getView(pos, null, l), pos, pos);
		return seguent(a, c);
	}

	private static Dialog alerta(Activity fitxa, String correu) {
		fitxa.findViewById(R.id.LinearLayout03).performClick();
		// The stock alert row opens a dialog, which is taken as the most recent one shown.
		Dialog dlg = ShadowDialog.getLatestDialog();
		((EditText) dlg.findViewById(R.id.nombre)).setText(correu);
		// bacceder_rec submits the address typed into the nombre field; the checks happen
		// afterwards, through toasts.
		dlg.findViewById(R.id.bacceder_rec).performClick();
		return dlg;
	}

	private static String text(Object v, int id) {
		// The lookup works on both an activity and a row view, so noms and the sheet checks can
		// share this one helper.
		View vista = v instanceof Activity ? ((Activity) v).findViewById(id) : ((View) v).findViewById(id);
		return ((TextView) vista).getText().toString();
	}

	private static boolean toast(Activity a, int missatge) {
		// The match needs both the message text and a custom toast whose layout uses text_toast.
		return ShadowToast.showedCustomToast(a.getString(missatge), R.id.text_toast);
	}
}
