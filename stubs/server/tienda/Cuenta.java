// Stand-in for the shop's web service, written for this project: the customer account functions
// (log in, remember password, new account, account counts, customer data, subscription, password).
package tienda;

import java.util.Map;

import tienda.Datos.Cliente;
import tienda.Datos.Pedido;

final class Cuenta {

	/** The sentence the app compares to tell a repeated e-mail in a new account. */
	static final String EMAIL_REPETIDO = "El e-mail introducido ya esta registrado. Por favor, introduzca otro o logueese.";

	private Cuenta() {
	}

	/** infologin&email: the customer's salt in ID (the app then sends md5(salt + password)). */
	static String infologin(Datos d, Map<String, String> p) {
		Cliente c = d.buscar_cliente(p.get("email"));
		if (c == null) return new Xml().fila("object_type", "infologin_error").toString();
		return new Xml().fila("object_type", "infologin_correct", "name", c.nombre, "ID", c.sal).toString();
	}

	/** login&email&ID: ID must be md5(salt + password); answers the name and the customer id. */
	static String login(Datos d, Map<String, String> p) {
		Cliente c = d.buscar_cliente(p.get("email"));
		if (c == null || !c.hash.equals(p.get("ID"))) return new Xml().fila("object_type", "login_error").toString();
		return new Xml().fila("object_type", "login_correct", "name", c.nombre, "ID", c.id).toString();
	}

	/** rememberPass&email: result 2 when the reminder goes to a known e-mail, 0 when it is unknown. */
	static String rememberPass(Datos d, Map<String, String> p) {
		return new Xml().fila("result", d.buscar_cliente(p.get("email")) == null ? "0" : "2").toString();
	}

	/** newUser: a new customer; id is "md5(salt + password):salt". */
	static String newUser(Datos d, Map<String, String> p) {
		String email = p.getOrDefault("email", "").trim();
		if (d.buscar_cliente(email) != null) return new Xml().fila("object_type", EMAIL_REPETIDO).toString();
		Cliente c = new Cliente();
		int max = 0;
		for (Cliente o : d.clientes) max = Math.max(max, Integer.parseInt(o.id));
		c.id = String.valueOf(max + 1);
		c.email = email;
		String[] clave = p.getOrDefault("id", ":").split(":", 2);
		c.hash = clave[0];
		c.sal = clave.length > 1 ? clave[1] : "";
		guardar_datos(c, p);
		d.clientes.add(c);
		return new Xml().fila("object_type", "ok", "cID", c.id).toString();
	}

	/** infoaccount: the customer's order counts per status (1 pending, 2 processing, 3 sent, 5 cancelled). */
	static String infoaccount(Datos d, Map<String, String> p) {
		Cliente c = d.autenticar(p);
		if (c == null) return new Xml().fila("object_type", "error_login").toString();
		int[] n = new int[6];
		for (Pedido pe : c.pedidos) if (pe.estado < n.length) n[pe.estado]++;
		return new Xml().fila("object_type", "login_correct", "orders_pend", n[1], "orders_proc", n[2], "orders_env", n[3],
				"orders_cancel", n[5]).toString();
	}

	static String getCustomerInfo(Datos d, Map<String, String> p) {
		Cliente c = d.autenticar(p);
		if (c == null) return error();
		return new Xml().fila("object_type", "customer", "name", c.nombre, "surname", c.apellidos, "address", c.direccion,
				"postal_code", c.cp, "city", c.ciudad, "state", c.provincia, "phone", c.telefono).toString();
	}

	static String saveCustomerInfo(Datos d, Map<String, String> p) {
		Cliente c = d.autenticar(p);
		if (c == null) return error();
		guardar_datos(c, p);
		return ok();
	}

	/** getSuscription: suscription 1 when subscribed to the newsletter, else 0. */
	static String getSuscription(Datos d, Map<String, String> p) {
		Cliente c = d.autenticar(p);
		if (c == null) return error();
		return new Xml().fila("object_type", "suscription", "suscription", c.boletin ? "1" : "0").toString();
	}

	/** saveSuscription&suscribe=0|1 */
	static String saveSuscription(Datos d, Map<String, String> p) {
		Cliente c = d.autenticar(p);
		if (c == null) return error();
		c.boletin = "1".equals(p.get("suscribe"));
		return ok();
	}

	/** changePassword&ID=current hash&ID2=md5(salt + new password):salt */
	static String changePassword(Datos d, Map<String, String> p) {
		Cliente c = d.autenticar(p);
		String[] nueva = p.getOrDefault("ID2", "").split(":", 2);
		if (c == null || nueva.length < 2) return error();
		c.hash = nueva[0];
		c.sal = nueva[1];
		return ok();
	}

	private static void guardar_datos(Cliente c, Map<String, String> p) {
		c.nombre = p.getOrDefault("name", "");
		c.apellidos = p.getOrDefault("surname", "");
		c.direccion = p.getOrDefault("address", "");
		c.cp = p.getOrDefault("cp", "");
		c.ciudad = p.getOrDefault("city", "");
		c.provincia = p.getOrDefault("state", "");
		c.telefono = p.getOrDefault("phone", "");
	}

	static String ok() {
		return new Xml().fila("object_type", "ok").toString();
	}

	static String error() {
		return new Xml().fila("object_type", "error").toString();
	}
}
