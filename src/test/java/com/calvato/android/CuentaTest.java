/*
 * Drives the account screens under Robolectric: each test builds an activity, fills its EditText
 * fields, clicks a button, then checks the toast text, the next started Intent and the "Shared"
 * preferences file. The helpers at the end wrap these steps. entrar and entrar_des_del_carret log
 * in through the login dialog, omplir_i_crear and crear_cuenta register an account, and mi_cuenta,
 * mis_datos and suscripciones return a screen only after their load condition holds. Registering
 * an account leaves its session in the preferences, and the later account screens read that
 * session.
 */
package com.calvato.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

// Sessió i compte: identificar-se, recordar la clau, crear un compte, tancar la sessió, el meu compte,
// les meves dades, la subscripció i el canvi de clau, contra el substitut de la botiga.
@RunWith(RobolectricTestRunner.class)
public class CuentaTest extends Ajudes {

	/**
	 * An existing customer of the shop. The tests expect this account to log in with customer id 1
	 * and to show the order counts checked in the Mi cuenta test.
	 */
	private static final String CLIENTE = "cliente@tienda.example";
	private static final String CLAVE = "tienda123";

	@Test
	public void identificarse_des_de_l_inici_obre_mi_cuenta() {
		CalvatoActivity inici = inici();
		// entrar returns the toast text. A successful login shows the welcome string, one space,
		// and the customer's first name.
		assertEquals(text(R.string.bienvenido) + " Marta", entrar(inici, CLIENTE, CLAVE));
		assertEquals(MiCuenta.class.getName(), seguent(inici).getComponent().getClassName());
		SharedPreferences prefs = prefs();
		assertEquals("Marta", prefs.getString("Usuari", null));
		assertEquals("1", prefs.getString("Customer_ID", null));
		assertEquals(CLIENTE, prefs.getString("Mail", null));
		// The password is not stored as typed. Clau holds the MD5 of a fixed prefix followed by
		// the password, and the checkout URL later sends that same value as its ID parameter.
		assertEquals(md5("kq" + CLAVE), prefs.getString("Clau", null));
	}

	@Test
	public void identificacio_amb_clau_o_correu_erronis() {
		CalvatoActivity inici = inici();
		// A wrong password and an unknown email produce different messages. The second call reuses
		// the dialog if it is still showing, because entrar reopens the dialog only when it is
		// gone or is not the login dialog.
		assertEquals(text(R.string.identificacion_clau_Error), entrar(inici, CLIENTE, "dolenta"));
		assertEquals(text(R.string.identificacion_mail_Error), entrar(inici, "ningu@tienda.example", CLAVE));
		// A failed login must start no screen and must leave no session in the preferences.
		assertNull(shadowOf(inici).getNextStartedActivity());
		assertNull(prefs().getString("Usuari", null));
	}

	@Test
	public void recordar_clave_des_del_dialeg() {
		CalvatoActivity inici = inici();
		// The account button opens the login dialog, and its remember link opens a second dialog,
		// which becomes the latest one.
		inici.findViewById(R.id.bcuenta).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.text_recordar).performClick();
		final Dialog recordar = ShadowDialog.getLatestDialog();
		// A malformed address and an unknown address each keep the dialog open with their own
		// message.
		assertEquals(text(R.string.email_mal_format), enviar_recordatori(recordar, "ab"));
		assertEquals(text(R.string.email_no_existe), enviar_recordatori(recordar, "ningu@tienda.example"));
		// The dialog is checked here, between the failures and the success, so the test can tell
		// that only a registered address closes it.
		assertTrue(recordar.isShowing());
		assertEquals(text(R.string.recordar_ok), enviar_recordatori(recordar, CLIENTE));
		assertFalse(recordar.isShowing());
	}

	@Test
	public void crear_cuenta_des_del_dialeg_i_despres_identificarse() {
		CalvatoActivity inici = inici();
		inici.findViewById(R.id.bcuenta).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.b_crear_cuenta).performClick();
		Intent crear = seguent(inici);
		// The home screen tags the create-account Intent with procedencia main. The carrito value,
		// by contrast, sends the new account on to checkout.
		assertEquals("main", crear.getStringExtra("procedencia"));
		String mail = correu_nou();
		// getNextStartedActivity only records the Intent, so the test builds a real Crear_cuenta
		// from it.
		Crear_cuenta pantalla = Robolectric.buildActivity(Crear_cuenta.class, crear).setup().get();
		assertEquals(text(R.string.cuenta_creada), omplir_i_crear(pantalla, mail, "secreta1"));
		// Coming from main, a successful registration opens Mi cuenta and stores the new email as
		// the session.
		assertEquals(MiCuenta.class.getName(), seguent(pantalla).getComponent().getClassName());
		assertEquals(mail, prefs().getString("Mail", null));

		// El correu ja és d'un client.
		Crear_cuenta repetit = Robolectric.buildActivity(Crear_cuenta.class, crear).setup().get();
		// Same Intent, new screen. Registering the same email again shows the duplicate message
		// and starts nothing.
		assertEquals(text(R.string.mail_repetido), omplir_i_crear(repetit, mail, "altra"));
		assertNull(shadowOf(repetit).getNextStartedActivity());

		// El nou client pot tornar a entrar amb la seva clau.
		CalvatoActivity despres = inici();
		// Menu item 0 closes the session the registration left. Without it, the account button
		// would open Mi cuenta instead of the login dialog that entrar needs.
		shadowOf(despres).clickMenuItem(0);
		assertEquals(text(R.string.bienvenido) + " Nuria", entrar(despres, mail, "secreta1"));
	}

	@Test
	public void crear_cuenta_des_del_carret_va_al_pagament() {
		Loguin loguin = Robolectric.buildActivity(Loguin.class).setup().get();
		// Loguin shows its login dialog as soon as it is set up, so the create button can be
		// clicked straight away.
		ShadowDialog.getLatestDialog().findViewById(R.id.b_crear_cuenta).performClick();
		Intent crear = seguent(loguin);
		// procedencia carrito makes the new account go on to checkout instead of Mi cuenta.
		assertEquals("carrito", crear.getStringExtra("procedencia"));
		String mail = correu_nou();
		Crear_cuenta pantalla = Robolectric.buildActivity(Crear_cuenta.class, crear).setup().get();
		omplir_i_crear(pantalla, mail, "secreta1");
		Intent pagament = seguent(pantalla);
		assertEquals(VistaWeb_checkout.class.getName(), pagament.getComponent().getClassName());
		// The checkout URL carries the URI-encoded email, the stored password hash as ID and the
		// customer id as cID, in that order. startsWith leaves room for any later parameters.
		assertTrue(pagament.getStringExtra("url").startsWith("https://shop.example/ws.php?function=checkoutStartAndroid&email="
				+ Uri.encode(mail) + "&ID=" + prefs().getString("Clau", null) + "&cID=" + prefs().getString("Customer_ID", null)));
	}

	@Test
	public void cerrar_sesion_des_del_menu_deixa_tots_els_botons_en_marxa() {
		CalvatoActivity inici = inici();
		entrar(inici, CLIENTE, CLAVE);
		// This drains the Mi cuenta Intent that the login started, so the later seguent calls see
		// only what happens after logout.
		seguent(inici);
		ShadowToast.reset();
		// While a session exists, menu item 0 is the logout entry.
		shadowOf(inici).clickMenuItem(0);
		assertEquals(text(R.string.cerrar_sesion), toast());
		assertNull(prefs().getString("Usuari", null));
		assertNull(prefs().getString("Clau", null));
		// Logout must clear both the stored session and the username held in Globals.
		assertNull(Globals.getUsername());

		// Every button on the home screen is checked for a click listener after logout.
		int[] botons = {R.id.bcuenta, R.id.bcatalogo, R.id.bblog, R.id.buscar, R.id.bcarrito, R.id.bnoticias,
				R.id.bnotasprensa, R.id.bfavoritos, R.id.bsoporte, R.id.binformacion, R.id.b_preferencias};
		for (int id : botons) {
			// The resource entry name is the assertion message, so a failure names the button.
			assertTrue(inici.getResources().getResourceEntryName(id), inici.findViewById(id).hasOnClickListeners());
		}
		inici.findViewById(R.id.bcatalogo).performClick();
		assertEquals(Cat_nivell1.class.getName(), seguent(inici).getComponent().getClassName());
		inici.findViewById(R.id.bcuenta).performClick();
		// Logged out, the account button opens the login dialog (it has the Acceder button) rather
		// than Mi cuenta.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.bacceder) != null);
	}

	@Test
	public void mi_cuenta_mostra_les_comandes_per_estat_i_obre_cada_pantalla() {
		CalvatoActivity inici = inici();
		entrar(inici, CLIENTE, CLAVE);
		// mi_cuenta returns only after the Datos row is enabled, so the counters are read after
		// the screen has loaded.
		MiCuenta compte = mi_cuenta(seguent(inici));
		assertEquals(text(R.string.bienvenido) + " Marta", valor(compte, R.id.text_mi_cuenta));
		// Pending is only checked to be non-zero, while the other three counts are exact for this
		// customer.
		assertFalse(valor(compte, R.id.t_pendiente_valor).equals("0"));
		assertEquals("1", valor(compte, R.id.t_procesando_valor));
		assertEquals("2", valor(compte, R.id.t_enviados_valor));
		assertEquals("1", valor(compte, R.id.t_cancelados_valor));

		// Rows and codes are paired by index: pending opens MisPedidos with tipus 1, processing 2,
		// sent 3, cancelled 5.
		int[] files = {R.id.linear_pendiente, R.id.linear_procesando, R.id.linear_enviado, R.id.linear_cancelado};
		String[] tipus = {"1", "2", "3", "5"};
		for (int i = 0; i < files.length; i++) {
			assertEquals(tipus[i], obrir(compte, files[i], MisPedidos.class).getStringExtra("tipus"));
		}
		obrir(compte, R.id.linear_datos, MisDatos.class);
		// The all-orders row opens the same MisPedidos screen with tipus 0.
		assertEquals("0", obrir(compte, R.id.linear_pedidos, MisPedidos.class).getStringExtra("tipus"));
		obrir(compte, R.id.linear_suscripciones, MisSuscripciones.class);
		obrir(compte, R.id.linear_clave, Cambiar_clave.class);
	}

	@Test
	public void mis_datos_es_mostren_i_es_guarden() {
		// A fresh account is registered, so the data this test saves belong to no other test.
		crear_cuenta(correu_nou(), "secreta1");
		MisDatos dades = mis_datos();
		// The fields show the values omplir_i_crear typed at registration.
		assertEquals("Nuria", valor(dades, R.id.edittext_nom));
		assertEquals("08002", valor(dades, R.id.edittext_codigo_postal));
		escriure(dades, R.id.edittext_direccion, "Carrer Nou 5");
		escriure(dades, R.id.edittext_ciudad, "Girona");
		ShadowToast.reset();
		// boto_titol is the save button here. Saving shows the updated toast and finishes the
		// activity.
		dades.findViewById(R.id.boto_titol).performClick();
		assertEquals(text(R.string.datos_actualizados), toast());
		assertTrue(dades.isFinishing());

		// A newly built screen must show the saved values.
		MisDatos altra = mis_datos();
		assertEquals("Carrer Nou 5", valor(altra, R.id.edittext_direccion));
		assertEquals("Girona", valor(altra, R.id.edittext_ciudad));
		// A field the test did not edit, the surnames, keeps its registration value.
		assertEquals("Vidal Soler", valor(altra, R.id.edittext_apellidos));
	}

	@Test
	public void suscripcion_es_mostra_i_es_canvia() {
		crear_cuenta(correu_nou(), "secreta1");
		MisSuscripciones sus = suscripciones();
		// A new account starts unsubscribed: the not-subscribed image is visible and the
		// subscribed image is invisible.
		assertEquals(View.VISIBLE, sus.findViewById(R.id.image_no_suscrito).getVisibility());
		assertEquals(View.INVISIBLE, sus.findViewById(R.id.image_suscrito).getVisibility());
		// Clicking the row toggles the choice, and boto_titol then saves it.
		sus.findViewById(R.id.l_sus).performClick();
		ShadowToast.reset();
		sus.findViewById(R.id.boto_titol).performClick();
		assertEquals(text(R.string.suscription_correct), toast());
		assertTrue(sus.isFinishing());

		// A newly built screen shows the saved subscription.
		MisSuscripciones altra = suscripciones();
		assertEquals(View.VISIBLE, altra.findViewById(R.id.image_suscrito).getVisibility());
		assertEquals(View.INVISIBLE, altra.findViewById(R.id.image_no_suscrito).getVisibility());
	}

	@Test
	public void cambiar_clave_dura_despres_de_reiniciar() {
		String mail = correu_nou();
		crear_cuenta(mail, "antiga1");
		// A wrong current password is refused. The same screen flow then accepts the real one and
		// changes it.
		assertEquals(text(R.string.clave_actual_error), cambiar_clave("dolenta", "nova123"));
		assertEquals(text(R.string.nueva_clave_ok), cambiar_clave("antiga1", "nova123"));

		// Reinici: un Globals nou i la pantalla d'inici llegeixen la sessió de "Shared".
		new Globals().onCreate();
		CalvatoActivity inici = inici();
		// With a session stored, the account button opens Mi cuenta directly.
		inici.findViewById(R.id.bcuenta).performClick();
		MiCuenta compte = mi_cuenta(seguent(inici));
		// Mi cuenta not finishing shows that the session stored after the change is still
		// accepted.
		assertFalse(compte.isFinishing());
		// A new account has no sent orders.
		assertEquals("0", valor(compte, R.id.t_enviados_valor));
		assertEquals(mail, prefs().getString("Mail", null));

		shadowOf(inici).clickMenuItem(0);
		// After logout, the old password is refused and the new one works.
		assertEquals(text(R.string.identificacion_clau_Error), entrar(inici, mail, "antiga1"));
		assertEquals(text(R.string.bienvenido) + " Nuria", entrar(inici, mail, "nova123"));
	}

	// Un correu amb "&" (una bústia compartida) arriba sencer al servidor: el compte nou des del carret, el seu
	// pagament i la identificació del carret, que obre el pagament per https.
	@Test
	public void correu_amb_i_comercial_crea_el_compte_i_entra_des_del_carret() {
		String mail = correu_amb_i();
		// Built directly with procedencia carrito, as the cart flow does.
		Intent crear = new Intent(RuntimeEnvironment.getApplication(), Crear_cuenta.class).putExtra("procedencia", "carrito");
		Crear_cuenta pantalla = Robolectric.buildActivity(Crear_cuenta.class, crear).setup().get();
		assertEquals(text(R.string.cuenta_creada), omplir_i_crear(pantalla, mail, "secreta1"));
		// getQueryParameter decodes the parameter, so matching the whole address shows the & was
		// encoded and did not split the query.
		assertEquals(mail, Uri.parse(seguent(pantalla).getStringExtra("url")).getQueryParameter("email"));

		// Logging in from the cart also reaches checkout, over https, with the full address.
		String url = entrar_des_del_carret(mail, "secreta1").getStringExtra("url");
		assertTrue(url, url.startsWith("https://shop.example/ws.php?function=checkoutStartAndroid&email="));
		assertEquals(mail, Uri.parse(url).getQueryParameter("email"));
	}

	// La sessió d'un correu amb "&": el meu compte, les meves dades, la subscripció i el canvi de clau la fan servir sencera.
	@Test
	public void sessio_amb_i_comercial_al_correu_a_les_pantalles_del_compte() {
		String mail = correu_amb_i();
		crear_cuenta(mail, "secreta1");
		// A plain Intent is enough, because MiCuenta reads the session from the preferences.
		MiCuenta compte = mi_cuenta(new Intent(RuntimeEnvironment.getApplication(), MiCuenta.class));
		assertFalse(compte.isFinishing());
		assertEquals("0", valor(compte, R.id.t_enviados_valor));
		assertEquals("Nuria", valor(mis_datos(), R.id.edittext_nom));
		assertEquals(View.VISIBLE, suscripciones().findViewById(R.id.image_no_suscrito).getVisibility());
		assertEquals(text(R.string.nueva_clave_ok), cambiar_clave("secreta1", "nova123"));
		// Changing the password must leave the stored email whole.
		assertEquals(mail, prefs().getString("Mail", null));
	}

	// Les meves dades desen sencera una adreça amb "&"; amb el nom esborrat, la identificació del carret arriba al pagament i la de l'inici a Mi cuenta.
	@Test
	public void mis_datos_amb_i_comercial_i_sense_nom_i_despres_entrar_des_del_carret() {
		String mail = correu_nou();
		crear_cuenta(mail, "secreta1");
		MisDatos dades = mis_datos();
		// An emptied first name and an address containing & cover both an empty value and a
		// character that needs encoding.
		escriure(dades, R.id.edittext_nom, "");
		escriure(dades, R.id.edittext_direccion, "Puig & Fills, Carrer Nou 5");
		ShadowToast.reset();
		dades.findViewById(R.id.boto_titol).performClick();
		assertEquals(text(R.string.datos_actualizados), toast());
		// A newly built screen shows the address with its & intact.
		assertEquals("Puig & Fills, Carrer Nou 5", valor(mis_datos(), R.id.edittext_direccion));
		// Login from the cart still reaches checkout after the first name has been emptied.
		assertEquals(VistaWeb_checkout.class.getName(), entrar_des_del_carret(mail, "secreta1").getComponent().getClassName());
		CalvatoActivity inici = inici();
		shadowOf(inici).clickMenuItem(0);
		inici.findViewById(R.id.bcuenta).performClick();
		// With the first name empty, the welcome toast ends in a bare space, and the login still
		// opens Mi cuenta.
		assertEquals(text(R.string.bienvenido) + " ", entrar(inici, mail, "secreta1"));
		assertEquals(MiCuenta.class.getName(), seguent(inici).getComponent().getClassName());
	}

	// --- ajudes ---

	private static CalvatoActivity inici() {
		// setup takes the activity through create, start and resume, so its views and listeners
		// exist when it is returned.
		return Robolectric.buildActivity(CalvatoActivity.class).setup().get();
	}

	/** Omple el diàleg d'identificació (l'obre si cal), prem Acceder i torna el text del missatge. */
	private static String entrar(CalvatoActivity inici, String mail, String clave) {
		Dialog dlg = ShadowDialog.getLatestDialog();
		// The latest dialog is reused only while it is showing and has the Acceder button.
		// Otherwise the account button is clicked, which opens the login dialog only when no
		// session is active.
		if (dlg == null || !dlg.isShowing() || dlg.findViewById(R.id.bacceder) == null) {
			inici.findViewById(R.id.bcuenta).performClick();
			dlg = ShadowDialog.getLatestDialog();
		}
		((EditText) dlg.findViewById(R.id.nombre)).setText(mail);
		((EditText) dlg.findViewById(R.id.clave)).setText(clave);
		// The toast count is reset so toast() waits for the message of this click, not an earlier
		// one.
		ShadowToast.reset();
		dlg.findViewById(R.id.bacceder).performClick();
		return toast();
	}

	/** Entra pel diàleg de Loguin (el que obre el carret) i torna la pantalla que s'obre després. */
	private static Intent entrar_des_del_carret(String mail, String clave) {
		// Loguin shows its dialog on setup, so the latest dialog is the login form.
		final Loguin loguin = Robolectric.buildActivity(Loguin.class).setup().get();
		Dialog dlg = ShadowDialog.getLatestDialog();
		((EditText) dlg.findViewById(R.id.nombre)).setText(mail);
		((EditText) dlg.findViewById(R.id.clave)).setText(clave);
		// Les pantalles obertes abans no compten.
		while (shadowOf(loguin).getNextStartedActivity() != null);
		dlg.findViewById(R.id.bacceder).performClick();
		// The started screen may appear only after the click returns. peek waits without consuming
		// it, and seguent then takes it.
		esperar(() -> shadowOf(loguin).peekNextStartedActivity() != null);
		return seguent(loguin);
	}

	private static String enviar_recordatori(Dialog recordar, String mail) {
		((EditText) recordar.findViewById(R.id.nombre)).setText(mail);
		ShadowToast.reset();
		recordar.findViewById(R.id.bacceder_rec).performClick();
		return toast();
	}

	/** Crea un compte des de la pantalla Crear_cuenta (vinguda de l'inici): la sessió queda desada. */
	private static void crear_cuenta(String mail, String clave) {
		// procedencia main sends Crear_cuenta to Mi cuenta afterwards. The assertion fails the
		// calling test if registration is refused.
		Intent t = new Intent(RuntimeEnvironment.getApplication(), Crear_cuenta.class).putExtra("procedencia", "main");
		assertEquals(text(R.string.cuenta_creada), omplir_i_crear(Robolectric.buildActivity(Crear_cuenta.class, t).setup().get(), mail, clave));
	}

	private static String omplir_i_crear(Crear_cuenta pantalla, String mail, String clave) {
		// Every field gets a fixed value, and the email is typed twice for its repeat field. The
		// Mis datos tests check against these values.
		escriure(pantalla, R.id.edittext_nom, "Nuria");
		escriure(pantalla, R.id.edittext_apellidos, "Vidal Soler");
		escriure(pantalla, R.id.edittext_direccion, "Carrer Alt 3");
		escriure(pantalla, R.id.edittext_codigo_postal, "08002");
		escriure(pantalla, R.id.edittext_ciudad, "Barcelona");
		escriure(pantalla, R.id.edittext_estado, "Barcelona");
		escriure(pantalla, R.id.edittext_telefono, "934111111");
		escriure(pantalla, R.id.edittext_mail, mail);
		escriure(pantalla, R.id.edittext_rep_mail, mail);
		escriure(pantalla, R.id.edittext_clave, clave);
		ShadowToast.reset();
		// boto_titol is the create button on this screen.
		pantalla.findViewById(R.id.boto_titol).performClick();
		return toast();
	}

	private static MiCuenta mi_cuenta(Intent intent) {
		final MiCuenta compte = Robolectric.buildActivity(MiCuenta.class, intent).setup().get();
		// The Datos row being enabled is the condition the test uses to know the counts are in.
		esperar(() -> compte.findViewById(R.id.linear_datos).isEnabled());
		return compte;
	}

	private static MisDatos mis_datos() {
		final MisDatos dades = Robolectric.buildActivity(MisDatos.class).setup().get();
		// The save button having a listener is taken as the sign that the fields have been filled.
		esperar(() -> dades.findViewById(R.id.boto_titol).hasOnClickListeners());
		return dades;
	}

	private static MisSuscripciones suscripciones() {
		final MisSuscripciones sus = Robolectric.buildActivity(MisSuscripciones.class).setup().get();
		// Same wait as mis_datos, applied to the subscription screen's save button.
		esperar(() -> sus.findViewById(R.id.boto_titol).hasOnClickListeners());
		return sus;
	}

	private static String cambiar_clave(String actual, String nueva) {
		// The new password is typed twice, into its field and into the repeat field.
		Cambiar_clave pantalla = Robolectric.buildActivity(Cambiar_clave.class).setup().get();
		escriure(pantalla, R.id.edittext_actual, actual);
		escriure(pantalla, R.id.edittext_nueva, nueva);
		escriure(pantalla, R.id.edittext_rep_nueva, nueva);
		ShadowToast.reset();
		pantalla.findViewById(R.id.boto_titol).performClick();
		return toast();
	}

	private static Intent obrir(Activity a, int fila, Class<?> pantalla) {
		// Clicks a row, takes the screen it started and checks its class before returning the
		// Intent.
		a.findViewById(fila).performClick();
		Intent t = seguent(a);
		assertEquals(pantalla.getName(), t.getComponent().getClassName());
		return t;
	}

	/** El text que es veu al darrer missatge (la vista pròpia del toast), un cop n'hi ha un. */
	private static String toast() {
		// Waits until at least one toast has been shown since the last reset, then reads the text
		// from the toast's own view.
		esperar(() -> ShadowToast.shownToastCount() > 0);
		return toast_visible();
	}

	private static Intent seguent(Activity a) {
		// Each call consumes one Intent, so the next call returns the following one. It fails if
		// nothing was started.
		Intent t = shadowOf(a).getNextStartedActivity();
		assertTrue("no s'ha obert cap pantalla", t != null);
		return t;
	}

	private static void escriure(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	private static String valor(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static String text(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	private static SharedPreferences prefs() {
		// The app keeps its session in the preferences file named Shared. Mode 0 is
		// Context.MODE_PRIVATE.
		return RuntimeEnvironment.getApplication().getSharedPreferences("Shared", 0);
	}

	private static String correu_nou() {
		// nanoTime differs on each call, so a new account never hits the duplicate-email check.
		return "nou" + System.nanoTime() + "@tienda.example";
	}

	private static String correu_amb_i() {
		// The & sits inside the local part, giving an address that would break an unencoded query
		// string.
		return "pau" + System.nanoTime() + "&nuria@tienda.example";
	}
}
