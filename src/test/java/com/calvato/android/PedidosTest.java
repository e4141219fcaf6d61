/*
 * Tests the customer's order screens by writing a login session into shared preferences, building
 * the activities under Robolectric and talking to the shop's web service over HTTP. Each test
 * follows the app's own path: it clicks a row button and takes the intent the screen started. It
 * then builds the next activity from that intent and reads the rows its list adapter makes.
 * Assertions check row texts, toasts, dialogs, loaded WebView URLs and call intents. entrar must
 * run before a screen is built, because screens read the session when they start. Several tests
 * change orders or incidences on the server.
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
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

// Comandes i incidències (feines 13-18) del client de la botiga substituta.
@RunWith(RobolectricTestRunner.class)
public class PedidosTest extends Ajudes {

	/**
	 * Default customer e-mail; the insertRMA URL expected in
	 * abrir_incidencia_solo_en_pedidos_enviados holds it URL-encoded, with '@' as %40.
	 */
	private static final String MAIL = "cliente@tienda.example";

	// La sessió tal com la desa el login: Clau = md5(sal + clau).
	private static void entrar(String mail, String clau, String id) {
		// commit() writes synchronously, unlike apply(), so the activity built right after this
		// call already sees all five keys.
		RuntimeEnvironment.getApplication().getSharedPreferences("Shared", 0).edit().putString("Usuari", "Marta")
				.putString("Clau", clau).putString("Customer_ID", id).putString("Mail", mail).commit();
	}

	/**
	 * Default session for customer "1"; the same hash stored as Clau is expected as the ID
	 * parameter of the insertRMA URL.
	 */
	private static void entrar() {
		entrar(MAIL, md5("kq" + "tienda123"), "1");
	}


	/**
	 * Fails unless an intent was started and it names class c, then runs the activity through
	 * create, start and resume with setup().
	 */
	private static <T extends Activity> T obrir(Class<T> c, Intent i) {
		assertNotNull(i);
		// getComponent() is null for an intent that names no component, so this line would throw
		// rather than compare.
		assertEquals(c.getName(), i.getComponent().getClassName());
		return Robolectric.buildActivity(c, i).setup().get();
	}

	/**
	 * Robolectric removes the intent it returns from the queue of started activities, so each call
	 * takes the next one and returns null when the queue is empty.
	 */
	private static Intent seguent(Activity a) {
		return shadowOf(a).getNextStartedActivity();
	}

	// Les files que l'adaptador de la llista fa, un cop la tasca ha omplert la llista.
	private static List<View> files(Activity a, int llista) {
		// Screens that find nothing finish without setting an adapter, so the wait also ends on
		// isFinishing and the method then returns an empty list.
		final ListView lv = a.findViewById(llista);
		esperar(() -> lv.getAdapter() != null || a.isFinishing());
		List<View> l = new ArrayList<>();
		ListAdapter ad = lv.getAdapter();
		// getView with a null convertView inflates a new row for each position; the rows are not
		// the ones on screen, but their buttons keep the listeners the adapter set.
		for (int i = 0; ad != null && i < ad.getCount(); i++) l.add(ad.getView(i, null, lv));
		return l;
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/**
	 * The leading space keeps "1002" from matching a row that ends in "11002"; a missing row fails
	 * the test and names the number that was sought.
	 */
	private static View fila(List<View> files, int id, String num) {
		for (View v : files) if (text(v, id).endsWith(" " + num)) return v;
		throw new AssertionError("no hi ha la fila " + num);
	}

	/**
	 * Returns null when no toast has been shown yet.
	 */
	private static String toast() {
		return ShadowToast.getTextOfLatestToast() == null ? null : ShadowToast.getTextOfLatestToast().toString();
	}

	private static String str(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	/**
	 * Builds MisPedidos directly with the "tipus" extra, without the intent check that obrir
	 * makes.
	 */
	private static MisPedidos pedidos(String tipus) {
		return Robolectric.buildActivity(MisPedidos.class, new Intent().putExtra("tipus", tipus)).setup().get();
	}

	// Escriu la resposta al primer missatge, l'envia i torna els missatges de la incidència oberta de nou.
	private static List<View> respondre(Detalles_RMA det, Intent i, List<View> missatges, String resposta) {
		((EditText) missatges.get(0).findViewById(R.id.edit_responder)).setText(resposta);
		// The reply is sent from the first message row; the callers then expect the new message at
		// position 0 of the reloaded list.
		missatges.get(0).findViewById(R.id.button_responder).performClick();
		esperar(det::isFinishing);
		assertEquals(str(R.string.missatge_enviat), toast());
		// Reopens with the same intent i, so the list comes back from the server and shows the
		// reply that was just sent.
		return files(obrir(Detalles_RMA.class, i), R.id.llistat_estado_pedido);
	}

	// El text de tots els fills d'una vista, línia a línia.
	private static String textos(View v) {
		// Walks the tree depth first: each TextView, including Button, adds its text and a
		// newline, and other leaf views add nothing. For example, a layout holding "Subtotal:" and
		// "219.80 €" yields "Subtotal:\n219.80 €\n".
		if (v instanceof TextView) return ((TextView) v).getText() + "\n";
		StringBuilder s = new StringBuilder();
		if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) s.append(textos(((ViewGroup) v).getChildAt(i)));
		return s.toString();
	}

	@Test
	public void mis_pedidos_des_de_mi_cuenta_tots_i_per_estat() {
		entrar();
		MiCuenta compte = Robolectric.buildActivity(MiCuenta.class).setup().get();
		// Clicks only once the orders entry is enabled.
		esperar(() -> compte.findViewById(R.id.linear_pedidos).isEnabled());
		compte.findViewById(R.id.linear_pedidos).performClick();
		MisPedidos tots = obrir(MisPedidos.class, seguent(compte));
		List<View> llista = files(tots, R.id.llistat_pedidos);
		View f = fila(llista, R.id.text_id_pedido, "1002");
		assertEquals("Estado: Enviado", text(f, R.id.text_status));
		assertEquals(str(R.string.num_productos) + " 3", text(f, R.id.text_num_prods));
		assertEquals(str(R.string.enviado_a) + " Marta Puig Ferrer", text(f, R.id.text_sendto));
		// The total must end in a space, a number with exactly two decimals and the euro sign, for
		// example "… 219.80€".
		assertTrue(text(f, R.id.text_total).matches(".* \\d+\\.\\d\\d€"));
		assertEquals("Estado: Cancelado", text(fila(llista, R.id.text_id_pedido, "1001"), R.id.text_status));

		// Each state entry starts its own MisPedidos; seguent already took the earlier intent, so
		// it returns this new one.
		compte.findViewById(R.id.linear_enviado).performClick();
		List<View> enviats = files(obrir(MisPedidos.class, seguent(compte)), R.id.llistat_pedidos);
		assertTrue(enviats.size() >= 2);
		for (View v : enviats) assertEquals("Estado: Enviado", text(v, R.id.text_status));
		compte.findViewById(R.id.linear_cancelado).performClick();
		List<View> cancel = files(obrir(MisPedidos.class, seguent(compte)), R.id.llistat_pedidos);
		assertEquals("Estado: Cancelado", text(fila(cancel, R.id.text_id_pedido, "1001"), R.id.text_status));
	}

	@Test
	public void sense_comandes_avisa_i_tanca() throws Exception {
		// nanoTime makes the address new on each run, so the account it creates has no orders.
		String mail = "sense" + System.nanoTime() + "@tienda.example";
		String xml;
		try (InputStream in = new URL("http://shop.example/ws.php?function=newUser&name=Pere&email=" + mail + "&id=abc:s").openStream()) {
			xml = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		// replaceAll keeps only the digits inside cID as the customer ID; if the pattern does not
		// match, the whole response would be stored unchanged.
		entrar(mail, "abc", xml.replaceAll(".*<cID>(\\d+)</cID>.*", "$1"));
		MisPedidos a = pedidos("0");
		esperar(a::isFinishing);
		assertEquals(str(R.string.no_pedidos), toast());
	}

	@Test
	public void confirmar_contra_reembolso() {
		entrar();
		MisPedidos a = pedidos("0");
		View f = fila(files(a, R.id.llistat_pedidos), R.id.text_id_pedido, "1005");
		TextView boto = f.findViewById(R.id.image_reembols);
		// Order 1005 must not show as confirmed yet; the test confirms it on the server, so this
		// check depends on the server's state before the run.
		assertFalse(str(R.string.confirmado).contentEquals(boto.getText()));
		boto.performClick();
		Dialog dlg = ShadowDialog.getLatestDialog();
		assertNotNull(dlg.findViewById(R.id.seguro_confirmar));
		dlg.findViewById(R.id.b_confirmar).performClick();
		// Confirming finishes the list screen, so a new list is built below to see the new state.
		esperar(a::isFinishing);
		assertEquals(str(R.string.pedido_confirmado), toast());

		f = fila(files(pedidos("0"), R.id.llistat_pedidos), R.id.text_id_pedido, "1005");
		boto = f.findViewById(R.id.image_reembols);
		assertEquals(str(R.string.confirmado), boto.getText().toString());
		boto.performClick();
		// Once confirmed, a second click shows a toast and opens no dialog.
		assertEquals(str(R.string.comanda_ya_confirmada), toast());
		// Una comanda que no és contra reemborsament no té el botó.
		assertNull(fila(files(a, R.id.llistat_pedidos), R.id.text_id_pedido, "1002").findViewById(R.id.linear_contra));
	}

	@Test
	public void detalles_del_pedido_en_cinc_seccions() {
		entrar();
		MisPedidos a = pedidos("0");
		fila(files(a, R.id.llistat_pedidos), R.id.text_id_pedido, "1002").findViewById(R.id.image_detalles_pedido).performClick();
		Detalles_pedido d = obrir(Detalles_pedido.class, seguent(a));
		final View pagament = d.findViewById(R.id.linear_cont_pagament);
		// The test waits for the payment section before reading the others.
		esperar(() -> pagament.getVisibility() == View.VISIBLE);
		String prods = textos(d.findViewById(R.id.linear_cont_prods));
		assertTrue(prods, prods.contains("2 x Disco SSD Estela 1 TB\n179.90 €\n"));
		assertTrue(prods, prods.contains("1 x Cafetera Brío Goteo\n39.90 €\n"));
		// The line amounts add up to the subtotal: 179.90 + 39.90 = 219.80.
		assertTrue(prods, prods.contains("Subtotal:\n219.80 €\n"));
		assertEquals("Envío normal (48/72 h)\n", textos(d.findViewById(R.id.linear_cont_envio)));
		assertTrue(textos(d.findViewById(R.id.linear_cont_direccio)).startsWith("Marta Puig Ferrer\nCarrer Major 12"));
		assertTrue(textos(d.findViewById(R.id.linear_cont_factura)).contains("08001 Barcelona\n"));
		assertEquals("Transferencia bancaria\n", textos(pagament));
	}

	@Test
	public void estado_del_pedido_seguimiento_y_llamada() {
		entrar();
		MisPedidos a = pedidos("0");
		fila(files(a, R.id.llistat_pedidos), R.id.text_id_pedido, "1002").findViewById(R.id.image_estado).performClick();
		Estado_pedido e = obrir(Estado_pedido.class, seguent(a));
		List<View> historial = files(e, R.id.llistat_estado_pedido);
		// Order 1002 has three history entries; only the last one, the shipped entry, shows the
		// tracking block.
		assertEquals(3, historial.size());
		assertEquals("Estado: Pendiente", text(historial.get(0), R.id.text_status));
		assertEquals(View.GONE, historial.get(0).findViewById(R.id.linearLayout_seguiment).getVisibility());
		View enviat = historial.get(2);
		assertEquals("Entregado al transportista.", text(enviat, R.id.text_comments));
		assertEquals(View.VISIBLE, enviat.findViewById(R.id.linearLayout_seguiment).getVisibility());

		enviat.findViewById(R.id.image_consultar_seguimiento).performClick();
		VistaWeb web = obrir(VistaWeb.class, seguent(e));
		// The title is read from the window's decor view, not from the activity's content lookup.
		assertEquals(str(R.string.seguimiento), text(web.getWindow().getDecorView(), R.id.text_titol));
		assertEquals("http://tienda.example/seguimiento/1002.html", shadowOf((WebView) web.findViewById(R.id.web_view)).getLastLoadedUrl());

		// With no telephony feature the call button only shows a toast and starts nothing, so the
		// seguent call below gets the call intent.
		shadowOf(e.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, false);
		enviat.findViewById(R.id.image_llamar_seguimiento).performClick();
		assertEquals(str(R.string.no_telefon), toast());
		shadowOf(e.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
		enviat.findViewById(R.id.image_llamar_seguimiento).performClick();
		Intent trucada = seguent(e);
		assertEquals(Intent.ACTION_CALL, trucada.getAction());
		assertEquals("tel:902100200", trucada.getDataString());
	}

	@Test
	public void abrir_incidencia_solo_en_pedidos_enviados() {
		entrar();
		MisPedidos a = pedidos("0");
		List<View> files = files(a, R.id.llistat_pedidos);
		// Order 1005 may not open an incidence: it shows a toast and starts no activity.
		fila(files, R.id.text_id_pedido, "1005").findViewById(R.id.image_rma_doa).performClick();
		assertEquals(str(R.string.no_insert_rma), toast());
		assertNull(seguent(a));

		fila(files, R.id.text_id_pedido, "1003").findViewById(R.id.image_rma_doa).performClick();
		VistaWeb_incidencies web = obrir(VistaWeb_incidencies.class, seguent(a));
		assertEquals(str(R.string.insertar_incidencia), text(web.getWindow().getDecorView(), R.id.text_titol));
		// The URL carries the e-mail with '@' encoded, the stored Clau as ID, the customer as cID
		// and the order as oID.
		assertEquals("http://store.tienda.example/ws.php?function=insertRMA&email=cliente%40tienda.example&ID=" + md5("kqtienda123") + "&cID=1&oID=1003",
				shadowOf((WebView) web.findViewById(R.id.web_view)).getLastLoadedUrl());
	}

	@Test
	public void incidencia_enviada_desde_el_formulario() throws Exception {
		entrar();
		MisPedidos a = pedidos("0");
		View comanda = fila(files(a, R.id.llistat_pedidos), R.id.text_id_pedido, "1002");
		comanda.findViewById(R.id.image_rma_doa).performClick();
		// The URL loaded in the WebView is taken as the base of the form request sent below.
		String pagina = shadowOf((WebView) obrir(VistaWeb_incidencies.class, seguent(a)).findViewById(R.id.web_view)).getLastLoadedUrl();
		// El formulari de la pàgina torna com un GET de formulari: espais com a '+'.
		try (InputStream in = new URL(pagina + "&prod=10&tipo=0&comentari=El+taladro+no+gira%2C+huele%3F").openStream()) {
			assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("registrada"));
		}
		comanda.findViewById(R.id.image_estado_rma).performClick();
		Estado_RMA rma = obrir(Estado_RMA.class, seguent(a));
		List<View> incidencies = files(rma, R.id.llistat_estado_pedido);
		// Takes the last row as the incidence just sent. The comment then comes back decoded: '+'
		// becomes a space, %2C a comma and %3F a question mark.
		int n = incidencies.size() - 1;
		((ListView) rma.findViewById(R.id.llistat_estado_pedido)).performItemClick(incidencies.get(n), n, 0);
		List<View> missatges = files(obrir(Detalles_RMA.class, seguent(rma)), R.id.llistat_estado_pedido);
		assertEquals(str(R.string.comentarios) + " El taladro no gira, huele?", text(missatges.get(0), R.id.text_comments));
	}

	@Test
	public void incidencias_mensajes_y_respuesta() {
		entrar();
		MisPedidos a = pedidos("0");
		List<View> comandes = files(a, R.id.llistat_pedidos);
		fila(comandes, R.id.text_id_pedido, "1003").findViewById(R.id.image_estado_rma).performClick();
		// Order 1003 has no incidences, so only a toast appears and the next seguent returns
		// 1002's intent.
		assertEquals(str(R.string.no_rma), toast());
		fila(comandes, R.id.text_id_pedido, "1002").findViewById(R.id.image_estado_rma).performClick();
		Estado_RMA rma = obrir(Estado_RMA.class, seguent(a));
		List<View> incidencies = files(rma, R.id.llistat_estado_pedido);
		View inc = fila(incidencies, R.id.text_id_pedido, "7001");
		assertEquals(str(R.string.tipo_dev), text(inc, R.id.text_tipo));
		assertEquals(str(R.string.prods_inc) + "\n1x Disco SSD Estela 1 TB", text(inc, R.id.text_comments));
		ListView lv = rma.findViewById(R.id.llistat_estado_pedido);
		lv.performItemClick(inc, incidencies.indexOf(inc), 0);

		Intent i = seguent(rma);
		Detalles_RMA det = obrir(Detalles_RMA.class, i);
		List<View> missatges = files(det, R.id.llistat_estado_pedido);
		// The oldest message, the customer's first complaint, is the last row.
		assertTrue(missatges.size() >= 2);
		assertEquals(str(R.string.comentarios) + " Uno de los discos no aparece en el ordenador.",
				text(missatges.get(missatges.size() - 1), R.id.text_comments));
		// Sending with the reply field still empty is refused with a toast before anything is
		// sent.
		missatges.get(0).findViewById(R.id.button_responder).performClick();
		assertEquals(str(R.string.no_text), toast());
		// The nanoTime suffix makes the reply new on each run, so the check cannot pass on a reply
		// left by an earlier run.
		String resposta = "¿Cuándo tendré el disco? " + System.nanoTime();
		missatges = respondre(det, i, missatges, resposta);
		assertEquals(str(R.string.comentarios) + " " + resposta, text(missatges.get(0), R.id.text_comments));
		// Una incidència tancada (status_response 0) no deixa respondre.
		lv.performItemClick(null, incidencies.indexOf(fila(incidencies, R.id.text_id_pedido, "7002")), 0);
		// Passes vacuously if the closed incidence has no message rows.
		for (View v : files(obrir(Detalles_RMA.class, seguent(rma)), R.id.llistat_estado_pedido)) assertNull(v.findViewById(R.id.button_responder));
	}

	// Un correu amb '&' i una resposta amb '&' arriben sencers al servei des de totes les pantalles de comandes.
	@Test
	public void correu_i_resposta_amb_ampersand_arriben_sencers() {
		// Customer 15 has an e-mail with '&' and its own salt; order 1500 and incidence 7500
		// belong to it, and each screen below builds its own request from this session.
		entrar("ana&pau@tienda.example", md5("zx" + "tienda123"), "15");
		MisPedidos a = pedidos("0");
		View f = fila(files(a, R.id.llistat_pedidos), R.id.text_id_pedido, "1500");
		f.findViewById(R.id.image_detalles_pedido).performClick();
		Detalles_pedido d = obrir(Detalles_pedido.class, seguent(a));
		final View pagament = d.findViewById(R.id.linear_cont_pagament);
		// If the screen finishes instead of loading, the wait still ends and the products check
		// below fails.
		esperar(() -> pagament.getVisibility() == View.VISIBLE || d.isFinishing());
		assertTrue(textos(d.findViewById(R.id.linear_cont_prods)).contains("1 x Cafetera Brío Goteo\n"));
		f.findViewById(R.id.image_estado).performClick();
		List<View> historial = files(obrir(Estado_pedido.class, seguent(a)), R.id.llistat_estado_pedido);
		assertEquals("Entregado al transportista.", text(historial.get(0), R.id.text_comments));

		f.findViewById(R.id.image_estado_rma).performClick();
		Estado_RMA rma = obrir(Estado_RMA.class, seguent(a));
		List<View> incidencies = files(rma, R.id.llistat_estado_pedido);
		View inc = fila(incidencies, R.id.text_id_pedido, "7500");
		((ListView) rma.findViewById(R.id.llistat_estado_pedido)).performItemClick(inc, incidencies.indexOf(inc), 0);
		Intent i = seguent(rma);
		Detalles_RMA det = obrir(Detalles_RMA.class, i);
		List<View> missatges = files(det, R.id.llistat_estado_pedido);
		assertEquals(str(R.string.comentarios) + " La cafetera no calienta.", text(missatges.get(missatges.size() - 1), R.id.text_comments));
		// The full reply is compared after reloading, so a reply cut at '&' fails the check.
		String resposta = "Sigue sin calentar & hace ruido " + System.nanoTime();
		missatges = respondre(det, i, missatges, resposta);
		assertEquals(str(R.string.comentarios) + " " + resposta, text(missatges.get(0), R.id.text_comments));

		// Confirming is done last because it finishes activity a; the earlier row f still works,
		// since its listeners were set when the row was made.
		f.findViewById(R.id.image_reembols).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.b_confirmar).performClick();
		esperar(a::isFinishing);
		assertEquals(str(R.string.pedido_confirmado), toast());
	}
}
