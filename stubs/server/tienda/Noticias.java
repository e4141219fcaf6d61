// Stand-in for the shop's web service, written for this project: the news feed and the home
// screen's counts of what is new.
package tienda;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import tienda.Datos.Noticia;
import tienda.Datos.Oferta;
import tienda.Datos.Producto;

final class Noticias {

	/** How many posts getNews gives: the count the app's news screen works with. */
	static final int NUM_NOTICIAS = 15;

	private Noticias() {
	}

	/** init&date: the posts, products and offers dated after date. */
	static String init(Datos d, Map<String, String> p) {
		LocalDateTime desde = Datos.fecha_app(p.get("date"));
		int blog = 0, nuevos = 0, ofertas = 0;
		for (Noticia n : d.noticias) if (n.fecha.isAfter(desde)) blog++;
		for (Producto pr : d.productos.values()) if (pr.alta.isAfter(desde)) nuevos++;
		for (Oferta o : d.ofertas) if (o.fecha.isAfter(desde)) ofertas++;
		return new Xml().fila("blog", blog, "new_products", nuevos, "offer", ofertas).toString();
	}

	/** getNews: the latest posts, newest first. */
	static String getNews(Datos d, Map<String, String> p) {
		List<Noticia> l = new ArrayList<>(d.noticias);
		l.sort(Comparator.comparing((Noticia n) -> n.fecha).reversed());
		Xml x = new Xml();
		for (Noticia n : l.subList(0, Math.min(NUM_NOTICIAS, l.size())))
			x.fila("object_type", "post", "ID", n.id, "title", n.titulo, "data", Datos.dia(n.fecha), "content", n.texto,
					"url", "http://www.webshop.example/blog/noticia-" + n.id + ".html");
		return x.toString();
	}
}
