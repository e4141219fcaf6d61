// Stand-in for the shop's web service, written for this project: the catalogue functions
// (categories, manufacturers, product lists, search, product sheet, reviews, offers, stock alerts).
package tienda;

import java.text.Collator;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;

import tienda.Datos.Categoria;
import tienda.Datos.Oferta;
import tienda.Datos.Opinion;
import tienda.Datos.Producto;

final class Catalogo {

	private static final Collator COLLATOR = Collator.getInstance(new Locale("es", "ES"));

	private Catalogo() {
	}

	/** getCategory&parent_id: the subcategories; num_prods 0 makes the app open a category's own subcategories. */
	static String getCategory(Datos d, Map<String, String> p) {
		Xml x = new Xml();
		for (Categoria c : d.categorias.values()) {
			if (!c.padre.equals(p.getOrDefault("parent_id", "0"))) continue;
			List<Producto> prods = d.productos_de(c.id);
			TreeSet<String> fabs = new TreeSet<>();
			for (Producto pr : prods) fabs.add(pr.fab);
			x.fila("object_type", "category", "category_id", c.id, "name", c.nombre, "parent_id", c.padre,
					"num_prods", prods.size(), "num_fabricants", fabs.size(), "manufacturers_id", fabs.size() == 1 ? fabs.first() : "0");
		}
		return x.toString();
	}

	/** getProductsManufacturers&category_id: first "all products" (manufacturers_id 0), then each manufacturer. */
	static String getProductsManufacturers(Datos d, Map<String, String> p) {
		String cat = p.getOrDefault("category_id", "");
		List<Producto> prods = d.productos_de(cat);
		Xml x = new Xml().fila("object_type", "manufacturer", "name", "Todos los productos", "category_id", cat,
				"manufacturers_id", "0", "num_prods", prods.size());
		for (Map.Entry<String, String> f : d.fabricantes.entrySet()) {
			int n = 0;
			for (Producto pr : prods) if (pr.fab.equals(f.getKey())) n++;
			if (n > 0)
				x.fila("object_type", "manufacturer", "name", f.getValue(), "category_id", cat, "manufacturers_id", f.getKey(), "num_prods", n);
		}
		return x.toString();
	}

	/** getProducts: a category's products, of one manufacturer unless 0, sorted by sort (1 price, 2 name,
	 * 4 manufacturer, 5 visits) in order ts (a, d), only those in stock when stockprod is 1. */
	static String getProducts(Datos d, Map<String, String> p) {
		String fab = p.getOrDefault("manufacturers_id", "0");
		List<Producto> prods = new ArrayList<>();
		for (Producto pr : d.productos_de(p.getOrDefault("category_id", "")))
			if ((fab.isEmpty() || fab.equals("0") || pr.fab.equals(fab)) && (!"1".equals(p.get("stockprod")) || pr.stock > 0)) prods.add(pr);
		Comparator<Producto> orden;
		switch (p.getOrDefault("sort", "")) {
			case "1": orden = Comparator.comparingDouble(Producto::get_precio_actual); break;
			case "2": orden = Comparator.comparing(pr -> pr.nombre, COLLATOR); break;
			case "4": orden = Comparator.comparing((Producto pr) -> d.fabricantes.get(pr.fab), COLLATOR).thenComparing(pr -> pr.nombre, COLLATOR); break;
			case "5": orden = Comparator.comparingInt(pr -> pr.visitas); break;
			default: orden = Comparator.comparingInt(pr -> Integer.parseInt(pr.id));
		}
		prods.sort("d".equals(p.get("ts")) ? orden.reversed() : orden);
		return lista(prods);
	}

	/** getSearch&text: the products whose name holds the text, ignoring case and accents. */
	static String getSearch(Datos d, Map<String, String> p) {
		String buscado = plano(p.getOrDefault("text", "").trim());
		List<Producto> prods = new ArrayList<>();
		for (Producto pr : d.productos.values()) if (plano(pr.nombre).contains(buscado)) prods.add(pr);
		prods.sort(Comparator.comparing(pr -> pr.nombre, COLLATOR));
		return lista(prods);
	}

	/** getNewProducts: the products added in the last 30 days, newest first. */
	static String getNewProducts(Datos d, Map<String, String> p) {
		List<Producto> prods = new ArrayList<>();
		for (Producto pr : d.productos.values()) if (pr.es_nuevo()) prods.add(pr);
		prods.sort(Comparator.comparing((Producto pr) -> pr.alta).reversed());
		return lista(prods);
	}

	/** getInfoProducts&array_prods=id_id_id: current data of those products, in that order; gone ones are left out. */
	static String getInfoProducts(Datos d, Map<String, String> p) {
		List<Producto> prods = new ArrayList<>();
		for (String id : p.getOrDefault("array_prods", "").split("_"))
			if (d.productos.containsKey(id)) prods.add(d.productos.get(id));
		return lista(prods);
	}

	/** getProductDescription&products_id: the sheet; a product the shop does not have comes with an empty model. */
	static String getProductDescription(Datos d, Map<String, String> p) {
		Producto pr = d.productos.get(p.get("products_id"));
		if (pr == null) return new Xml().fila("object_type", "product", "products_id", p.getOrDefault("products_id", ""), "products_model", "").toString();
		return new Xml().fila(ficha(pr, "product")).toString();
	}

	/** getReviews&products_id: the product's reviews, newest first. */
	static String getReviews(Datos d, Map<String, String> p) {
		Xml x = new Xml();
		Producto pr = d.productos.get(p.get("products_id"));
		if (pr == null) return x.toString();
		List<Opinion> ops = new ArrayList<>(pr.opiniones);
		ops.sort(Comparator.comparing((Opinion o) -> o.fecha).reversed());
		for (Opinion o : ops) x.fila("object_type", "review", "name", o.nombre, "date", Datos.dia(o.fecha), "rating", o.nota, "comment", o.texto);
		return x.toString();
	}

	/** getOffersLast: the offer of the day, the latest offer. */
	static String getOffersLast(Datos d, Map<String, String> p) {
		List<Oferta> ofs = ofertas(d);
		return (ofs.isEmpty() ? new Xml() : new Xml().fila(oferta(d, ofs.get(0)))).toString();
	}

	/** getOffers: the other offers (all but the offer of the day), newest first. */
	static String getOffers(Datos d, Map<String, String> p) {
		Xml x = new Xml();
		List<Oferta> ofs = ofertas(d);
		for (Oferta o : ofs.subList(Math.min(1, ofs.size()), ofs.size())) {
			Producto pr = d.productos.get(o.producto);
			x.fila("object_type", "offer", "postID", o.id, "ID", pr.id, "title", titulo(pr), "data", Datos.dia(o.fecha), "content", o.texto);
		}
		return x.toString();
	}

	/** getOfferByID&ID: one offer, by its postID. */
	static String getOfferByID(Datos d, Map<String, String> p) {
		for (Oferta o : d.ofertas) if (o.id.equals(p.get("ID"))) return new Xml().fila(oferta(d, o)).toString();
		return new Xml().toString();
	}

	/** stockAlert&email&products_id: result 0 malformed e-mail, 1 already waiting for it, 2 registered, 3 no such product. */
	static String stockAlert(Datos d, Map<String, String> p) {
		String email = p.getOrDefault("email", "").trim().toLowerCase(Locale.ROOT);
		String r;
		if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) r = "0";
		else if (!d.productos.containsKey(p.get("products_id"))) r = "3";
		else if (!d.alertas.add(email + "|" + p.get("products_id"))) r = "1";
		else r = "2";
		return new Xml().fila("result", r).toString();
	}

	// ---- rows

	private static String lista(List<Producto> prods) {
		Xml x = new Xml();
		for (Producto pr : prods) {
			List<Object> c = base(pr, "product");
			c.addAll(Arrays.asList("products_image", pr.imagen(1, true), "products_image_hq", pr.imagen(1, false)));
			x.fila(c);
		}
		return x.toString();
	}

	private static List<Object> base(Producto pr, String tipo) {
		return new ArrayList<>(Arrays.asList("object_type", tipo, "products_id", pr.id, "name", pr.nombre, "category_id", pr.cat,
				"products_model", pr.modelo, "products_qty", pr.stock_desconocido ? "" : pr.stock, "products_price", Datos.euros(pr.precio),
				"products_price_offer", pr.oferta == null ? "" : Datos.euros(pr.oferta),
				"products_price_without_taxs", Datos.euros(pr.get_precio_actual() / Datos.IVA),
				"is_new", pr.es_nuevo() ? "1" : "0", "is_new_today", pr.nuevo_hoy() ? "1" : "0", "is_offer", pr.oferta != null ? "1" : "0",
				"comments", pr.opiniones.size(), "rating", pr.get_valoracion()));
	}

	/** The sheet's fields; the images come in order (each one raises the app's image count). */
	private static List<Object> ficha(Producto pr, String tipo) {
		List<Object> c = base(pr, tipo);
		c.addAll(Arrays.asList("description", pr.descripcion, "products_fitxa", pr.ficha, "products_prov", pr.prov,
				"products_weight", pr.peso, "products_num_files", pr.adjuntos.size()));
		for (int i = 1; i <= pr.imagenes; i++) {
			String n = i == 1 ? "" : String.valueOf(i);
			c.addAll(Arrays.asList("products_image" + n, pr.imagen(i, false), "products_image_mini" + n, pr.imagen(i, true)));
		}
		for (int i = 0; i < pr.adjuntos.size(); i++) {
			String[] a = pr.adjuntos.get(i);
			c.addAll(Arrays.asList("products_file" + (i + 1), a[2], "products_filesize" + (i + 1), a[1], "products_txtfile" + (i + 1), a[0]));
		}
		return c;
	}

	private static List<Object> oferta(Datos d, Oferta o) {
		Producto pr = d.productos.get(o.producto);
		List<Object> c = ficha(pr, "offer");
		c.addAll(Arrays.asList("postID", o.id, "title", titulo(pr), "data", Datos.dia(o.fecha), "content", o.texto));
		return c;
	}

	/** Offer titles start "¡Oferta!": the product sheet shows what follows after its own offer label. */
	private static String titulo(Producto pr) {
		return "¡Oferta! " + pr.nombre;
	}

	/** The offers, newest first. */
	static List<Oferta> ofertas(Datos d) {
		List<Oferta> l = new ArrayList<>(d.ofertas);
		l.sort(Comparator.comparing((Oferta o) -> o.fecha).reversed());
		return l;
	}

	private static String plano(String s) {
		return Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT);
	}
}
