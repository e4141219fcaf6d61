// Stand-in for the shop's web service, written for this project: builds its XML answers,
// <DATA><ROW><tag>value</tag>...</ROW>...</DATA>, the rows the app's parsers read.
package tienda;

import java.util.List;

final class Xml {

	/** A value that is already XML (nested elements), written as is. */
	static final class Cru {
		final String xml;

		Cru(String xml) {
			this.xml = xml;
		}
	}

	private final StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><DATA>");

	/** One ROW from tag/value pairs. */
	Xml fila(Object... camps) {
		sb.append("<ROW>").append(camps(camps)).append("</ROW>");
		return this;
	}

	Xml fila(List<Object> camps) {
		return fila(camps.toArray());
	}

	/** Elements from tag/value pairs; an empty value gives an element with no text. */
	static String camps(Object... kv) {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < kv.length; i += 2) {
			Object v = kv[i + 1];
			String text = v instanceof Cru ? ((Cru) v).xml : esc(String.valueOf(v));
			s.append('<').append(kv[i]).append('>').append(text).append("</").append(kv[i]).append('>');
		}
		return s.toString();
	}

	/** Text escaping; double quotes stay as they are (getXML turns &quot; into two apostrophes). */
	static String esc(String t) {
		return t.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	@Override
	public String toString() {
		return sb + "</DATA>";
	}
}
