/*
 * Robolectric tests that drive the app's screens against the store substitute started by Ajudes.
 * They cover the new-products list, the cart total rules, checkout and favourites. Carts and
 * favourites are seeded by writing "Shared" preferences keys directly, screens are built with
 * buildActivity, and background loads are awaited with esperar. Money figures are checked as
 * displayed text, so a formatting change breaks assertions just as a rule change does.
 */
package com.calvato.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

// Novetats, carrito (regles dels totals), compra i favorits contra el substitut de la botiga.
@RunWith(RobolectricTestRunner.class)
public class CarritoTest extends Ajudes {

	/**
	 * Thumbnail address written for every seeded cart row and favourite; one favourites test
	 * appends ?0 or ?1 to tell the slots apart.
	 */
	private static final String IMATGE = "http://tienda.example/images/p7_1_mini.png";

	@Before
	public void reiniciar() {
		// Carrito and Favoritos keep static state across tests in the same JVM, so each test
		// starts from empty lists. Transport 0 is normal shipping and payment 1 is transfer, as
		// the urgent and cash-on-delivery tests assert.
		Carrito.vaciar();
		Carrito.set_transport(0);
		Carrito.set_pagament(1);
		Favoritos.vaciar();
	}

	// ---- Novetats

	@Test
	public void novetats_des_de_l_inici_amb_marques_i_actualitzar() {
		// Saves one favourite before the home screen opens, so the list can have a row with the
		// filled heart.
		favorits("5");
		CalvatoActivity inici = Robolectric.buildActivity(CalvatoActivity.class).setup().get();
		// The button only starts Novedades; obrir then builds that activity from the captured
		// intent.
		inici.findViewById(R.id.bnotasprensa).performClick();
		Novedades nov = obrir(Novedades.class, shadowOf(inici).getNextStartedActivity());
		ListView lv = nov.findViewById(R.id.llista_products);
		// The list gets its adapter only after the background load, so rows are read after this
		// wait.
		esperar(() -> lv.getAdapter() != null);
		View primera = fila(lv, 0);
		assertEquals("Portátil Acme Lince 15", text(primera, R.id.text_prod));
		assertEquals("€ 749.00", text(primera, R.id.text_preu));
		assertEquals(R.drawable.hoy, imatge(primera, R.id.image_new_today));
		assertEquals(R.drawable.prod_descrip_fav_off, imatge(primera, R.id.image_favoritos));
		View monitor = fila(lv, posicio(lv, "Monitor Duna 24 IPS"));
		assertEquals("€ 159.90", text(monitor, R.id.text_preu));
		// The two price views use different formats: text_preu has a space after the euro sign,
		// text_preu_oferta has none.
		assertEquals("€179.90", text(monitor, R.id.text_preu_oferta));
		assertEquals(R.drawable.prod_descrip_offer, imatge(monitor, R.id.image_prod_event));
		assertEquals(R.drawable.prod_descrip_fav_on, imatge(monitor, R.id.image_favoritos));
		assertEquals(R.drawable.prod_descrip_stock, imatge(monitor, R.id.image_fletxa));
		assertEquals(R.drawable.prod_descrip_5_stars, imatge(monitor, R.id.image_rating));

		// Menu item 1 refreshes: the screen finishes and starts a new Novedades, which must load
		// the same number of rows.
		shadowOf(nov).clickMenuItem(1);
		assertTrue(nov.isFinishing());
		Novedades altra = obrir(Novedades.class, shadowOf(nov).getNextStartedActivity());
		ListView lv2 = altra.findViewById(R.id.llista_products);
		esperar(() -> lv2.getAdapter() != null);
		assertEquals(lv.getAdapter().getCount(), lv2.getAdapter().getCount());
	}

	@Test
	public void novetats_amb_un_producte_de_quantitat_buida_el_mostren_sense_estoc() {
		// Opened directly with the "boto" extra set to "calvato" instead of from the home screen.
		Novedades nov = obrir(Novedades.class, new Intent().putExtra("boto", "calvato"));
		ListView lv = nov.findViewById(R.id.llista_products);
		esperar(() -> lv.getAdapter() != null);
		// A product whose quantity is empty at the store gets the no-stock arrow.
		assertEquals(R.drawable.prod_descrip_no_stock, imatge(fila(lv, posicio(lv, "Memoria USB Estela 64 GB")), R.id.image_fletxa));
	}

	// ---- Carrito

	@Test
	public void afegir_des_de_la_fitxa_i_canviar_el_carrito() {
		// Adds product 7 twice and product 10 once through the product page, each click confirmed
		// by a toast, giving 3 units in Num_productes.
		afegir_des_de_la_fitxa("7", 2);
		afegir_des_de_la_fitxa("10", 1);
		assertEquals(3, prefs().getInt("Num_productes", 0));
		Carrito.vaciar();	// en tornar a obrir l'app, el carrito es recupera de "Shared"

		// The cart reloads from preferences: row 0 has 2 units at 89.95, shown as 179.9.
		Llistat_prod_carrito c = obrir_carrito();
		ListView lv = c.findViewById(R.id.llista_products_carrito);
		assertEquals(2, lv.getAdapter().getCount());
		View f = fila(lv, 0);
		assertEquals("2", text(f, R.id.text_stock));
		assertEquals("179.9", text(f, R.id.text_preu));
		// Plus raises the row to 3 units (3 × 89.95 = 269.85) and the subtotal to 269.85 + 39.90 =
		// 309.75.
		f.findViewById(R.id.image_mes).performClick();
		assertEquals("3", text(f, R.id.text_stock));
		assertEquals("269.85", text(f, R.id.text_preu));
		assertEquals(c.getString(R.string.subtotal) + " €309.75", text(c, R.id.text_subtotal_final));
		f.findViewById(R.id.image_menys).performClick();
		f.findViewById(R.id.image_menys).performClick();
		assertEquals("1", text(f, R.id.text_stock));
		// At 1 unit, minus is refused with the unitats_minimes toast, and Num_productes has
		// dropped to 1 + 1 = 2.
		f.findViewById(R.id.image_menys).performClick();
		assertEquals("1", text(f, R.id.text_stock));
		assertEquals(c.getString(R.string.unitats_minimes), toast());
		assertEquals(2, prefs().getInt("Num_productes", 0));

		// Removing a row restarts the cart screen, and the remaining product 10 moves to slot 0 in
		// preferences.
		f.findViewById(R.id.b_eliminar).performClick();
		c = obrir_carrito(shadowOf(c).getNextStartedActivity());
		lv = c.findViewById(R.id.llista_products_carrito);
		assertEquals(1, lv.getAdapter().getCount());
		assertEquals("10", prefs().getString("Product_ID0", ""));

		// Emptying restarts a cart screen with no list view at all, and both Num_files and the
		// static count drop to 0.
		c.findViewById(R.id.b_vaciar).performClick();
		c = obrir_carrito(shadowOf(c).getNextStartedActivity());
		assertNull(c.findViewById(R.id.llista_products_carrito));
		assertEquals(0, prefs().getInt("Num_files", -1));
		assertEquals(0, Carrito.get_num_files());
	}

	@Test
	public void ports_per_pes_i_distribuidors_normal_i_urgent() {
		// fins a 1 kg (els pesos s'arrodoneixen amunt): 4.13 + IVA
		carrito(new String[] {"7", "89.95", "40", "0.1", "1", "2"});
		Llistat_prod_carrito c = obrir_carrito();
		// 4.13 × 1.21 = 4.9973, shown as 5.0. The total is 179.9 + 5.0 = 184.9, and 184.9 / 1.21 =
		// 152.81 without IVA.
		assertTotals(c, "179.9", "5.0", "184.9", "152.81");

		// dos distribuïdors, 3 kg: 2 x 6.57 + IVA
		carrito(new String[] {"7", "89.95", "40", "0.1", "1", "1"}, new String[] {"10", "39.90", "15", "1.9", "2", "1"});
		c = obrir_carrito();
		// 2 × 6.57 = 13.14, and × 1.21 = 15.8994, shown as 15.9. The subtotal is 89.95 + 39.90 =
		// 129.85.
		assertTotals(c, "129.85", "15.9", "145.75", "120.45");

		// més de 20 kg: 10.2 + 0.46 per kg de més, + IVA; urgent: 8.2 per distribuïdor + 0.54 per kg, + IVA
		carrito(new String[] {"15", "189.00", "2", "32", "2", "1"});
		c = obrir_carrito();
		// 32 kg is 12 kg over 20: 10.2 + 12 × 0.46 = 15.72, and × 1.21 = 19.02. The total is 189.0
		// + 19.02 = 208.02.
		assertTotals(c, "189.0", "19.02", "208.02", "171.92");
		// Clicking the urgent row sets transport 1 and recomputes at once: 8.2 + 32 × 0.54 =
		// 25.48, and × 1.21 = 30.83.
		c.findViewById(R.id.linear_chk_urgente).performClick();
		assertEquals(1, Carrito.get_transport());
		assertTotals(c, "189.0", "30.83", "219.83", "181.68");
	}

	@Test
	public void contra_reembolso_amb_recarrec_i_refusos() {
		carrito(new String[] {"7", "89.95", "40", "0.1", "1", "2"});
		Llistat_prod_carrito c = obrir_carrito();
		// Cash on delivery is payment 2; one distributor and normal shipping allow it here.
		c.findViewById(R.id.linear_chk_contra).performClick();
		assertEquals(2, Carrito.get_pagament());
		// 5 % del total (184.9) + 1.5, + IVA
		assertEquals(c.getString(R.string.gastos_extra) + " €13.0", text(c, R.id.text_gastos_contra_final));
		assertEquals(c.getString(R.string.total) + " €197.9", text(c, R.id.text_total_final));

		// l'urgent no admet contra reembolso: passa a transferència
		c.findViewById(R.id.linear_chk_urgente).performClick();
		assertEquals(c.getString(R.string.contra_no_urgent), toast());
		assertEquals(1, Carrito.get_pagament());
		assertEquals(View.VISIBLE, c.findViewById(R.id.image_transfer).getVisibility());
		assertEquals(View.GONE, c.findViewById(R.id.text_gastos_contra_final).getVisibility());
		// The 0.2 kg cart counts as 1 kg: 8.2 + 0.54 = 8.74, and × 1.21 = 10.58. No surcharge is
		// added.
		assertTotals(c, "179.9", "10.58", "190.48", "157.42");
		ShadowToast.reset();
		// Choosing cash on delivery again while urgent is set is refused with the same toast, and
		// its check image stays hidden.
		c.findViewById(R.id.linear_chk_contra).performClick();
		assertEquals(c.getString(R.string.contra_no_urgent), toast());
		assertEquals(View.INVISIBLE, c.findViewById(R.id.image_contra).getVisibility());

		// diversos distribuïdors
		carrito(new String[] {"7", "89.95", "40", "0.1", "1", "1"}, new String[] {"10", "39.90", "15", "1.9", "2", "1"});
		// Reset by hand because the earlier part of this test left transport on urgent.
		Carrito.set_transport(0);
		c = obrir_carrito();
		c.findViewById(R.id.linear_chk_contra).performClick();
		// Two distributors refuse cash on delivery with a different toast, contra_no.
		assertEquals(c.getString(R.string.contra_no), toast());
		assertEquals(1, Carrito.get_pagament());

		// recàrrec mínim: 3.31 + 1.5, + IVA
		carrito(new String[] {"10", "39.90", "15", "1.9", "2", "1"});
		c = obrir_carrito();
		c.findViewById(R.id.linear_chk_contra).performClick();
		// Subtotal plus shipping is 51.76 − 5.82 = 45.94, and 5 % of that is about 2.30, below the
		// 3.31 minimum. So 3.31 + 1.5 = 4.81, and × 1.21 = 5.82.
		assertEquals(c.getString(R.string.gastos_extra) + " €5.82", text(c, R.id.text_gastos_contra_final));
		assertEquals(c.getString(R.string.total) + " €51.76", text(c, R.id.text_total_final));
	}

	@Test
	public void contra_desat_amb_diversos_distribuidors_passa_a_transferencia_sense_recarrec() {
		// A saved cash-on-delivery choice is checked when the cart opens. Two distributors switch
		// it to transfer with a toast, and the totals match the plain two-distributor case.
		Carrito.set_pagament(2);
		carrito(new String[] {"7", "89.95", "40", "0.1", "1", "1"}, new String[] {"10", "39.90", "15", "1.9", "2", "1"});
		Llistat_prod_carrito c = obrir_carrito();
		assertEquals(c.getString(R.string.contra_no), toast());
		assertEquals(1, Carrito.get_pagament());
		assertEquals(View.VISIBLE, c.findViewById(R.id.image_transfer).getVisibility());
		assertTotals(c, "129.85", "15.9", "145.75", "120.45");
	}

	// ---- Comprar

	@Test
	public void comprar_valida_entra_i_el_pagament_buida_el_carrito() {
		// sense sessió: Loguin; els preus i l'estoc es posen al dia
		carrito(new String[] {"7", "1.00", "99", "0.1", "1", "2"});
		Llistat_prod_carrito c = obrir_carrito();
		// The title button buys. Without a session it starts Loguin, and the saved price 1.00 and
		// stock 99 are first replaced by the store's 89.95 and 40.
		c.findViewById(R.id.boto_titol).performClick();
		Intent loguin = esperar_inici(c);
		assertEquals(Loguin.class.getName(), loguin.getComponent().getClassName());
		assertEquals("89.95", prefs().getString("Product_price0", ""));
		assertEquals("40", prefs().getString("Product_stock0", ""));

		// amb sessió i més unitats que estoc: confirmació, i després el pagament
		sessio();
		// 3 units of a product with stock 2 raise a confirmation dialog instead of going straight
		// to payment.
		carrito(new String[] {"15", "189.00", "2", "32", "2", "3"});
		c = obrir_carrito();
		c.findViewById(R.id.boto_titol).performClick();
		esperar(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.b_confirmar) != null);
		Dialog dlg = ShadowDialog.getLatestDialog();
		dlg.findViewById(R.id.b_confirmar).performClick();
		Intent pagament = shadowOf(c).getNextStartedActivity();
		assertEquals(VistaWeb_checkout.class.getName(), pagament.getComponent().getClassName());
		// The checkout address carries the encoded mail, Clau as ID, Customer_ID as cID, the
		// products as id_units (15_3), and ship and pay from Carrito.
		assertEquals("https://store.shop.example/ws.php?function=checkoutStartAndroid&email=cliente%40tienda.example&ID=abc&cID=1"
				+ "&prods=15_3&ship=0&pay=1", pagament.getStringExtra("url"));

		VistaWeb_checkout web = obrir(VistaWeb_checkout.class, pagament);
		WebView wv = web.findViewById(R.id.web_view);
		WebViewClient client = shadowOf(wv).getWebViewClient();
		String exit = "http://www.webshop.example/checkout_success_mobile.php";
		wv.loadUrl(exit);
		// onPageFinished is called by hand for the success page, which empties the cart both in
		// memory and in preferences.
		client.onPageFinished(wv, exit);
		assertEquals(0, Carrito.get_num_files());
		assertEquals(0, prefs().getInt("Num_files", -1));
		// After payment, the title button leads to MiCuenta.
		web.findViewById(R.id.boto_titol).performClick();
		assertEquals(MiCuenta.class.getName(), shadowOf(web).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void comprar_envia_el_correu_codificat_i_per_https() {
		sessio();
		prefs().edit().putString("Mail", "cliente+compras@tienda.example").commit();
		carrito(new String[] {"7", "89.95", "40", "0.1", "1", "1"});
		Llistat_prod_carrito c = obrir_carrito();
		c.findViewById(R.id.boto_titol).performClick();
		Intent pagament = esperar_inici(c);
		// The plus sign and at sign of the saved mail reach the query as %2B and %40.
		assertEquals("https://store.shop.example/ws.php?function=checkoutStartAndroid&email=cliente%2Bcompras%40tienda.example&ID=abc&cID=1"
				+ "&prods=7_1&ship=0&pay=1", pagament.getStringExtra("url"));
	}

	@Test
	public void comprar_un_producte_de_quantitat_buida_demana_confirmacio() {
		sessio();
		// Stock 0 with 1 unit still asks for confirmation; the stored stock stays "0" and the row
		// is kept.
		carrito(new String[] {"16", "12.90", "0", "0.05", "1", "1"});
		Llistat_prod_carrito c = obrir_carrito();
		c.findViewById(R.id.boto_titol).performClick();
		esperar(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.b_confirmar) != null);
		assertEquals("0", prefs().getString("Product_stock0", ""));
		assertEquals(1, Carrito.get_num_files());
	}

	@Test
	public void comprar_treu_els_productes_que_la_botiga_ja_no_te() {
		sessio();
		// Ids 9998 and 9999 are interleaved with products 7 and 10, to check that removal keeps
		// the order and compacts the slots.
		carrito(new String[] {"9998", "5.00", "9", "0.1", "1", "1"}, new String[] {"7", "89.95", "40", "0.1", "1", "1"},
				new String[] {"9999", "5.00", "9", "0.1", "1", "1"}, new String[] {"10", "39.90", "15", "1.9", "2", "1"});
		Llistat_prod_carrito c = obrir_carrito();
		c.findViewById(R.id.boto_titol).performClick();
		// After the no_existeix_producte toast the cart screen restarts itself, holding 7 and 10
		// in slots 0 and 1.
		Intent de_nou = esperar_inici(c);
		assertEquals(c.getString(R.string.no_existeix_producte), toast());
		assertEquals(Llistat_prod_carrito.class.getName(), de_nou.getComponent().getClassName());
		assertEquals(2, Carrito.get_num_files());
		assertEquals("7", Carrito.get_producte(0).get_products_id());
		assertEquals("10", Carrito.get_producte(1).get_products_id());
		assertEquals("7", prefs().getString("Product_ID0", ""));
		assertEquals("10", prefs().getString("Product_ID1", ""));
		assertEquals(2, prefs().getInt("Num_files", 0));
	}

	@Test
	public void comprar_amb_resposta_no_valida_no_buida_el_carrito() {
		// un identificador que fa respondre al servei una pàgina HTML, no XML
		carrito(new String[] {"7&function=insertRMA", "89.95", "40", "0.1", "1", "1"});
		Llistat_prod_carrito c = obrir_carrito();
		c.findViewById(R.id.boto_titol).performClick();
		// Waits for the xml_error toast; the cart stays as it was and no screen is started.
		esperar(() -> c.getString(R.string.xml_error).equals(toast()));
		assertEquals(1, Carrito.get_num_files());
		assertEquals(1, prefs().getInt("Num_files", 0));
		assertNull(shadowOf(c).getNextStartedActivity());
	}

	// ---- Favorits

	@Test
	public void favorits_des_de_la_fitxa_llista_treure_i_buidar() {
		Fitxa_prod fitxa = obrir_fitxa("7");
		ImageView cor = fitxa.findViewById(R.id.image_favoritos);
		// The heart toggles: the first click adds with the favorito toast, the second removes (0
		// saved), and the third adds again.
		cor.performClick();
		assertEquals(fitxa.getString(R.string.favorito), toast());
		cor.performClick();
		assertEquals(fitxa.getString(R.string.favorito_eliminar), toast());
		assertEquals(0, prefs().getInt("Num_favoritos", -1));
		cor.performClick();
		obrir_fitxa("10").findViewById(R.id.image_favoritos).performClick();
		assertEquals(2, prefs().getInt("Num_favoritos", 0));

		// Opened from the home button, which loads the saved favourites. Row 0 is product 7,
		// because it was added first.
		Llistat_prod_favoritos f = obrir_favorits(null);
		ListView lv = f.findViewById(R.id.llista_products_favoritos);
		assertEquals(2, lv.getAdapter().getCount());
		assertEquals("Disco SSD Estela 1 TB", text(fila(lv, 0), R.id.text_prod));
		assertEquals("€89.95", text(fila(lv, 0), R.id.text_preu));
		fila(lv, 0).findViewById(R.id.b_eliminar).performClick();
		f = obrir_favorits(shadowOf(f).getNextStartedActivity());
		lv = f.findViewById(R.id.llista_products_favoritos);
		assertEquals(1, lv.getAdapter().getCount());
		assertEquals("Cafetera Brío Goteo", text(fila(lv, 0), R.id.text_prod));
		assertEquals("10", prefs().getString("Product_ID_fav0", ""));

		// On this screen the title button empties the favourites and restarts the screen with no
		// list.
		f.findViewById(R.id.boto_titol).performClick();
		f = obrir_favorits(shadowOf(f).getNextStartedActivity());
		assertNull(f.findViewById(R.id.llista_products_favoritos));
		assertEquals(0, Favoritos.get_num_files());
		assertEquals(0, prefs().getInt("Num_favoritos", -1));
	}

	@Test
	public void favorits_que_la_botiga_ja_no_te_es_treuen() {
		// The unknown ids 9998 and 9999 are dropped with the no_existeix_favorito toast, and 7 and
		// 10 are compacted into slots 0 and 1.
		favorits("9998", "7", "9999", "10");
		Llistat_prod_favoritos f = obrir_favorits(null);
		assertEquals(f.getString(R.string.no_existeix_favorito), toast());
		assertEquals(2, ((ListView) f.findViewById(R.id.llista_products_favoritos)).getAdapter().getCount());
		assertEquals(2, Favoritos.get_num_files());
		assertEquals("7", Favoritos.get_producte(0).get_products_id());
		assertEquals("10", Favoritos.get_producte(1).get_products_id());
		assertEquals("7", prefs().getString("Product_ID_fav0", ""));
		assertEquals("10", prefs().getString("Product_ID_fav1", ""));
		assertEquals(2, prefs().getInt("Num_favoritos", 0));
	}

	@Test
	public void favorit_que_la_botiga_ja_no_te_s_emporta_el_seu_nom_i_imatge_desats() {
		String[][] desats = {{"9998", "Producte retirat"}, {"7", "Disco SSD Estela 1 TB"}};
		SharedPreferences.Editor e = prefs().edit();
		// Seeds both the static Favoritos list and the saved keys; each slot gets its own name and
		// an image tagged ?0 or ?1.
		for (int i = 0; i < desats.length; i++) {
			Product p = new Product();
			p.set_products_id(desats[i][0]);
			p.set_name(desats[i][1]);
			p.set_products_image(0, IMATGE + "?" + i);
			Favoritos.set_producte(p);
			e.putString("Product_ID_fav" + i, desats[i][0]).putString("Product_name_fav" + i, desats[i][1])
					.putString("Product_image_fav" + i, IMATGE + "?" + i);
		}
		e.putInt("Num_favoritos", desats.length).commit();
		obrir_favorits(new Intent());
		// Once 9998 is dropped, product 7's id, name and tagged image move together from slot 1 to
		// slot 0, and slot 1's name and image keys are removed.
		assertEquals("7", prefs().getString("Product_ID_fav0", ""));
		assertEquals("Disco SSD Estela 1 TB", prefs().getString("Product_name_fav0", ""));
		assertEquals(IMATGE + "?1", prefs().getString("Product_image_fav0", ""));
		assertFalse(prefs().contains("Product_name_fav1"));
		assertFalse(prefs().contains("Product_image_fav1"));
		assertEquals(1, prefs().getInt("Num_favoritos", 0));
	}

	// ---- ajudes

	private static SharedPreferences prefs() {
		// Mode 0 is MODE_PRIVATE. "Shared" is the file that holds the cart, favourites and session
		// read by the screens under test.
		return RuntimeEnvironment.getApplication().getSharedPreferences("Shared", 0);
	}

	// Desa un carrito a "Shared" com ho fa la fitxa del producte; cada fila: id, preu, estoc, pes, distribuïdor, unitats.
	private static void carrito(String[]... files) {
		SharedPreferences.Editor e = prefs().edit();
		// Units are summed across rows, so two rows of 1 unit each save Num_files 2 and
		// Num_productes 2.
		int unitats = 0;
		for (int i = 0; i < files.length; i++) {
			String[] f = files[i];
			e.putString("Product_ID" + i, f[0]).putString("Product_name" + i, "Producte " + f[0]).putString("Product_image" + i, IMATGE)
					.putString("Product_price" + i, f[1]).putString("Product_stock" + i, f[2]).putString("Product_pes" + i, f[3])
					.putString("Product_distribuidor" + i, f[4]).putInt("Num_prods_carrito" + i, Integer.parseInt(f[5]));
			unitats += Integer.parseInt(f[5]);
		}
		e.putInt("Num_files", files.length).putInt("Num_productes", unitats).commit();
	}

	private static void favorits(String... ids) {
		SharedPreferences.Editor e = prefs().edit();
		for (int i = 0; i < ids.length; i++) {
			e.putString("Product_ID_fav" + i, ids[i]);
		}
		e.putInt("Num_favoritos", ids.length).commit();
	}

	// Una sessió desada, com la deixa Loguin.
	private static void sessio() {
		// Clau becomes the ID and Customer_ID becomes the cID of the checkout address asserted
		// above.
		prefs().edit().putString("Usuari", "Cliente").putString("Clau", "abc").putString("Customer_ID", "1")
				.putString("Mail", "cliente@tienda.example").commit();
	}

	private static <T extends Activity> T obrir(Class<T> classe, Intent intent) {
		// setup drives the activity through create, start and resume, so its onCreate work has
		// already run on return.
		return Robolectric.buildActivity(classe, intent).setup().get();
	}

	private Llistat_prod_carrito obrir_carrito() {
		return obrir_carrito(null);
	}

	private Llistat_prod_carrito obrir_carrito(Intent intent) {
		// Clears earlier toasts, so toast() sees only those raised while this cart opens.
		ShadowToast.reset();
		Llistat_prod_carrito c = obrir(Llistat_prod_carrito.class, intent);
		// An empty cart shows no list view at all, so the wait ends either on its absence or on
		// the adapter being set.
		esperar(() -> c.findViewById(R.id.llista_products_carrito) == null
				|| ((ListView) c.findViewById(R.id.llista_products_carrito)).getAdapter() != null);
		return c;
	}

	// Sense intent, des del botó de l'inici (que carrega els favorits desats).
	private Llistat_prod_favoritos obrir_favorits(Intent intent) {
		if (intent == null) {
			CalvatoActivity inici = obrir(CalvatoActivity.class, null);
			inici.findViewById(R.id.bfavoritos).performClick();
			intent = shadowOf(inici).getNextStartedActivity();
		}
		Llistat_prod_favoritos f = obrir(Llistat_prod_favoritos.class, intent);
		esperar(() -> f.findViewById(R.id.llista_products_favoritos) == null
				|| ((ListView) f.findViewById(R.id.llista_products_favoritos)).getAdapter() != null);
		return f;
	}

	private Fitxa_prod obrir_fitxa(String id) {
		Intent i = new Intent().putExtra("products_id", id).putExtra("oferta_dia", "no").putExtra("similars", "si");
		Fitxa_prod fitxa = obrir(Fitxa_prod.class, i);
		// The add button gets its click listener only after the product has loaded, which marks
		// the page as ready.
		esperar(() -> fitxa.findViewById(R.id.b_insertar).hasOnClickListeners());
		return fitxa;
	}

	private void afegir_des_de_la_fitxa(String id, int vegades) {
		Fitxa_prod fitxa = obrir_fitxa(id);
		for (int i = 0; i < vegades; i++) {
			fitxa.findViewById(R.id.b_insertar).performClick();
			assertEquals(fitxa.getString(R.string.producto_insertado), toast());
		}
	}

	private static Intent esperar_inici(Activity a) {
		Intent[] seguent = new Intent[1];
		// The one-element array lets the lambda store the captured intent, since the locals a
		// lambda uses must be effectively final.
		esperar(() -> (seguent[0] = shadowOf(a).getNextStartedActivity()) != null);
		return seguent[0];
	}

	private static void assertTotals(Activity c, String subtotal, String ports, String total, String sense_iva) {
		assertEquals(c.getString(R.string.subtotal) + " €" + subtotal, text(c, R.id.text_subtotal_final));
		assertEquals(c.getString(R.string.gastos_envio) + " €" + ports, text(c, R.id.text_portes));
		assertEquals(c.getString(R.string.total) + " €" + total, text(c, R.id.text_total_final));
		// The without-IVA line is wrapped as (€x + IVA), a different pattern from the other three.
		assertEquals("(€" + sense_iva + " + IVA)", text(c, R.id.text_total_IVA));
	}

	private static View fila(ListView lv, int pos) {
		// A null convertView builds a new row on each call, so clicks and reads must go through
		// the same returned view.
		return lv.getAdapter().getView(pos, null, lv);
	}

	private static int posicio(ListView lv, String nom) {
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			if (nom.equals(text(fila(lv, i), R.id.text_prod))) {
				return i;
			}
		}
		// Fails with the missing name when no row matches.
		throw new AssertionError(nom);
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static String toast() {
		return toast_visible();
	}

	private static int imatge(View fila, int id) {
		ImageView im = fila.findViewById(id);
		assertNotNull(im);
		// Compares by the resource id the shadow drawable was created from, not by pixels.
		return shadowOf(im.getDrawable()).getCreatedFromResId();
	}
}
