// Stand-in for the shop's web service, written for this project: the orders functions (orders,
// cash-on-delivery confirmation, details, status history, incidences and replies) and the two
// pages the app opens in a WebView (checkoutStartAndroid, insertRMA).
package tienda;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import tienda.Datos.Cliente;
import tienda.Datos.Estado;
import tienda.Datos.Incidencia;
import tienda.Datos.Linea;
import tienda.Datos.Mensaje;
import tienda.Datos.Pedido;
import tienda.Datos.Producto;

final class Pedidos {

	/** getOrderInfo's section titles: the app matches them against its own strings. */
	static final String PRODUCTOS = "Productos", FORMA_ENVIO = "Forma de envío", DIRECCION_ENVIO = "Dirección de envío",
			DIRECCION_FACT = "Dirección de facturación", FORMA_PAGO = "Forma de pago";
	/** Payment 2 is cash on delivery; shipping 1 is urgent. */
	static final String CONTRA_REEMBOLSO = "2", URGENTE = "1";

	private static final String WEB = "http://www.webshop.example/";

	private Pedidos() {
	}

	/** getOrders&type: the customer's orders of that status (0 all), newest first. */
	static String getOrders(Datos d, Map<String, String> p) {
		Cliente c = d.autenticar(p);
		if (c == null) return error_login();
		List<Pedido> l = new ArrayList<>(c.pedidos);
		l.sort(Comparator.comparing((Pedido pe) -> pe.fecha).reversed());
		String tipo = p.getOrDefault("type", "0");
		Xml x = new Xml();
		for (Pedido pe : l) {
			if (!tipo.equals("0") && !tipo.equals(String.valueOf(pe.estado))) continue;
			int n = 0;
			for (Linea li : pe.lineas) n += li.cantidad;
			String enviado = pe.estado == 3 ? "1" : "0";
			x.fila("object_type", "order", "order_id", pe.id, "date", Datos.dia(pe.fecha), "status", Datos.nombre_estado(pe.estado),
					"send_to", pe.direccion.get(0), "num_prods", n, "total", Datos.euros(pe.get_total()), "invoice", enviado,
					"is_rma", pe.incidencias.isEmpty() ? "0" : "1", "insert_rma", enviado,
					"is_reembols", CONTRA_REEMBOLSO.equals(pe.pago) ? "1" : "0", "is_confirm", pe.confirmado ? "1" : "0");
		}
		return x.toString();
	}

	/** confirmOrder&order_id: confirms a cash-on-delivery order. */
	static String confirmOrder(Datos d, Map<String, String> p) {
		Cliente c = d.autenticar(p);
		Pedido pe = c == null ? null : c.get_pedido(p.get("order_id"));
		if (pe == null || !CONTRA_REEMBOLSO.equals(pe.pago)) return Cuenta.error();
		pe.confirmado = true;
		return Cuenta.ok();
	}

	/** getOrderInfo&order_id: the order's sections, each a title row and its lines; no object_type on success. */
	static String getOrderInfo(Datos d, Map<String, String> p) {
		Cliente c = d.autenticar(p);
		if (c == null) return error_login();
		Pedido pe = c.get_pedido(p.get("order_id"));
		Xml x = new Xml();
		if (pe == null) return x.toString();
		linea(x, PRODUCTOS, "1", "", "0", "0");
		for (Linea li : pe.lineas) linea(x, li.cantidad + " x " + li.nombre, "0", Datos.euros(li.cantidad * li.precio) + " €", "0", "0");
		linea(x, "Subtotal:", "0", Datos.euros(pe.get_subtotal()) + " €", "1", "0");
		linea(x, "Gastos de envío:", "0", Datos.euros(pe.portes) + " €", "1", "0");
		if (pe.recargo > 0) linea(x, "Contra reembolso:", "0", Datos.euros(pe.recargo) + " €", "1", "0");
		linea(x, "Total:", "0", Datos.euros(pe.get_total()) + " €", "1", "1");
		linea(x, FORMA_ENVIO, "1", "", "0", "0");
		linea(x, d.envios.getOrDefault(pe.envio, pe.envio), "0", "", "0", "0");
		linea(x, DIRECCION_ENVIO, "1", "", "0", "0");
		for (String s : pe.direccion) linea(x, s, "0", "", "0", "0");
		linea(x, DIRECCION_FACT, "1", "", "0", "0");
		for (String s : pe.direccion) linea(x, s, "0", "", "0", "0");
		linea(x, FORMA_PAGO, "1", "", "0", "0");
		linea(x, d.pagos.getOrDefault(pe.pago, pe.pago), "0", "", "0", "0");
		return x.toString();
	}

	/** getOrderStatus&order_id: the status history, oldest first; the "sent" step carries tracking url and carrier phone. */
	static String getOrderStatus(Datos d, Map<String, String> p) {
		Cliente c = d.autenticar(p);
		if (c == null) return error_login();
		Pedido pe = c.get_pedido(p.get("order_id"));
		Xml x = new Xml();
		if (pe == null) return x.toString();
		for (Estado e : pe.historial) {
			boolean enviado = e.estado == 3;
			x.fila("object_type", "order_status", "order_id", pe.id, "date", Datos.dia_hora(e.fecha), "status", Datos.nombre_estado(e.estado),
					"comment", e.comentario, "url_tracking", enviado ? pe.seguimiento : "", "telefon", enviado ? pe.telefono : "");
		}
		return x.toString();
	}

	/** getOrdersRMA&order_id: the order's incidences with their products (type 0 repair, else return). */
	static String getOrdersRMA(Datos d, Map<String, String> p) {
		Cliente c = d.autenticar(p);
		if (c == null) return error_login();
		Pedido pe = c.get_pedido(p.get("order_id"));
		Xml x = new Xml();
		if (pe == null) return x.toString();
		for (Incidencia in : pe.incidencias) {
			StringBuilder prods = new StringBuilder();
			for (Linea li : in.lineas)
				prods.append("<product>").append(Xml.camps("products_model", li.modelo, "products_name", li.nombre, "products_quantity", li.cantidad)).append("</product>");
			x.fila("object_type", "rma", "order_id", in.id, "type", in.tipo, "date", Datos.dia_hora(in.fecha), "status", in.estado,
					"status_response", in.respuesta ? "1" : "0", "products", new Xml.Cru(prods.toString()));
		}
		return x.toString();
	}

	/** getOrderRMAStatus&order_id=incidence id: its messages, newest first. */
	static String getOrderRMAStatus(Datos d, Map<String, String> p) {
		Cliente c = d.autenticar(p);
		if (c == null) return error_login();
		Incidencia in = incidencia(c, p.get("order_id"));
		Xml x = new Xml();
		if (in == null) return x.toString();
		List<Mensaje> l = new ArrayList<>(in.mensajes);
		l.sort(Comparator.comparing((Mensaje m) -> m.fecha).reversed());
		for (Mensaje m : l)
			x.fila("object_type", "rma_status", "order_id", in.id, "date", Datos.dia_hora(m.fecha), "status", m.estado, "comment", m.texto);
		return x.toString();
	}

	/** newRespostaRMA&order_id=incidence id&comentari: the customer's reply joins the messages. */
	static String newRespostaRMA(Datos d, Map<String, String> p) {
		Cliente c = d.autenticar(p);
		Incidencia in = c == null ? null : incidencia(c, p.get("order_id"));
		String texto = p.getOrDefault("comentari", "").trim();
		if (in == null || !in.respuesta || texto.isEmpty()) return Cuenta.error();
		in.mensajes.add(mensaje(in.estado, texto));
		return Cuenta.ok();
	}

	/** checkoutStartAndroid&prods=id_units-id_units&ship&pay: turns the cart into a pending order, then
	 * sends the WebView to the success page (or to the login error page). Returns where to redirect. */
	static String checkoutStartAndroid(Datos d, Map<String, String> p) {
		Cliente c = d.autenticar(p);
		if (c == null) return WEB + "error_login_mobile.php";
		Pedido pe = new Pedido();
		pe.id = String.valueOf(d.siguiente_pedido());
		pe.estado = 1;
		pe.fecha = LocalDateTime.now();
		pe.envio = p.getOrDefault("ship", "0");
		pe.pago = p.getOrDefault("pay", "0");
		pe.seguimiento = "";
		pe.telefono = "";
		pe.direccion = c.get_direccion();
		for (String s : p.getOrDefault("prods", "").split("-")) {
			String[] q = s.split("_");
			Producto pr = d.productos.get(q[0]);
			if (pr == null || q.length < 2) continue;
			Linea li = new Linea();
			li.producto = pr.id;
			li.nombre = pr.nombre;
			li.modelo = pr.modelo;
			li.cantidad = Integer.parseInt(q[1]);
			li.precio = pr.get_precio_actual();
			pe.lineas.add(li);
			pr.stock = Math.max(0, pr.stock - li.cantidad);
		}
		gastos(d, pe);
		Estado e = new Estado();
		e.estado = 1;
		e.fecha = pe.fecha;
		e.comentario = "";
		pe.historial.add(e);
		c.pedidos.add(pe);
		return WEB + "checkout_success_mobile.php";
	}

	/** insertRMA&oID: for a sent order, a form to open an incidence; sent back with comentari, it opens it. */
	static String insertRMA(Datos d, Map<String, String> p) {
		Cliente c = d.autenticar(p);
		Pedido pe = c == null ? null : c.get_pedido(p.get("oID"));
		if (pe == null || pe.estado != 3) return pagina("No es posible abrir una incidencia para este pedido.");
		String texto = p.getOrDefault("comentari", "").trim();
		if (texto.isEmpty()) {
			StringBuilder f = new StringBuilder("<form method=\"get\" action=\"ws.php\">");
			for (String k : new String[] {"function", "email", "ID", "cID", "oID"})
				f.append("<input type=\"hidden\" name=\"").append(k).append("\" value=\"").append(Xml.esc(p.get(k)).replace("\"", "&quot;")).append("\">");
			f.append("<p>Producto: <select name=\"prod\">");
			for (Linea li : pe.lineas) f.append("<option value=\"").append(li.producto).append("\">").append(Xml.esc(li.nombre)).append("</option>");
			f.append("</select></p><p>Tipo: <select name=\"tipo\"><option value=\"0\">Reparación</option><option value=\"1\">Devolución</option></select></p>")
					.append("<p><textarea name=\"comentari\"></textarea></p><p><input type=\"submit\" value=\"Enviar\"></p></form>");
			return pagina("Incidencia del pedido " + pe.id, f.toString());
		}
		Incidencia in = new Incidencia();
		in.id = String.valueOf(d.siguiente_incidencia());
		in.tipo = "1".equals(p.get("tipo")) ? "1" : "0";
		in.estado = "Pendiente";
		in.respuesta = true;
		in.fecha = LocalDateTime.now();
		for (Linea li : pe.lineas) if (li.producto.equals(p.getOrDefault("prod", pe.lineas.get(0).producto))) in.lineas.add(li);
		in.mensajes.add(mensaje(in.estado, texto));
		pe.incidencias.add(in);
		return pagina("Incidencia " + in.id + " registrada.");
	}

	/** The order's shipping and cash-on-delivery costs, worked out as the cart does (VAT included). */
	static void gastos(Datos d, Pedido pe) {
		double kg = 0;
		Set<String> proveedores = new HashSet<>();
		for (Linea li : pe.lineas) {
			kg = Math.ceil(kg + d.productos.get(li.producto).peso * li.cantidad);
			proveedores.add(d.productos.get(li.producto).prov);
		}
		pe.portes = portes(kg, proveedores.size(), URGENTE.equals(pe.envio));
		pe.recargo = CONTRA_REEMBOLSO.equals(pe.pago) ? redondear((Math.max((pe.get_subtotal() + pe.portes) * 0.05, 3.31) + 1.5) * Datos.IVA) : 0;
	}

	/** Shipping by kilos and distributors, normal or urgent. */
	private static double portes(double kg, int distribuidores, boolean urgente) {
		double sin_iva;
		if (urgente) sin_iva = 8.2 * distribuidores + 0.54 * kg;
		else if (kg > 20) sin_iva = 10.2 * distribuidores + 0.46 * (kg - 20);
		else {
			double[] hasta = {1, 2, 5, 10, 15, 20}, precio = {4.13, 4.99, 6.57, 8.52, 9.22, 10.2};
			int i = 0;
			while (kg > hasta[i]) i++;
			sin_iva = precio[i] * distribuidores;
		}
		return redondear(sin_iva * Datos.IVA);
	}

	private static double redondear(double v) {
		return Math.round(v * 100) / 100.0;
	}

	static String pagina(String titulo, String... cuerpo) {
		return "<!DOCTYPE html><html><head><meta charset=\"UTF-8\"><title>" + Xml.esc(titulo) + "</title></head><body><h1>"
				+ Xml.esc(titulo) + "</h1>" + String.join("", cuerpo) + "</body></html>";
	}

	private static Incidencia incidencia(Cliente c, String id) {
		for (Pedido pe : c.pedidos) for (Incidencia in : pe.incidencias) if (in.id.equals(id)) return in;
		return null;
	}

	private static Mensaje mensaje(String estado, String texto) {
		Mensaje m = new Mensaje();
		m.estado = estado;
		m.texto = texto;
		m.fecha = LocalDateTime.now();
		return m;
	}

	/** One getOrderInfo row: every row has all five fields. */
	private static void linea(Xml x, String text, String titulo, String valor, String subtotal, String negrita) {
		x.fila("text", text, "is_title", titulo, "value", valor, "is_subtotal", subtotal, "is_bold_value", negrita);
	}

	private static String error_login() {
		return new Xml().fila("object_type", "error_login").toString();
	}
}
