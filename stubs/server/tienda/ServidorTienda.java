// Stand-in for the shop's web service, written for this project: an HTTP server on 127.0.0.1:80 and
// an HTTPS one on 127.0.0.1:443 that answer /ws.php?function=NAME&... (any host, any path ending in
// ws.php) from the data in stubs/tienda.xml, and serve the placeholder images its answers name.
package tienda;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public final class ServidorTienda {

	/** Set once the servers run: a mark the whole JVM sees, whichever class loader loads this class. */
	private static final String EN_MARCHA = "tienda.en_marcha";
	private static final char[] CLAVE = "tienda".toCharArray();

	private final Datos datos;

	private ServidorTienda(Datos datos) {
		this.datos = datos;
	}

	/**
	 * Starts the stand-in once per JVM, on daemon threads. The data file is the system property
	 * tienda.datos (default stubs/tienda.xml); the HTTPS key is the JKS keystore named by the system
	 * property tienda.keystore (password and alias "tienda").
	 */
	public static void arrancar() {
		synchronized (System.getProperties()) {
			if (System.getProperty(EN_MARCHA) != null) return;
			try {
				ServidorTienda s = new ServidorTienda(Datos.cargar(Paths.get(System.getProperty("tienda.datos", "stubs/tienda.xml"))));
				String almacen = System.getProperty("tienda.keystore");
				if (almacen == null) throw new IllegalStateException("Falta la propiedad tienda.keystore");
				KeyStore ks = KeyStore.getInstance("JKS");
				try (InputStream in = Files.newInputStream(Paths.get(almacen))) {
					ks.load(in, CLAVE);
				}
				KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
				kmf.init(ks, CLAVE);
				SSLContext ssl = SSLContext.getInstance("TLS");
				ssl.init(kmf.getKeyManagers(), null, null);

				ExecutorService hilos = Executors.newCachedThreadPool(r -> {
					Thread t = new Thread(r, "tienda");
					t.setDaemon(true);
					return t;
				});
				HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
				HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
				https.setHttpsConfigurator(new HttpsConfigurator(ssl));
				for (HttpServer h : new HttpServer[] {http, https}) {
					h.createContext("/", s::atender);
					h.setExecutor(hilos);
				}
				// The servers' dispatcher threads take the daemon state of the thread that starts them.
				Thread inicio = new Thread(() -> {
					http.start();
					https.start();
				});
				inicio.setDaemon(true);
				inicio.start();
				inicio.join();
			} catch (Exception e) {
				throw new IllegalStateException("No se ha podido arrancar el servidor de la tienda", e);
			}
			System.setProperty(EN_MARCHA, "si");
		}
	}

	private void atender(HttpExchange ex) throws IOException {
		try {
			String ruta = ex.getRequestURI().getPath();
			Map<String, String> p = parametros(ex.getRequestURI().getRawQuery(), false);
			String funcion = p.getOrDefault("function", "");
			if (ruta.endsWith("ws.php") && funcion.equals("checkoutStartAndroid")) {
				String destino;
				synchronized (datos) {
					destino = Pedidos.checkoutStartAndroid(datos, p);
				}
				ex.getResponseHeaders().set("Location", destino);
				enviar(ex, 302, "text/html; charset=UTF-8", new byte[0]);
			} else if (ruta.endsWith("ws.php") && funcion.equals("insertRMA")) {
				// Sent back with comentari, it is the page's own form: read as form data.
				if (p.containsKey("comentari")) p = parametros(ex.getRequestURI().getRawQuery(), true);
				String html;
				synchronized (datos) {
					html = Pedidos.insertRMA(datos, p);
				}
				enviar(ex, 200, "text/html; charset=UTF-8", html.getBytes(StandardCharsets.UTF_8));
			} else if (ruta.endsWith("ws.php")) {
				enviar(ex, 200, "text/xml; charset=UTF-8", servicio(funcion, p).getBytes(StandardCharsets.UTF_8));
			} else if (ruta.startsWith("/images/") && ruta.endsWith(".png")) {
				enviar(ex, 200, "image/png", png(ruta));
			} else if (ruta.equals("/checkout_success_mobile.php")) {
				enviar(ex, 200, "text/html; charset=UTF-8", Pedidos.pagina("Pedido realizado. Gracias por su compra.").getBytes(StandardCharsets.UTF_8));
			} else if (ruta.equals("/error_login_mobile.php")) {
				enviar(ex, 200, "text/html; charset=UTF-8", Pedidos.pagina("Debe identificarse de nuevo.").getBytes(StandardCharsets.UTF_8));
			} else {
				enviar(ex, 404, "text/plain; charset=UTF-8", "No encontrado".getBytes(StandardCharsets.UTF_8));
			}
		} finally {
			ex.close();
		}
	}

	/** The XML answer of a ws.php function; an unknown one gets a document with no rows. */
	private String servicio(String funcion, Map<String, String> p) {
		Datos d = datos;
		synchronized (d) {
			switch (funcion) {
				case "init": return Noticias.init(d, p);
				case "getNews": return Noticias.getNews(d, p);
				case "infologin": return Cuenta.infologin(d, p);
				case "login": return Cuenta.login(d, p);
				case "rememberPass": return Cuenta.rememberPass(d, p);
				case "newUser": return Cuenta.newUser(d, p);
				case "infoaccount": return Cuenta.infoaccount(d, p);
				case "getCustomerInfo": return Cuenta.getCustomerInfo(d, p);
				case "saveCustomerInfo": return Cuenta.saveCustomerInfo(d, p);
				case "getSuscription": return Cuenta.getSuscription(d, p);
				case "saveSuscription": return Cuenta.saveSuscription(d, p);
				case "changePassword": return Cuenta.changePassword(d, p);
				case "getOrders": return Pedidos.getOrders(d, p);
				case "confirmOrder": return Pedidos.confirmOrder(d, p);
				case "getOrderInfo": return Pedidos.getOrderInfo(d, p);
				case "getOrderStatus": return Pedidos.getOrderStatus(d, p);
				case "getOrdersRMA": return Pedidos.getOrdersRMA(d, p);
				case "getOrderRMAStatus": return Pedidos.getOrderRMAStatus(d, p);
				case "newRespostaRMA": return Pedidos.newRespostaRMA(d, p);
				case "getCategory": return Catalogo.getCategory(d, p);
				case "getProductsManufacturers": return Catalogo.getProductsManufacturers(d, p);
				case "getProducts": return Catalogo.getProducts(d, p);
				case "getSearch": return Catalogo.getSearch(d, p);
				case "getProductDescription": return Catalogo.getProductDescription(d, p);
				case "getReviews": return Catalogo.getReviews(d, p);
				case "getNewProducts": return Catalogo.getNewProducts(d, p);
				case "getInfoProducts": return Catalogo.getInfoProducts(d, p);
				case "getOffersLast": return Catalogo.getOffersLast(d, p);
				case "getOffers": return Catalogo.getOffers(d, p);
				case "getOfferByID": return Catalogo.getOfferByID(d, p);
				case "stockAlert": return Catalogo.stockAlert(d, p);
				default: return new Xml().toString();
			}
		}
	}

	/** Query parameters, percent-decoded; a '+' stays a '+', as the app's URIs leave it, unless they are
	 * a form's data, where it is a space. */
	static Map<String, String> parametros(String consulta, boolean formulario) {
		Map<String, String> m = new HashMap<>();
		if (consulta == null) return m;
		for (String par : consulta.split("&")) {
			int i = par.indexOf('=');
			if (i > 0) m.put(decodificar(par.substring(0, i), formulario), decodificar(par.substring(i + 1), formulario));
		}
		return m;
	}

	private static String decodificar(String s, boolean formulario) {
		try {
			return URLDecoder.decode(formulario ? s : s.replace("+", "%2B"), StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return s;
		}
	}

	private static void enviar(HttpExchange ex, int codigo, String tipo, byte[] cuerpo) throws IOException {
		ex.getResponseHeaders().set("Content-Type", tipo);
		ex.sendResponseHeaders(codigo, cuerpo.length == 0 ? -1 : cuerpo.length);
		if (cuerpo.length > 0) ex.getResponseBody().write(cuerpo);
	}

	/** A placeholder image: a solid square whose colour comes from the image's name (small for *_mini). */
	private static byte[] png(String ruta) throws IOException {
		boolean mini = ruta.endsWith("_mini.png");
		int lado = mini ? 100 : 300;
		float tono = (ruta.replace("_mini", "").hashCode() & 0xffff) / 65536f;
		int[] pixeles = new int[lado * lado];
		Arrays.fill(pixeles, Color.HSBtoRGB(tono, 0.45f, 0.85f));
		BufferedImage im = new BufferedImage(lado, lado, BufferedImage.TYPE_INT_RGB);
		im.setRGB(0, 0, lado, lado, pixeles, 0, lado);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(im, "png", out);
		return out.toByteArray();
	}
}
