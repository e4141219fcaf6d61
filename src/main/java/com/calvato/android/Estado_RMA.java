/*
 * Shows the return requests for one order. onCreate builds a web-service URL from the stored login
 * and the order_id extra, then AddTask downloads and parses the XML off the UI thread. Each ROW
 * element becomes a Pedido holding its Product children, collected in the shared pedidos list,
 * while max records the largest product count in any row. onPostExecute copies the rows into
 * parallel arrays for ImageAdapter and opens Detalles_RMA for a tapped row, or signs out and
 * returns to the main screen when the first row reports error_login. Leaving the screen while the
 * download runs cancels the task and closes the activity.
 */
package com.calvato.android;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Estado_RMA extends Activity {

	private Funcions_globals funcions = new Funcions_globals(this);
	private AddTask task;
	private ProgressDialog pd;
	private URL url;
	private String order_id;
	/**
	 * Outcome of the background parse, read by onPostExecute: "no" when the download or parsing
	 * failed, "si" when at least one ROW was read, "no_items" when the document had no ROW.
	 */
	private String validacio;
	private List<Pedido> pedidos = new ArrayList<Pedido>();
	/**
	 * max is the largest product count over all rows and sizes the second dimension of the product
	 * table; maxim is the count for the row currently being parsed.
	 */
	private Integer max = 0;
	private Integer maxim = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The custom title feature has to be requested before setContentView, and its layout is
		// set right after it.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.estado_pedido);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.titol_personalitzat);
		TextView tv = (TextView) findViewById(R.id.text_titol);
		Typeface tf = Typeface.createFromAsset(getApplicationContext()
				.getAssets(), "fonts/Roboto-Regular.ttf");
		tv.setTypeface(tf);
		tv.setText(getText(R.string.estado_rma));
		ImageView iv = (ImageView) findViewById(R.id.image_titol);
		iv.setImageResource(R.drawable.icon_title);
		// Records a screen view named with the localized title of this screen.
		Tracker t = ((Globals) getApplication())
				.getTracker(Globals.TrackerName.APP_TRACKER);
		t.setScreenName(getText(R.string.estado_rma).toString());
		// Enable Advertising Features.
		t.enableAdvertisingIdCollection(true);
		t.send(new HitBuilders.AppViewBuilder().build());
		// Reloads the saved credentials when the in-memory mail is missing, so the URL below
		// carries them.
		if (Globals.getMail() == null || Globals.getMail().equals(""))
			funcions.Load_preferences();
		Bundle extras = getIntent().getExtras();
		// The order_id extra is required here; the refresh menu item passes the same value on
		// again.
		order_id = extras.getString("order_id");
		try {
			// Mail and password are percent-encoded, so an '&' or '=' in them stays in its value.
			URI uri = new URI("https://store.example/ws.php?"
					+ "function=getOrdersRMA&email=" + Uri.encode(Globals.getMail()) + "&ID="
							+ Uri.encode(Globals.getPassword()) + "&cID="
							+ Globals.getCustomer_ID() + "&order_id="
							+ order_id);
			url = uri.toURL();
		} catch (URISyntaxException e) {
			this.funcions.cridar_toast("uri_error");
			e.printStackTrace();
		} catch (MalformedURLException e) {
			this.funcions.cridar_toast("uri_error");
			e.printStackTrace();
		}
		// execute() runs onPreExecute on this thread before returning, so pd already exists when
		// onPause checks the task.
		task = new AddTask();
		task.execute();
	}

	@Override
	protected void onPause() {
		// A download still running when the screen leaves the foreground is cancelled and the
		// activity finished, so results never reach a hidden screen; the user has to reopen it.
		if (task != null) {
			if (task.getStatus() != AsyncTask.Status.FINISHED) {
				pd.dismiss();
				task.cancel(true);
				finish();
			}
		}
		super.onPause();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.setQwertyMode(true);
		// Item ids 0 and 1 are the two cases handled in onOptionsItemSelected.
		MenuItem mnu1 = menu.add(0, 0, 0, getText(R.string.inicio));
		{
			mnu1.setAlphabeticShortcut('i');
			mnu1.setIcon(R.drawable.icon_home);
		}
		MenuItem mnu2 = menu.add(0, 1, 1, getText(R.string.actualizar));
		{
			mnu2.setAlphabeticShortcut('a');
			mnu2.setIcon(R.drawable.icon_actualizar);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
		case 0: {
			// CLEAR_TOP with SINGLE_TOP closes the screens above the main activity and reuses it
			// instead of stacking a new copy.
			final Intent i = new Intent(this, CalvatoActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(i);
			finish();
			return true;
		}
		// Refresh starts a new copy of this screen with the same order_id and finishes this one,
		// so onCreate runs again and repeats the download.
		case 1: {
			final Intent i = new Intent();
			i.setComponent(new ComponentName(this, Estado_RMA.class));
			i.putExtra("order_id", order_id);
			this.startActivity(i);
			finish();
			return true;
		}
		}
		return false;
	}


	class AddTask extends AsyncTask<Void, Integer, Void> {

		protected void onPreExecute() {
			pd = new MyColorDialog.Builder(Estado_RMA.this,
					R.style.RedAlertDialogTheme).setMessage(
					getText(R.string.cargando)).create();
			// Back cancels the dialog, and its listener then cancels the task and closes the
			// screen; touches outside the dialog are ignored.
			pd.setCancelable(true);
			pd.setCanceledOnTouchOutside(false);
			pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					cancel(true);
					finish();
				}
			});
			pd.show();
		}

		protected Void doInBackground(Void... params) {
			// getXML returns null when the fetch fails, which is checked right below.
			String stringXML = funcions.getXML(url.toString());
			if (stringXML == null) {
				validacio = "no";
			} else {
				Document doc = funcions.XMLfromString(stringXML);
				if (doc == null) {
					validacio = "no";
				} else {
					// Set before counting rows and switched to no_items when there is no ROW, so
					// "si" always means pedidos holds at least one entry.
					validacio = "si";
					NodeList nodeList = doc.getElementsByTagName("ROW");
					if (nodeList.getLength() != 0) {
						for (int i = 0; i < nodeList.getLength(); i++) {
							Pedido nElist = new Pedido();
							Node nnNode = nodeList.item(i);
							NodeList nlist = nnNode.getChildNodes();
							// Child elements are matched by tag name ignoring case; an element
							// with no child text stores an empty string, and unknown tags are
							// skipped.
							for (int j = 0; j < nlist.getLength(); j++) {
								Node value = nlist.item(j);
								String name = value.getNodeName();
								if (name.equalsIgnoreCase("object_type")) {
									if (!value.hasChildNodes()) {
										nElist.set_object_type("");
									} else {
										nElist.set_object_type(value
												.getFirstChild().getNodeValue());
									}
								} else if (name.equalsIgnoreCase("order_id")) {
									if (!value.hasChildNodes()) {
										nElist.set_order_id("");
									} else {
										nElist.set_order_id(value
												.getFirstChild().getNodeValue());
									}
								} else if (name.equalsIgnoreCase("type")) {
									if (!value.hasChildNodes()) {
										nElist.set_type("");
									} else {
										nElist.set_type(value.getFirstChild()
												.getNodeValue());
									}
								} else if (name.equalsIgnoreCase("date")) {
									if (!value.hasChildNodes()) {
										nElist.set_date("");
									} else {
										nElist.set_date(value.getFirstChild()
												.getNodeValue());
									}
								} else if (name.equalsIgnoreCase("status")) {
									if (!value.hasChildNodes()) {
										nElist.set_status("");
									} else {
										nElist.set_status(value.getFirstChild()
												.getNodeValue());
									}
								} else if (name
										.equalsIgnoreCase("status_response")) {
									if (!value.hasChildNodes()) {
										nElist.set_status_response("");
									} else {
										nElist.set_status_response(value
												.getFirstChild().getNodeValue());
									}
								} else if (name.equalsIgnoreCase("products")) {
									// getElementsByTagName collects product elements at any depth
									// under products, in document order.
									Element eElement = (Element) nlist.item(j);
									NodeList productList = eElement
											.getElementsByTagName("product");
									// Counts this row's products; after the row is stored, max is
									// raised to this count if larger. Rows with 2 and then 3
									// products leave max at 3.
									maxim = 0;
									for (int z = 0; z < productList.getLength(); z++) {
										Product elist = new Product();
										Node nZNode = productList.item(z);
										NodeList zlist = nZNode.getChildNodes();
										for (int k = 0; k < zlist.getLength(); k++) {
											Node value2 = zlist.item(k);
											String name2 = value2.getNodeName();
											if (name2
													.equalsIgnoreCase("products_model")) {
												if (!value2.hasChildNodes()) {
													elist.set_products_model("");
												} else {
													elist.set_products_model(value2
															.getFirstChild()
															.getNodeValue());
												}
											} else if (name2
													.equalsIgnoreCase("products_name")) {
												if (!value2.hasChildNodes()) {
													elist.set_name("");
												} else {
													elist.set_name(value2
															.getFirstChild()
															.getNodeValue());
												}
											} else if (name2
													.equalsIgnoreCase("products_quantity")) {
												if (!value2.hasChildNodes()) {
													elist.set_products_qty("");
												} else {
													elist.set_products_qty(value2
															.getFirstChild()
															.getNodeValue());
												}
											}
										}
										nElist.set_producto(elist);
										maxim++;
									}
								}
							}
							pedidos.add(nElist);
							if (max < maxim)
								max = maxim;
						}
					} else
						validacio = "no_items";
				}
			}
			return null;
		}

		protected void onProgressUpdate(Void unused) {
		}

		protected void onPostExecute(Void unused) {
			if (validacio.equals("si")) {
				// The server reports a failed login as a first row whose object_type is
				// error_login; index 0 exists because "si" implies at least one row.
				if (!pedidos.get(0).get_object_type().equals("error_login")) {
					String[] llista_id_pedido = new String[pedidos.size()];
					String[] llista_data_pedido = new String[pedidos.size()];
					String[] llista_status = new String[pedidos.size()];
					String[] llista_comment = new String[pedidos.size()];
					String[] llista_type = new String[pedidos.size()];
					// Every row gets max cells, and a row with fewer products leaves the rest
					// null. With max 3 and a row of 2 products, cell [e][2] stays null and the
					// adapter skips it.
					Product[][] llista_productes = new Product[pedidos.size()][max];
					for (int e = 0; e < pedidos.size(); e++) {
						llista_id_pedido[e] = pedidos.get(e).get_order_id();
						llista_data_pedido[e] = pedidos.get(e).get_date();
						llista_status[e] = pedidos.get(e).get_status();
						llista_type[e] = pedidos.get(e).get_type();
						llista_comment[e] = pedidos.get(e).get_status_response();

						// get_num_productes is at most max, because max was raised to each row's
						// product count while parsing.
						for (int k = 0; k < pedidos.get(e).get_num_productes(); k++) {
							llista_productes[e][k] = pedidos.get(e)
									.get_producte(k);
						}
					}
					ListView llistat_Estado_Pedido = (ListView) findViewById(R.id.llistat_estado_pedido);
					llistat_Estado_Pedido.setAdapter(new ImageAdapter(
							Estado_RMA.this, R.layout.fila_estado_rma,
							R.id.text_id_pedido, R.id.text_data_pedido,
							R.id.text_tipo, R.id.text_status,
							R.id.text_comments, R.id.image_icon_estat,
							llista_id_pedido, llista_data_pedido, llista_status,
							llista_comment, llista_productes, llista_type));
					llistat_Estado_Pedido
							.setOnItemClickListener(new AdapterView.OnItemClickListener() {
								public void onItemClick(
										AdapterView<?> adapter,
										// The AdapterView where
										// the click happened
										View view, // The view within the
													// AdapterView that was
													// clicked
										int position, // The position of the
														// view in the adapter
										long id // The row id of the item that
												// was clicked
								) {
									if (!funcions.checkInternetConnection()) {
										funcions.cridar_toast("no_internet");
									} else {
										// position indexes pedidos directly because the adapter
										// arrays were filled in the same order.
										String status_response = pedidos
												.get(position)
												.get_status_response();
										String incidencia_id = pedidos.get(
												position).get_order_id();
										Intent i = new Intent();
										i.setComponent(new ComponentName(
												Estado_RMA.this,
												Detalles_RMA.class));
										i.putExtra("order_id", incidencia_id);
										i.putExtra("status_response",
												status_response);
										startActivity(i);
									}
								}

							});
				} else {
					// On error_login the stored session is cleared and the main activity opened in
					// place of this screen.
					funcions.CerrarSession();
					Intent i = new Intent();
					i.setComponent(new ComponentName(Estado_RMA.this,
							CalvatoActivity.class));
					startActivity(i);
					finish();
				}
			} else if (validacio.equals("no")) {
				// Download or XML parsing failed.
				funcions.cridar_toast("xml_error");
			} else {
				// Reached for no_items, when the response had no ROW element.
				funcions.cridar_toast("no_element");
			}
			// The loading dialog is dismissed on every outcome.
			pd.dismiss();
		}

	}

	/**
	 * Builds each list row from parallel arrays indexed by position; all of them have the length
	 * of llista_id_pedido, which sets getCount.
	 */
	public class ImageAdapter extends BaseAdapter {
		private int layoutId; // id fila
		private int text_id_pedido, text_data_pedido, text_status, text_comment,
				image_icon_estat, text_type; // id camps
		private String[] llista_id_pedido, llista_data_pedido, llista_status, llista_type; // listes
		private Product[][] llista_productes; // listes
		private Activity context;

		ImageAdapter(Activity context, int resource_layout, int text_id_pedido,
				int text_data_pedido, int text_type, int text_status,
				int text_comment, int image_icon_status,
				String[] llista_id_pedido, String[] llista_data_pedido,
				String[] llista_status,
				String[] llista_comment, Product[][] llista_productes,String[] llista_type) {
			this.context = context;
			this.text_id_pedido = text_id_pedido;
			this.text_data_pedido = text_data_pedido;
			this.text_status = text_status;
			this.text_type = text_type;
			this.text_comment = text_comment;
			this.layoutId = resource_layout;
			this.llista_id_pedido = llista_id_pedido;
			this.llista_data_pedido = llista_data_pedido;
			this.llista_type = llista_type;
			this.llista_status = llista_status;
			this.llista_productes = llista_productes;
			this.image_icon_estat = image_icon_status;
		}

		public int getCount() {
			return llista_id_pedido.length;
		}

		/**
		 * Items are identified only by position; the click handler reads its data from pedidos
		 * instead.
		 */
		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int pos, View convertView, ViewGroup parent) {

			Typeface tf = Typeface.createFromAsset(getApplicationContext()
					.getAssets(), "fonts/Roboto-Regular.ttf");
			Typeface tf2 = Typeface.createFromAsset(getApplicationContext()
					.getAssets(), "fonts/Roboto-Bold.ttf");
			LayoutInflater inflater = context.getLayoutInflater();

			View row = inflater.inflate(layoutId, null);

			TextView label_id_pedido = (TextView) row
					.findViewById(text_id_pedido);
			TextView label_data_pedido = (TextView) row
					.findViewById(text_data_pedido);
			TextView label_status = (TextView) row.findViewById(text_status);
			TextView label_type = (TextView) row.findViewById(text_type);
			TextView label_comment = (TextView) row.findViewById(text_comment);
			ImageView img_i_estat = (ImageView) row
					.findViewById(image_icon_estat);

			label_id_pedido.setTypeface(tf2);
			label_status.setTypeface(tf2);
			label_data_pedido.setTypeface(tf);
			label_comment.setTypeface(tf);
			label_type.setTypeface(tf);

			// Order number and status use the bold font, the other labels the regular one.
			label_id_pedido
					.setText(getText(R.string.num_incidencia) + " " + llista_id_pedido[pos]);
			label_data_pedido.setText(llista_data_pedido[pos]);
			label_status.setText(getText(R.string.estado) + " "
					+ llista_status[pos]);
			label_comment.setText(getText(R.string.prods_inc));
			// The icon is chosen by exact match on the status text; any other value, including an
			// empty status, shows the cancel icon.
			if (llista_status[pos].equals("Pendiente"))
				img_i_estat.setImageResource(R.drawable.common_status_pending);
			else if (llista_status[pos].equals("Procesando"))
				img_i_estat
						.setImageResource(R.drawable.common_status_processing);
			else if (llista_status[pos].equals("Enviado"))
				img_i_estat.setImageResource(R.drawable.common_status_sended);
			else
				img_i_estat.setImageResource(R.drawable.common_status_cancel);
			// Type "0" shows the tipo_rep string; any other value, including empty, shows
			// tipo_dev.
			if(llista_type[pos].equals("0"))
				label_type.setText(getText(R.string.tipo_rep));
			else
				label_type.setText(getText(R.string.tipo_dev));
			// Appends one line per product under the prods_inc heading, as quantity, "x " and
			// name. Each row array has max cells, so i < max keeps the index in range. Products
			// with quantities 2 and 1 give the heading followed by "2x name" and "1x name".
			for (Integer i = 0; i <= llista_productes[pos].length && i < max; i++) {
				// Cells past this row's own product count are null and add nothing.
				if (llista_productes[pos][i] != null) {
					label_comment.setText(label_comment.getText() + "\n"
							+ llista_productes[pos][i].get_products_qty()
							+ "x " + llista_productes[pos][i].get_name());
				}
			}
			return (row);
		}
	}
}
