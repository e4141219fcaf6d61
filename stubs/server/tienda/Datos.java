// Stand-in for the shop's web service, written for this project: the shop's data, loaded from
// stubs/tienda.xml and then changed in memory by the calls (accounts, orders, replies, alerts).
package tienda;

import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

final class Datos {

	static final LocalDate HOY = LocalDate.now();
	static final double IVA = 1.21;

	static final class Categoria {
		String id, nombre, padre;
	}

	static final class Producto {
		String id, cat, fab, modelo, nombre, descripcion, ficha, prov;
		double precio, peso;
		Double oferta;
		int stock, visitas, imagenes;
		boolean stock_desconocido;	// an empty stock attribute: sent as an empty products_qty
		LocalDateTime alta;
		final List<String[]> adjuntos = new ArrayList<>();	// nombre, kb, url
		final List<Opinion> opiniones = new ArrayList<>();

		double get_precio_actual() {
			return oferta != null ? oferta : precio;
		}

		boolean es_nuevo() {
			return alta.isAfter(LocalDateTime.now().minusDays(30));
		}

		boolean nuevo_hoy() {
			return alta.toLocalDate().equals(LocalDate.now());
		}

		int get_valoracion() {
			double suma = 0;
			for (Opinion o : opiniones) suma += o.nota;
			return opiniones.isEmpty() ? 0 : (int) Math.round(suma / opiniones.size());
		}

		/** Image n (1..imagenes) of the product, big or small. */
		String imagen(int n, boolean mini) {
			return "http://tienda.example/images/p" + id + "_" + n + (mini ? "_mini" : "") + ".png";
		}
	}

	static final class Opinion {
		String nombre, texto;
		int nota;
		LocalDateTime fecha;
	}

	static final class Oferta {
		String id, producto, texto;
		LocalDateTime fecha;
	}

	static final class Noticia {
		String id, titulo, texto;
		LocalDateTime fecha;
	}

	static final class Cliente {
		String id, email, sal, hash, nombre, apellidos, direccion, cp, ciudad, provincia, telefono;
		boolean boletin;
		final List<Pedido> pedidos = new ArrayList<>();

		List<String> get_direccion() {
			return List.of(nombre + " " + apellidos, direccion, cp + " " + ciudad, provincia);
		}

		Pedido get_pedido(String id) {
			for (Pedido p : pedidos) if (p.id.equals(id)) return p;
			return null;
		}
	}

	static final class Linea {
		String producto, nombre, modelo;
		int cantidad;
		double precio;
	}

	static final class Estado {
		int estado;
		LocalDateTime fecha;
		String comentario;
	}

	static final class Pedido {
		String id, pago, envio, seguimiento, telefono;
		int estado;
		double portes, recargo;
		boolean confirmado;
		LocalDateTime fecha;
		List<String> direccion;
		final List<Linea> lineas = new ArrayList<>();
		final List<Estado> historial = new ArrayList<>();
		final List<Incidencia> incidencias = new ArrayList<>();

		double get_subtotal() {
			double s = 0;
			for (Linea l : lineas) s += l.cantidad * l.precio;
			return s;
		}

		double get_total() {
			return get_subtotal() + portes + recargo;
		}
	}

	static final class Incidencia {
		String id, tipo, estado;
		boolean respuesta;
		LocalDateTime fecha;
		final List<Linea> lineas = new ArrayList<>();
		final List<Mensaje> mensajes = new ArrayList<>();
	}

	static final class Mensaje {
		String estado, texto;
		LocalDateTime fecha;
	}

	final Map<String, Categoria> categorias = new LinkedHashMap<>();
	final Map<String, String> fabricantes = new LinkedHashMap<>();
	final Map<String, String> envios = new LinkedHashMap<>();
	final Map<String, String> pagos = new LinkedHashMap<>();
	final Map<String, Producto> productos = new LinkedHashMap<>();
	final List<Oferta> ofertas = new ArrayList<>();
	final List<Noticia> noticias = new ArrayList<>();
	final List<Cliente> clientes = new ArrayList<>();
	final Set<String> alertas = new HashSet<>();	// email|products_id

	static Datos cargar(Path fichero) throws Exception {
		Element raiz = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(fichero.toFile()).getDocumentElement();
		Datos d = new Datos();
		for (Element e : hijos(raiz, "categoria")) d.cargar_categoria(e, "0");
		for (Element e : hijos(raiz, "fabricante")) d.fabricantes.put(e.getAttribute("id"), e.getAttribute("nombre"));
		for (Element e : hijos(raiz, "envio")) d.envios.put(e.getAttribute("id"), e.getAttribute("nombre"));
		for (Element e : hijos(raiz, "pago")) d.pagos.put(e.getAttribute("id"), e.getAttribute("nombre"));
		for (Element e : hijos(raiz, "producto")) {
			Producto p = new Producto();
			p.id = e.getAttribute("id");
			p.cat = e.getAttribute("cat");
			p.fab = e.getAttribute("fab");
			p.modelo = e.getAttribute("modelo");
			p.nombre = e.getAttribute("nombre");
			p.ficha = e.getAttribute("ficha");
			p.prov = e.getAttribute("prov");
			p.precio = Double.parseDouble(e.getAttribute("precio"));
			p.oferta = e.hasAttribute("oferta") ? Double.valueOf(e.getAttribute("oferta")) : null;
			p.peso = Double.parseDouble(e.getAttribute("peso"));
			p.stock_desconocido = e.getAttribute("stock").isEmpty();
			p.stock = p.stock_desconocido ? 0 : Integer.parseInt(e.getAttribute("stock"));
			p.visitas = Integer.parseInt(e.getAttribute("visitas"));
			p.imagenes = Integer.parseInt(e.getAttribute("imagenes"));
			p.alta = fecha(e.getAttribute("alta"));
			p.descripcion = texto(hijos(e, "descripcion").get(0));
			for (Element a : hijos(e, "adjunto"))
				p.adjuntos.add(new String[] {a.getAttribute("nombre"), a.getAttribute("kb"), a.getAttribute("url")});
			for (Element o : hijos(e, "opinion")) {
				Opinion op = new Opinion();
				op.nombre = o.getAttribute("nombre");
				op.nota = Integer.parseInt(o.getAttribute("nota"));
				op.fecha = fecha(o.getAttribute("fecha"));
				op.texto = texto(o);
				p.opiniones.add(op);
			}
			d.productos.put(p.id, p);
		}
		for (Element e : hijos(raiz, "oferta")) {
			Oferta o = new Oferta();
			o.id = e.getAttribute("id");
			o.producto = e.getAttribute("producto");
			o.fecha = fecha(e.getAttribute("fecha"));
			o.texto = texto(e);
			d.ofertas.add(o);
		}
		for (Element e : hijos(raiz, "noticia")) {
			Noticia n = new Noticia();
			n.id = e.getAttribute("id");
			n.titulo = e.getAttribute("titulo");
			n.fecha = fecha(e.getAttribute("fecha"));
			n.texto = texto(e);
			d.noticias.add(n);
		}
		for (Element e : hijos(raiz, "cliente")) d.cargar_cliente(e);
		return d;
	}

	private void cargar_categoria(Element e, String padre) {
		Categoria c = new Categoria();
		c.id = e.getAttribute("id");
		c.nombre = e.getAttribute("nombre");
		c.padre = padre;
		categorias.put(c.id, c);
		for (Element h : hijos(e, "categoria")) cargar_categoria(h, c.id);
	}

	private void cargar_cliente(Element e) {
		Cliente c = new Cliente();
		c.id = e.getAttribute("id");
		c.email = e.getAttribute("email");
		c.sal = e.getAttribute("sal");
		c.hash = md5(c.sal + e.getAttribute("clave"));
		c.nombre = e.getAttribute("nombre");
		c.apellidos = e.getAttribute("apellidos");
		c.direccion = e.getAttribute("direccion");
		c.cp = e.getAttribute("cp");
		c.ciudad = e.getAttribute("ciudad");
		c.provincia = e.getAttribute("provincia");
		c.telefono = e.getAttribute("telefono");
		c.boletin = e.getAttribute("boletin").equals("1");
		for (Element pe : hijos(e, "pedido")) {
			Pedido p = new Pedido();
			p.id = pe.getAttribute("id");
			p.estado = Integer.parseInt(pe.getAttribute("estado"));
			p.fecha = fecha(pe.getAttribute("fecha"));
			p.pago = pe.getAttribute("pago");
			p.envio = pe.getAttribute("envio");
			p.confirmado = pe.getAttribute("confirmado").equals("1");
			p.seguimiento = pe.getAttribute("seguimiento");
			p.telefono = pe.getAttribute("telefono");
			p.direccion = c.get_direccion();
			for (Element l : hijos(pe, "linea")) p.lineas.add(linea(l));
			Pedidos.gastos(this, p);
			for (Element h : hijos(pe, "historial")) {
				Estado s = new Estado();
				s.estado = Integer.parseInt(h.getAttribute("estado"));
				s.fecha = fecha(h.getAttribute("fecha"));
				s.comentario = texto(h);
				p.historial.add(s);
			}
			for (Element ie : hijos(pe, "incidencia")) {
				Incidencia in = new Incidencia();
				in.id = ie.getAttribute("id");
				in.tipo = ie.getAttribute("tipo");
				in.estado = ie.getAttribute("estado");
				in.respuesta = ie.getAttribute("respuesta").equals("1");
				in.fecha = fecha(ie.getAttribute("fecha"));
				for (Element l : hijos(ie, "linea")) in.lineas.add(linea(l));
				for (Element m : hijos(ie, "mensaje")) {
					Mensaje ms = new Mensaje();
					ms.estado = m.getAttribute("estado");
					ms.fecha = fecha(m.getAttribute("fecha"));
					ms.texto = texto(m);
					in.mensajes.add(ms);
				}
				p.incidencias.add(in);
			}
			c.pedidos.add(p);
		}
		clientes.add(c);
	}

	/** An order or incidence line; the price defaults to the product's current one. */
	private Linea linea(Element e) {
		Producto p = productos.get(e.getAttribute("producto"));
		Linea l = new Linea();
		l.producto = p.id;
		l.nombre = p.nombre;
		l.modelo = p.modelo;
		l.cantidad = Integer.parseInt(e.getAttribute("cantidad"));
		l.precio = e.hasAttribute("precio") ? Double.parseDouble(e.getAttribute("precio")) : p.get_precio_actual();
		return l;
	}

	// ---- look-ups shared by the handlers

	List<Producto> productos_de(String categoria) {
		List<Producto> l = new ArrayList<>();
		for (Producto p : productos.values()) if (p.cat.equals(categoria)) l.add(p);
		return l;
	}

	Cliente buscar_cliente(String email) {
		for (Cliente c : clientes) if (c.email.equalsIgnoreCase(email == null ? "" : email.trim())) return c;
		return null;
	}

	/** The customer whose e-mail, password hash (ID) and customer id (cID) the request carries, or null. */
	Cliente autenticar(Map<String, String> p) {
		Cliente c = buscar_cliente(p.get("email"));
		return c != null && c.hash.equals(p.get("ID")) && c.id.equals(p.get("cID")) ? c : null;
	}

	int siguiente_pedido() {
		int max = 0;
		for (Cliente c : clientes) for (Pedido p : c.pedidos) max = Math.max(max, Integer.parseInt(p.id));
		return max + 1;
	}

	int siguiente_incidencia() {
		int max = 0;
		for (Cliente c : clientes) for (Pedido p : c.pedidos) for (Incidencia i : p.incidencias) max = Math.max(max, Integer.parseInt(i.id));
		return max + 1;
	}

	// ---- formats

	/** Order status names, as the app's screens compare them. */
	static String nombre_estado(int estado) {
		switch (estado) {
			case 1: return "Pendiente";
			case 2: return "Procesando";
			case 3: return "Enviado";
			default: return "Cancelado";
		}
	}

	static String euros(double v) {
		return String.format(Locale.ROOT, "%.2f", v);
	}

	static String dia(LocalDateTime f) {
		return f.format(DateTimeFormatter.ofPattern("dd/MM/yyyy"));
	}

	static String dia_hora(LocalDateTime f) {
		return f.format(DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm"));
	}

	/** A data file date, "D HH:MM": D days from today (0 today, -3 three days ago) at HH:MM. */
	static LocalDateTime fecha(String relativa) {
		String[] p = relativa.trim().split("\\s+");
		return HOY.plusDays(Integer.parseInt(p[0])).atTime(LocalTime.parse(p[1]));
	}

	/** The app's "yyyy-MM-dd kk:mm:ss" (hour 24 is midnight); anything unreadable is the earliest date. */
	static LocalDateTime fecha_app(String s) {
		try {
			return LocalDateTime.parse(s.trim().replace(" 24:", " 00:"), DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
		} catch (RuntimeException e) {
			return LocalDateTime.MIN;
		}
	}

	static String md5(String s) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : java.security.MessageDigest.getInstance("MD5").digest(s.getBytes(java.nio.charset.StandardCharsets.UTF_8)))
				hex.append(String.format("%02x", b));
			return hex.toString();
		} catch (java.security.NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private static List<Element> hijos(Element e, String nombre) {
		List<Element> l = new ArrayList<>();
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element && n.getNodeName().equals(nombre)) l.add((Element) n);
		return l;
	}

	private static String texto(Element e) {
		return e.getTextContent().trim().replaceAll("\\s+", " ");
	}
}
