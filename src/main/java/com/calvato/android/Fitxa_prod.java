/*
 * Shows one product, or one offer, in a detail screen backed by an XML web service. onCreate reads
 * the launch extras and, depending on oferta_dia, builds one of three request URLs. It then starts
 * AddTask, which parses every ROW element into Product objects in productes and sets validacio;
 * onPostExecute then fills the views from the first product and wires the favourites, cart,
 * stock-alert, attachment, comments and share controls. savedPosition tells a first load (0) from
 * a reload after onPause (-1), so onResume refetches but only the cart button handler is rebuilt.
 * AddTask3 posts the stock-alert request built in the alert dialog, and ImageAdapter feeds the
 * gallery and sets the flag that makes onDestroy clear the image cache.
 */
package com.calvato.android;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.appwidget.AppWidgetManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RemoteViews;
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
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Screen state lives in fields because it is shared by the lifecycle methods, both AsyncTasks and
 * the many anonymous listeners created while the page is built.
 */
public class Fitxa_prod extends Activity {

	Activity context;

	/**
	 * dlg is the stock-alert dialog, created in a click handler and dismissed later by
	 * AddTask3.onPostExecute; dlg2 is the large-attachment confirmation. Being static, each new
	 * dialog replaces the previous reference.
	 */
	private static Dialog dlg, dlg2;

    // Lista de productes
    private List<Product> productes = new ArrayList<Product>();

    // Dades a mostrar
	private String validacio, products_id, oferta, similars, result, offerID;

	/**
	 * url is chosen in onCreate and read by AddTask on its background thread; url_alerta is built
	 * when the alert dialog is submitted and read by AddTask3, so each must be set before its task
	 * runs.
	 */
	private URL url, url_alerta;

	// Asyntask per fer les crides
	private AddTask task;
	/**
	 * Kept so onPause can cancel an alert request that is still running.
	 */
	private AddTask3 task3;

	/**
	 * One progress dialog shared by both tasks: each onPreExecute replaces it, each onPostExecute
	 * dismisses it, and onPause dismisses it when a task is still running.
	 */
	private ProgressDialog pd;
	/**
	 * Created by the ImageAdapter constructor, not here, so it is null until the gallery adapter
	 * has been built.
	 */
	public ImageLoader imageLoader;

	// Variables globals
	private int savedPosition=0;
	/**
	 * Built during field initialisation with this activity as argument; it supplies the network
	 * check, the toasts and the XML download and parsing used throughout.
	 */
	private Funcions_globals funcions = new Funcions_globals(this);
	/**
	 * Switched to "si" by ImageAdapter.getView, so onDestroy only clears the image cache once the
	 * gallery has actually displayed something.
	 */
	private String imatge_activat = "no";
	/**
	 * Mirrors whether the product is in Favoritos; both favourite click handlers toggle it and
	 * AddTask3 sets it after a successful alert, so the icon and the stored list stay in step.
	 */
	private boolean favorito=false;
	/**
	 * true when there is no active network, background data is off, or the network is not Wi-Fi;
	 * it selects mini images for the gallery and the lower 1000 size threshold in
	 * confirmacio_enviament.
	 */
	private boolean conexio=false;
	/**
	 * Holds INVALID_APPWIDGET_ID unless the screen was opened from a widget.
	 */
	private int mAppWidgetId=0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The custom-title feature requested just before must come ahead of setContentView, and
		// the title layout below can only be set once the content exists; the window refuses
		// feature requests made after content is set.
		super.onCreate(savedInstanceState);

		// Plantilla principal
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.fitxa_producte);

		// Titol de la finestra
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titol_personalitzat_boto);
		// text_titol lives in the custom title layout installed just above, so it can only be
		// found after setFeatureInt.
		TextView tv = (TextView) findViewById(R.id.text_titol);
		// The regular font is loaded from the app assets each time it is needed; later code loads
		// the bold variant the same way.
		Typeface tf = Typeface.createFromAsset(getApplicationContext().getAssets(), "fonts/Roboto-Regular.ttf");
		tv.setTypeface(tf);
		tv.setText(getText(R.string.fitxa_prod));

		// Estadistiques
		// Obtain the shared Tracker instance.
		Tracker t = ((Globals) getApplication()).getTracker(Globals.TrackerName.APP_TRACKER);
		// Reports this screen by its localized name as an app-view hit on the shared application
		// tracker.
		t.setScreenName(getText(R.string.fitxa_producte).toString());
		t.enableAdvertisingIdCollection(true);
		t.send(new HitBuilders.AppViewBuilder().build());

		// Extreiem les dades de la crida
		Bundle bundle = this.getIntent().getExtras();
		// The launching intent must carry extras: getExtras returns null otherwise, and oferta and
		// similars are later compared with equals, so both keys must be present.
		products_id = bundle.getString("products_id");
		oferta = bundle.getString("oferta_dia");
		offerID = bundle.getString("offerID");
		similars = bundle.getString("similars");
		// The second argument is the default, so launches that are not from a widget get
		// INVALID_APPWIDGET_ID and take the else branch below.
		mAppWidgetId = bundle.getInt("appWidgetId", AppWidgetManager.INVALID_APPWIDGET_ID);

		// Obtenim les dades compartides
		SharedPreferences settings = getSharedPreferences("Shared", Context.MODE_PRIVATE);

		// Depenent de si cridem des del Widget o no actualitzem el widget de manera diferent
		if (mAppWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {

			// Formem el Widget
			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this.getBaseContext());
			// Only the notif_oferta view is touched; with partiallyUpdateAppWidget the widget's
			// other views keep their current state.
			RemoteViews updateViews = new RemoteViews(this.getBaseContext().getPackageName(), R.layout.widget_blog);
			updateViews.setViewVisibility(R.id.notif_oferta, View.GONE);

			// Guardem la ultima oferta vista
			SharedPreferences.Editor editor = settings.edit();
			// Resets the stored ultima_offer to "0" and commits it before the widget is updated,
			// so a later widget refresh reads the reset value.
			editor.putString("ultima_offer", "0");
			editor.commit();

			// Applies just the hidden-badge change to the one widget that launched this screen.
			appWidgetManager.partiallyUpdateAppWidget(mAppWidgetId, updateViews);

		} else {

			// Actualitzem tots els wideget si els hi ha
			AppWidgetManager appWidgetManager2 = AppWidgetManager.getInstance(getApplicationContext());
			// Looks up every placed Widget_blog instance of this app.
			ComponentName thisWidget = new ComponentName(this, Widget_blog.class);
			int[] allWidgetIds = appWidgetManager2.getAppWidgetIds(thisWidget);
			if (allWidgetIds.length > 0) {
				// Calls onUpdate directly with this activity as the context instead of sending a
				// broadcast, refreshing all widgets at once; it is skipped when none are placed.
				Widget_blog myWidget = new Widget_blog();
				myWidget.onUpdate(this, appWidgetManager2, allWidgetIds);
			}
		}

		// Icon Imatge
		ImageView imtit = (ImageView) findViewById(R.id.image_titol);
		// Static title icon; the title text was already set above.
		imtit.setImageResource(R.drawable.icon_title);

		// Boto del carrito
		Button b_carrito = (Button) findViewById(R.id.boto_titol);
		// tf1 is also used for the "more offers" label in the third branch below.
		Typeface tf1 = Typeface.createFromAsset(getApplicationContext().getAssets(), "fonts/Roboto-Bold.ttf");
		b_carrito.setTypeface(tf1);
		b_carrito.setText(getText(R.string.carrito));

		// Al carrito s'hi han inserit productes
		if (Carrito.get_num_productes() != 0) {
			// The label gets the unit count in parentheses, so with three units it reads as the
			// cart text followed by " (3)".
			b_carrito.setText(getText(R.string.carrito) + " (" + Carrito.get_num_productes().toString() + ")");
		}
		// Every navigation handler in this class checks connectivity first and only shows a toast
		// when offline.
		b_carrito.setOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) {
						
					// Si no hi ha xarxa
					if (!funcions.checkInternetConnection())
						funcions.cridar_toast("no_internet");
					else {
	    				
						// Obrim la finestra del carrito
						Intent intent = new Intent();
						// Opens the cart list; onResume later refreshes this button's count in
						// case the cart changed there.
						intent.setComponent(new ComponentName(Fitxa_prod.this, Llistat_prod_carrito.class));
						startActivity(intent);
					}
				}
		});

		// Depenent de l'origen composem la URL
		if (oferta.equals("no")) {

			// No volem el boto de mas ofertas
	        LinearLayout b_mas_ofertas_ralla = (LinearLayout) findViewById(R.id.LinearLayout38);
	        // In the "no" and "si_plus" branches the more-offers row and its separator are removed
	        // from their parents entirely, not just hidden.
	        LinearLayout b_mas_ofertas = (LinearLayout) findViewById(R.id.LinearLayout36);
	        ((ViewGroup) b_mas_ofertas.getParent()).removeView(b_mas_ofertas);
	        ((ViewGroup) b_mas_ofertas_ralla.getParent()).removeView(b_mas_ofertas_ralla);

			// Composem la URL
	        try {
				// The multi-argument URI constructor quotes characters that are illegal in a
				// query, so a products_id containing a space is sent percent-encoded.
				url = new URI("http", "shop.example", "/ws.php", "function=getProductDescription&products_id="+products_id, null).toURL ();
			} catch (URISyntaxException e) {
				// On either exception a toast is shown and url is left unassigned by this branch.
				funcions.cridar_toast("uri_error");
				e.printStackTrace();
			} catch (MalformedURLException e) {
				funcions.cridar_toast("uri_error");
				e.printStackTrace();
			}
			
		} else if (oferta.equals("si_plus")) {

			// Canviem el titol
			tv.setText(getText(R.string.oferta));

			// No volem el boto de mas ofertas
	        LinearLayout b_mas_ofertas_ralla = (LinearLayout) findViewById(R.id.LinearLayout38);
	        LinearLayout b_mas_ofertas = (LinearLayout) findViewById(R.id.LinearLayout36);
	        ((ViewGroup) b_mas_ofertas.getParent()).removeView(b_mas_ofertas);
	        ((ViewGroup) b_mas_ofertas_ralla.getParent()).removeView(b_mas_ofertas_ralla);
	        
			// Composem la URL
	        try {
				// The "si_plus" launch asks the service for one offer, identified by the offerID
				// extra.
				url = new URI("http", "shop.example", "/ws.php", "function=getOfferByID&ID="+offerID, null).toURL ();
			} catch (URISyntaxException e) {
				funcions.cridar_toast("uri_error");
				e.printStackTrace();
			} catch (MalformedURLException e) {
				funcions.cridar_toast("uri_error");
				e.printStackTrace();
			}

		} else {

			// Canviem el titol
			tv.setText(getText(R.string.oferta));

			// Volem el boto de mas ofertas
			LinearLayout b_mas_ofertas = (LinearLayout) findViewById(R.id.LinearLayout36);
			// Any oferta value other than "no" and "si_plus" ends up here: the title switches to
			// the offer text and the more-offers row stays visible and clickable.
			TextView t_mas_ofertas = (TextView) findViewById(R.id.text_otras_ofertas_vigentes);
			t_mas_ofertas.setTypeface(tf1);
			// Opens Ofertas_dia with boto = "ofertas".
			b_mas_ofertas.setOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) {

					// Si no hi ha xarxa
					if (!funcions.checkInternetConnection())
						funcions.cridar_toast("no_internet");
					else {

						// Definim el localitzador
						Intent intent = new Intent();
						intent.setComponent(new ComponentName(Fitxa_prod.this, Ofertas_dia.class));
						intent.putExtra("boto", "ofertas");
						startActivity(intent);
					}
				}
			});

			// Composem la URL
	        try {
				// This request has no identifier; the service chooses which offers to return.
				url = new URI("http", "shop.example", "/ws.php", "function=getOffersLast", null).toURL ();
			} catch (URISyntaxException e) {
				funcions.cridar_toast("uri_error");
				e.printStackTrace();
			} catch (MalformedURLException e) {
				funcions.cridar_toast("uri_error");
				e.printStackTrace();
			}
		}

		// Fem la crida
		task = new AddTask();
		// execute runs AddTask.onPreExecute on this thread before returning; savedPosition is
		// still 0, so the "cargando" dialog is shown.
		task.execute();
	}

    @Override
    protected void onPause() {
		// Marks that the screen has been paused, so the next onResume reloads the data and AddTask
		// uses the "actualizando" message and the short rebuild path.
		savedPosition=-1;
		// A load still in progress is not left behind: its dialog is dismissed, the task cancelled
		// and the activity closed instead of resuming half-built.
		if ((task != null)&&(task.getStatus() != AsyncTask.Status.FINISHED))
		{
			pd.dismiss();
			task.cancel(true);
			finish();
		}
		// Same handling for an alert request still in progress.
		if ((task3 != null)&&(task3.getStatus() != AsyncTask.Status.FINISHED))
		{
			pd.dismiss();
			task3.cancel(true);
			finish();
		}
		// super.onPause runs after the cleanup, even when finish() has already been requested.
		super.onPause();
    }  

	@Override
	public void onDestroy() {

		// Borrem les imatges del cache
		if (imatge_activat.equals("si")) {
			// Only runs when the gallery created imageLoader and displayed images; otherwise
			// imageLoader may still be null.
			imageLoader.clearCache();
		}
		super.onDestroy();
	}

    @Override
    public void onResume() {
    	super.onResume();
		// The first onResume after onCreate sees 0 and does nothing because onCreate already
		// started the load; only resumes that follow onPause refetch.
		if (savedPosition == -1) {

			// Si no hi ha xarxa
			if (!funcions.checkInternetConnection()) {
				funcions.cridar_toast("no_internet");
			} else {

				// Fem la crida
				task = new AddTask();
				// New AddTask instance each time, since an AsyncTask can be executed only once.
				task.execute();
			}

			// Actualitzem informacio carrito
			Button b_carrito = (Button) findViewById(R.id.boto_titol);
			// The cart may have changed in another screen, so the label is rebuilt, dropping the
			// count when it is zero.
			if (Carrito.get_num_productes() != 0) {
				b_carrito.setText(getText(R.string.carrito) + " (" + Carrito.get_num_productes().toString() + ")");
			} else {
				b_carrito.setText(getText(R.string.carrito));
			}
		}
    }
	
    // Asyntask per fer les crides
	class AddTask extends AsyncTask<Void, Integer, Void>  {

		/**
		 * AddTask is the main loader: onPreExecute shows a cancelable progress dialog,
		 * doInBackground fills productes and validacio, and onPostExecute builds or refreshes the
		 * page on the UI thread.
		 */
		@Override
		protected void onPreExecute()
		{
			// Mostrem la barra de progres depenent de la opcio amb la que hem obert la finestra
			if (savedPosition == 0) {

				// First load shows the "cargando" message.
				pd = new MyColorDialog.Builder(Fitxa_prod.this, R.style.RedAlertDialogTheme)
						.setMessage(getText(R.string.cargando))
						.create();
				// Back cancels the dialog, but a touch outside it does not.
				pd.setCancelable(true);
				pd.setCanceledOnTouchOutside(false);
				// Cancelling the dialog stops the download and closes the whole screen rather than
				// leaving an empty page.
				pd.setOnCancelListener(new OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						AddTask.this.cancel(true);
						finish();
					}
				});
				pd.show();

			} else {

				// After a resume the same dialog is shown with the "actualizando" message.
				pd = new MyColorDialog.Builder(Fitxa_prod.this, R.style.RedAlertDialogTheme)
						.setMessage(getText(R.string.actualizando))
						.create();
				pd.setCancelable(true);
				pd.setCanceledOnTouchOutside(false);
				pd.setOnCancelListener(new OnCancelListener(){
					public void onCancel(DialogInterface arg0)
					{
						AddTask.this.cancel(true);
						finish();
					}
				});
				pd.show();
			}
		}

		/**
		 * Runs off the UI thread; the only outputs are the shared fields productes and validacio,
		 * read later in onPostExecute.
		 */
		@Override
		protected Void doInBackground(Void... unused) {

			// The empty initial value is overwritten by getXML immediately.
			String strXml = "";
			
			// Borrem les dades anteriors
    		if (productes != null)
    		{
    			// Clearing first keeps a reload from appending a second copy of the product behind
    			// the first, which every listener reads through index 0.
    			productes.clear();
    		}

			// Obtenim el string XML
			strXml=funcions.getXML(url.toString());

			// Hi ha alguna petit problema amb l'XML, per tant no es poden mostrar les dades
	    	if (strXml==null)
	    	{
	    		// validacio ends as "no" (download or parse failed), "buit" (no ROW),
	    		// "producto_descatalogado" or "si"; onPostExecute branches on exactly these
	    		// values.
	    		validacio="no";
	    	} else {

				// Torna un document o un nul, per tant comprovem que hi hagi algo
				Document doc=funcions.XMLfromString(strXml);
				// XMLfromString yields null for unparsable text, handled like a failed download.
				if (doc==null)
				{
					validacio="no";
				} else {
					
					// Analitzem l'XML
					NodeList nodeList = doc.getElementsByTagName("ROW");
					// Set before the loop so that a row with an empty model below can still
					// override it with "producto_descatalogado".
					validacio="si";
					
					// El Document XML no està buit
					if(nodeList.getLength()!=0)
					{
						// Every ROW becomes one Product, but the page only displays
						// productes.get(0).
						for (int i = 0; i < nodeList.getLength(); i++) {
		
							// A fresh Product per row; fields whose tags are missing keep whatever
							// default Product gives them.
							Product prod = new Product();
							// nodeList is live over the document but nothing is modified while
							// iterating, so the index walk is stable.
							Node node = nodeList.item(i);
							
							// S'obtenen tots els camps de les ofertes
							NodeList fields = node.getChildNodes();
							// Children include whitespace text nodes; their name "#text" matches
							// none of the tags below, so they are skipped.
							for (int j = 0; j < fields.getLength(); j++) {
								Node nodeField = fields.item(j);
								// Tag names are compared case-insensitively, so PRODUCTS_ID and
								// products_id fill the same field.
								String field = nodeField.getNodeName();
								
								// Dades de la capçalera del document
								if (field.equalsIgnoreCase("object_type")) {
									// Each tag follows the same rule: an element with no children
									// stores "", otherwise only the value of its first child node
									// is kept.
									if(!nodeField.hasChildNodes()) prod.set_object_type("");
									else prod.set_object_type(nodeField.getFirstChild().getNodeValue());
								}
								if (field.equalsIgnoreCase("postID")) {
									if(!nodeField.hasChildNodes()) prod.set_postID("");
									else prod.set_postID(nodeField.getFirstChild().getNodeValue());
								}
								// Both "name" and "products_name" fill the same name field, so
								// whichever appears later in the row wins.
								if (field.equalsIgnoreCase("name")) {
									if(!nodeField.hasChildNodes()) prod.set_name("");
									else prod.set_name(nodeField.getFirstChild().getNodeValue());
								}
								// Product rows use products_name while blog or offer rows use
								// name; either way the display reads get_name.
								if (field.equalsIgnoreCase("products_name")) {
									if(!nodeField.hasChildNodes()) prod.set_name("");
									else prod.set_name(nodeField.getFirstChild().getNodeValue());
								}
								if (field.equalsIgnoreCase("category_id")) {
									if(!nodeField.hasChildNodes()) prod.set_category_id("");
									else prod.set_category_id(nodeField.getFirstChild().getNodeValue());
								}
								// This is the id used for favourites, the cart, comments and the
								// share link, not the products_id extra the screen was launched
								// with.
								if (field.equalsIgnoreCase("products_id")) {
									if(!nodeField.hasChildNodes()) prod.set_products_id("");
									else prod.set_products_id(nodeField.getFirstChild().getNodeValue());
								}
								if (field.equalsIgnoreCase("parent_id")) {
									if(!nodeField.hasChildNodes()) prod.set_parent_id("");
									else prod.set_parent_id(nodeField.getFirstChild().getNodeValue());
								}
								// The tag "description" fills products_description, which is shown
								// only on non-offer screens.
								if (field.equalsIgnoreCase("description")) {
									if(!nodeField.hasChildNodes()) prod.set_products_description("");
									else prod.set_products_description(nodeField.getFirstChild().getNodeValue());
								}
								if (field.equalsIgnoreCase("products_model")) {
									if(!nodeField.hasChildNodes()) prod.set_products_model("");
									else prod.set_products_model(nodeField.getFirstChild().getNodeValue());
								}
								if (field.equalsIgnoreCase("products_qty")) {
									// Defaults to "0" instead of "" because the stock display
									// later runs Integer.parseInt on this value.
									if(!nodeField.hasChildNodes()) prod.set_products_qty("0");
									else prod.set_products_qty(nodeField.getFirstChild().getNodeValue());
								}
								if (field.equalsIgnoreCase("products_price")) {
									// When the element is empty the price is stored as "", which
									// the discount calculation would not be able to parse.
									if(!nodeField.hasChildNodes()) prod.set_products_price("");
									else prod.set_products_price(nodeField.getFirstChild().getNodeValue());
								}
								if (field.equalsIgnoreCase("products_price_without_taxs")) {
									if(!nodeField.hasChildNodes()) prod.set_products_price_without_taxs("");
									else prod.set_products_price_without_taxs(nodeField.getFirstChild().getNodeValue());
								}
								if (field.equalsIgnoreCase("products_price_offer")) {
									if(!nodeField.hasChildNodes()) prod.set_products_price_offer("");
									else prod.set_products_price_offer(nodeField.getFirstChild().getNodeValue());
								}
								if (field.equalsIgnoreCase("is_new")) {
									if(!nodeField.hasChildNodes()) prod.set_is_new("");
									else prod.set_is_new(nodeField.getFirstChild().getNodeValue());
								}
								if (field.equalsIgnoreCase("is_offer")) {
									if(!nodeField.hasChildNodes()) prod.set_is_offer("");
									else prod.set_is_offer(nodeField.getFirstChild().getNodeValue());
								}
								// products_image always sets the image count to 1, even when
								// empty, so the gallery has at least one slot once this tag
								// appears.
								if (field.equalsIgnoreCase("products_image")) {
									if(!nodeField.hasChildNodes()) prod.set_products_image(0,"");
									else prod.set_products_image(0,nodeField.getFirstChild().getNodeValue());
									prod.set_product_num_image(1);
								}
								// An empty element only clears its slot; it does not change the
								// image count.
								if (field.equalsIgnoreCase("products_image2")) {
									if(!nodeField.hasChildNodes()) prod.set_products_image(1,"");
									else {
										prod.set_products_image(1,nodeField.getFirstChild().getNodeValue());
										// Later image tags raise the count only when non-empty,
										// and the last one set in document order wins: image,
										// image2 and image3 filled with image4 empty give 3.
										prod.set_product_num_image(2);
									}
								}
								if (field.equalsIgnoreCase("products_image3")) {
									if(!nodeField.hasChildNodes()) prod.set_products_image(2,"");
									else {
										prod.set_products_image(2,nodeField.getFirstChild().getNodeValue());
										prod.set_product_num_image(3);
									}
								}
								if (field.equalsIgnoreCase("products_image4")) {
									if(!nodeField.hasChildNodes()) prod.set_products_image(3,"");
									else {
										prod.set_products_image(3,nodeField.getFirstChild().getNodeValue());
										prod.set_product_num_image(4);
									}
								}
								if (field.equalsIgnoreCase("products_image5")) {
									if(!nodeField.hasChildNodes()) prod.set_products_image(4,"");
									else {
										prod.set_products_image(4,nodeField.getFirstChild().getNodeValue());
										prod.set_product_num_image(5);
									}
								}
								if (field.equalsIgnoreCase("products_image6")) {
									if(!nodeField.hasChildNodes()) prod.set_products_image(5,"");
									else {
										prod.set_products_image(5,nodeField.getFirstChild().getNodeValue());
										prod.set_product_num_image(6);
									}
								}
								if (field.equalsIgnoreCase("products_image7")) {
									if(!nodeField.hasChildNodes()) prod.set_products_image(6,"");
									else {
										prod.set_products_image(6,nodeField.getFirstChild().getNodeValue());
										prod.set_product_num_image(7);
									}
								}
								if (field.equalsIgnoreCase("products_image8")) {
									if(!nodeField.hasChildNodes()) prod.set_products_image(7,"");
									else {
										prod.set_products_image(7,nodeField.getFirstChild().getNodeValue());
										prod.set_product_num_image(8);
									}
								}
								if (field.equalsIgnoreCase("products_image9")) {
									if(!nodeField.hasChildNodes()) prod.set_products_image(8,"");
									else {
										prod.set_products_image(8,nodeField.getFirstChild().getNodeValue());
										prod.set_product_num_image(9);
									}
								}
								if (field.equalsIgnoreCase("products_image10")) {
									if(!nodeField.hasChildNodes()) prod.set_products_image(9,"");
									else {
										prod.set_products_image(9,nodeField.getFirstChild().getNodeValue());
										prod.set_product_num_image(10);
									}
								}
								// Mini images fill the same slots 0 to 9 as the full images but
								// never change the count, so each mini is paired with the full
								// image at the same index.
								if (field.equalsIgnoreCase("products_image_mini")) {
									if(!nodeField.hasChildNodes()) prod.set_products_image_mini(0,"");
									else prod.set_products_image_mini(0,nodeField.getFirstChild().getNodeValue());
								}
								if (field.equalsIgnoreCase("products_image_mini2")) {
									if(!nodeField.hasChildNodes()) prod.set_products_image_mini(1,"");
									else prod.set_products_image_mini(1,nodeField.getFirstChild().getNodeValue());
								}
								if (field.equalsIgnoreCase("products_image_mini3")) {
									if(!nodeField.hasChildNodes()) prod.set_products_image_mini(2,"");
									else prod.set_products_image_mini(2,nodeField.getFirstChild().getNodeValue());
								}
								if (field.equalsIgnoreCase("products_image_mini4")) {
									if(!nodeField.hasChildNodes()) prod.set_products_image_mini(3,"");
									else prod.set_products_image_mini(3,nodeField.getFirstChild().getNodeValue());
								}
								if (field.equalsIgnoreCase("products_image_mini5")) {
									if(!nodeField.hasChildNodes()) prod.set_products_image_mini(4,"");
									else prod.set_products_image_mini(4,nodeField.getFirstChild().getNodeValue());
								}
								if (field.equalsIgnoreCase("products_image_mini6")) {
									if(!nodeField.hasChildNodes()) prod.set_products_image_mini(5,"");
									else prod.set_products_image_mini(5,nodeField.getFirstChild().getNodeValue());
								}
								if (field.equalsIgnoreCase("products_image_mini7")) {
									if(!nodeField.hasChildNodes()) prod.set_products_image_mini(6,"");
									else prod.set_products_image_mini(6,nodeField.getFirstChild().getNodeValue());
								}
								if (field.equalsIgnoreCase("products_image_mini8")) {
									if(!nodeField.hasChildNodes()) prod.set_products_image_mini(7,"");
									else prod.set_products_image_mini(7,nodeField.getFirstChild().getNodeValue());
								}
								if (field.equalsIgnoreCase("products_image_mini9")) {
									if(!nodeField.hasChildNodes()) prod.set_products_image_mini(8,"");
									else prod.set_products_image_mini(8,nodeField.getFirstChild().getNodeValue());
								}
								if (field.equalsIgnoreCase("products_image_mini10")) {
									if(!nodeField.hasChildNodes()) prod.set_products_image_mini(9,"");
									else prod.set_products_image_mini(9,nodeField.getFirstChild().getNodeValue());
								}
								// A non-empty products_fitxa makes the page show a link row to a
								// web view instead of the plain description.
								if (field.equalsIgnoreCase("products_fitxa")) {
									if(!nodeField.hasChildNodes()) prod.set_products_fitxa("");
									else prod.set_products_fitxa(nodeField.getFirstChild().getNodeValue());
								}
								// products_prov selects the stock wording; specific values are
								// compared as strings in onPostExecute.
								if (field.equalsIgnoreCase("products_prov")) {
									if(!nodeField.hasChildNodes()) prod.set_products_prov("");
									else prod.set_products_prov(nodeField.getFirstChild().getNodeValue());
								}
								
								// Dades del blog
								if (field.equalsIgnoreCase("author")) {
									// Blog-style fields are filled for offer rows; onPostExecute
									// reads title and content when the screen is an offer.
									if(!nodeField.hasChildNodes()) prod.set_author("");
									else prod.set_author(nodeField.getFirstChild().getNodeValue());
								}
								if (field.equalsIgnoreCase("data")) {
									if(!nodeField.hasChildNodes()) prod.set_data("");
									else prod.set_data(nodeField.getFirstChild().getNodeValue());
								}
								if (field.equalsIgnoreCase("content")) {
									if(!nodeField.hasChildNodes()) prod.set_content("");
									else prod.set_content(nodeField.getFirstChild().getNodeValue());
								}
								if (field.equalsIgnoreCase("url")) {
									if(!nodeField.hasChildNodes()) prod.set_url("");
									else prod.set_url(nodeField.getFirstChild().getNodeValue());
								}
								if (field.equalsIgnoreCase("title")) {
									if(!nodeField.hasChildNodes()) prod.set_title("");
									else prod.set_title(nodeField.getFirstChild().getNodeValue());
								}
								
								// Dades dels comentaris
								if (field.equalsIgnoreCase("comments")) {
									// The comment count stays a string; only the exact value "0"
									// suppresses the star rating and the links to the comments
									// list.
									if(!nodeField.hasChildNodes()) prod.set_comments("");
									else prod.set_comments(nodeField.getFirstChild().getNodeValue());
								}
								if (field.equalsIgnoreCase("rating")) {
									// rating is read only when comments is not "0", and is
									// compared against "1" to "4".
									if(!nodeField.hasChildNodes()) prod.set_rating("");
									else prod.set_rating(nodeField.getFirstChild().getNodeValue());
								}
								
								// Pes i dades dels arxius adjunts
								if (field.equalsIgnoreCase("products_weight")) {
									// The weight is stored with the product and copied into the
									// cart entry when it is added.
									if(!nodeField.hasChildNodes()) prod.set_products_weight("");
									else prod.set_products_weight(nodeField.getFirstChild().getNodeValue());
								}
								if (field.equalsIgnoreCase("products_num_files")) {
									// Parsed with Integer.parseInt on non-offer screens, so it
									// must hold a decimal number there; an empty element stores
									// "".
									if(!nodeField.hasChildNodes()) prod.set_products_num_files("");
									else prod.set_products_num_files(nodeField.getFirstChild().getNodeValue());
								}
								if (field.equalsIgnoreCase("products_file1")) {
									// Files 1 to 6 each have a URL, a size and a label; the three
									// lists are read together, index by index, when the attachment
									// rows are built.
									if(!nodeField.hasChildNodes()) prod.set_products_file1("");
									else prod.set_products_file1(nodeField.getFirstChild().getNodeValue());
								}
								if (field.equalsIgnoreCase("products_file2")) {
									if(!nodeField.hasChildNodes()) prod.set_products_file2("");
									else prod.set_products_file2(nodeField.getFirstChild().getNodeValue());
								}
								if (field.equalsIgnoreCase("products_file3")) {
									if(!nodeField.hasChildNodes()) prod.set_products_file3("");
									else prod.set_products_file3(nodeField.getFirstChild().getNodeValue());
								}
								if (field.equalsIgnoreCase("products_file4")) {
									if(!nodeField.hasChildNodes()) prod.set_products_file4("");
									else prod.set_products_file4(nodeField.getFirstChild().getNodeValue());
								}
								if (field.equalsIgnoreCase("products_file5")) {
									if(!nodeField.hasChildNodes()) prod.set_products_file5("");
									else prod.set_products_file5(nodeField.getFirstChild().getNodeValue());
								}
								if (field.equalsIgnoreCase("products_file6")) {
									if(!nodeField.hasChildNodes()) prod.set_products_file6("");
									else prod.set_products_file6(nodeField.getFirstChild().getNodeValue());
								}
								if (field.equalsIgnoreCase("products_filesize1")) {
									// File sizes are later parsed as integers in
									// confirmacio_enviament, so they must be numeric.
									if(!nodeField.hasChildNodes()) prod.set_products_filesize1("");
									else prod.set_products_filesize1(nodeField.getFirstChild().getNodeValue());
								}
								if (field.equalsIgnoreCase("products_filesize2")) {
									if(!nodeField.hasChildNodes()) prod.set_products_filesize2("");
									else prod.set_products_filesize2(nodeField.getFirstChild().getNodeValue());
								}
								if (field.equalsIgnoreCase("products_filesize3")) {
									if(!nodeField.hasChildNodes()) prod.set_products_filesize3("");
									else prod.set_products_filesize3(nodeField.getFirstChild().getNodeValue());
								}
								if (field.equalsIgnoreCase("products_filesize4")) {
									if(!nodeField.hasChildNodes()) prod.set_products_filesize4("");
									else prod.set_products_filesize4(nodeField.getFirstChild().getNodeValue());
								}
								if (field.equalsIgnoreCase("products_filesize5")) {
									if(!nodeField.hasChildNodes()) prod.set_products_filesize5("");
									else prod.set_products_filesize5(nodeField.getFirstChild().getNodeValue());
								}
								if (field.equalsIgnoreCase("products_filesize6")) {
									if(!nodeField.hasChildNodes()) prod.set_products_filesize6("");
									else prod.set_products_filesize6(nodeField.getFirstChild().getNodeValue());
								}
								if (field.equalsIgnoreCase("products_txtfile1")) {
									// The txtfile values are the labels shown on the attachment
									// rows and passed as the viewer title.
									if(!nodeField.hasChildNodes()) prod.set_products_txtfile1("");
									else prod.set_products_txtfile1(nodeField.getFirstChild().getNodeValue());
								}
								if (field.equalsIgnoreCase("products_txtfile2")) {
									if(!nodeField.hasChildNodes()) prod.set_products_txtfile2("");
									else prod.set_products_txtfile2(nodeField.getFirstChild().getNodeValue());
								}
								if (field.equalsIgnoreCase("products_txtfile3")) {
									if(!nodeField.hasChildNodes()) prod.set_products_txtfile3("");
									else prod.set_products_txtfile3(nodeField.getFirstChild().getNodeValue());
								}
								if (field.equalsIgnoreCase("products_txtfile4")) {
									if(!nodeField.hasChildNodes()) prod.set_products_txtfile4("");
									else prod.set_products_txtfile4(nodeField.getFirstChild().getNodeValue());
								}
								if (field.equalsIgnoreCase("products_txtfile5")) {
									if(!nodeField.hasChildNodes()) prod.set_products_txtfile5("");
									else prod.set_products_txtfile5(nodeField.getFirstChild().getNodeValue());
								}
								if (field.equalsIgnoreCase("products_txtfile6")) {
									if(!nodeField.hasChildNodes()) prod.set_products_txtfile6("");
									else prod.set_products_txtfile6(nodeField.getFirstChild().getNodeValue());
								}
							}

							// Una de les dades mes importants del producte es el codi
							if (prod.get_products_model().equals(""))
							{
								// One row with an empty model marks the whole result as
								// discontinued, even though the row is still added to the list.
								validacio="producto_descatalogado";
							}
							
							// Afegir l'oferta a la llista
							productes.add(prod);
						}
					} else {
						// A parsed document with no ROW element means nothing to show.
						validacio="buit";  // Document XML buit
					}
				}
			}

			// Void result; onPostExecute reads the shared fields instead.
			return null;
	      }

		protected void onProgressUpdate(Void unused)
		{
		}

		/**
		 * Runs on the UI thread after doInBackground; the last statement dismisses the progress
		 * dialog in every branch.
		 */
		@Override
		protected void onPostExecute(Void unused) {
			
			// Si la lectura de l'XML ha anat correctament
	    	if (validacio.equals("si")) {
				
	    		// Creem tota la finestra nomes la primera vegada que es carrega
	    		if (savedPosition == 0) {
	    			
	    			// Si hi ha xarxa depenent del tipus de connexio variem la grandaria de la imatge
					ConnectivityManager mConnectivity = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
					// A null NetworkInfo means there is no active network at all.
					NetworkInfo info = mConnectivity.getActiveNetworkInfo();
					// No network or background data switched off is treated like a metered
					// connection, so small images are used.
					if(info==null || !mConnectivity.getBackgroundDataSetting()) {
						// No hi ha connexio o no hi ha dades en segon pla
						conexio=true;
					} else {
						// Only Wi-Fi clears conexio; every other network type sets it.
						int netType = info.getType();
						boolean isWifi = (netType == ConnectivityManager.TYPE_WIFI);
						if(isWifi) {
							// Estem amb wiffi
							conexio=false;
						} else {
							// Nomes datos
							conexio=true;
						}
					} 

	    			// Taules d'imatges
	    			int num_imatges=productes.get(0).get_product_num_imatges();
	    			// All three arrays have one slot per image counted while parsing, taken from
	    			// the first product only.
	    			String[] llista_imatges_producte = new String[num_imatges]; 
	    			String[] llista_imatges_producte_hq = new String[num_imatges]; 
	    			String[] llista_imatges_producte_mini = new String[num_imatges]; 
	    			
					// Boto d'afegir al carrito
					ImageView b_insertar = (ImageView) findViewById(R.id.b_insertar);
					// Default add-to-cart artwork; it is swapped for the reserve artwork further
					// down when stock is "0".
					b_insertar.setImageResource(R.drawable.boto_afegir_carrito);
					
					// Boto del Carrito Header
					Button b_carrito = (Button) findViewById(R.id.boto_titol);					
					
					// Icon de List_Favoritos
					final ImageView img_favorito = (ImageView) findViewById(R.id.image_favoritos);
					
					// Emmagatzemem les dades del producte
					final String product_id = productes.get(0).get_products_id();
					// The display values are copied out of the first product once; listeners that
					// capture these finals keep the first-load values after a reload.
					String nom_producte = productes.get(0).get_name();
					String titol = productes.get(0).get_title();
					String descripcio_producte;
						// Offer screens (any oferta other than "no") show the blog content,
						// product screens the product description.
						if (!oferta.equals("no")) descripcio_producte = productes.get(0).get_content();
						else descripcio_producte = productes.get(0).get_products_description();
					final String is_offer = productes.get(0).get_is_offer();
					String is_new = productes.get(0).get_is_new();
					String preu_producte_oferta = productes.get(0).get_products_price_offer();
					String preu_producte;
					// When is_offer is "1" the displayed price is the offer price, and the
					// discount below compares it with the regular price.
					if (is_offer.equals("1")) preu_producte = preu_producte_oferta;
					else preu_producte = productes.get(0).get_products_price();
					String stock_producte = productes.get(0).get_products_qty();
					final String fitxa_producte = productes.get(0).get_products_fitxa();
					final String comments_producte = productes.get(0).get_comments();
					final String products_prov = productes.get(0).get_products_prov();
					
					// Creacio taula imatges
					int c=0;
					// Walks the image slots in index order, copying full and mini URLs into
					// parallel arrays.
					while (c<productes.get(0).get_product_num_imatges())
					{
						// The hq and mini arrays are passed whole to Fotos_prod, while the gallery
						// array gets the mini URL when conexio is true and the full one otherwise.
						llista_imatges_producte_hq[c]=productes.get(0).get_products_image(c);
						llista_imatges_producte_mini[c]=productes.get(0).get_products_image_mini(c);
						
						// Provem si les url es poden convertir
						String urlStr = llista_imatges_producte_hq[c];
						URL url;
						try {
							// Parsing with URL first splits the raw string into parts that the
							// multi-argument URI constructor can re-encode.
							url = new URL(urlStr);
							try {
								// Rebuilding through the multi-argument URI constructor
								// percent-encodes illegal characters, so a path "/img/a b.jpg"
								// becomes "/img/a%20b.jpg"; if either step throws, the raw string
								// stays in the array and a toast is shown.
								url = new URI(url.getProtocol(), url.getUserInfo(),
										url.getHost(), url.getPort(),
										url.getPath(), url.getQuery(), url.getRef()).toURL();
								llista_imatges_producte_hq[c]=url.toString();
							} catch (URISyntaxException e) {
								funcions.cridar_toast("uri_error");
								e.printStackTrace();
							}
						} catch (MalformedURLException e) {
							funcions.cridar_toast("uri_error");
							e.printStackTrace();
						}
						
						// Provem si les url son correctes
						String urlStr2 = llista_imatges_producte_mini[c];
						URL url2;
						try {
							// Same re-encoding for the mini URL of the same slot.
							url2 = new URL(urlStr2);
							try {
								url2 = new URI(url2.getProtocol(), url2.getUserInfo(),
										url2.getHost(), url2.getPort(),
										url2.getPath(), url2.getQuery(), url2.getRef()).toURL();
								llista_imatges_producte_mini[c]=url2.toString();
							} catch (URISyntaxException e) {
								funcions.cridar_toast("uri_error");
								e.printStackTrace();
							}
						} catch (MalformedURLException e) {
							funcions.cridar_toast("uri_error");
							e.printStackTrace();
						}
						
						// Depenent del tipus de connexio que estiguem variem la imatge que rebrem
						if (conexio)
							llista_imatges_producte[c]=llista_imatges_producte_mini[c];
						else
							llista_imatges_producte[c]=llista_imatges_producte_hq[c];
						c++;
					}

					// Depenent de si estava a la llista o no activem el botó favorito
					int posicio=Favoritos.buscar_ID(product_id);
					// buscar_ID returns -1 when the product is not in the favourites list, which
					// selects the off icon and favorito false.
					if (posicio==-1){
						img_favorito.setImageResource(R.drawable.prod_descrip_fav_off);
						favorito=false;
					} else {
						img_favorito.setImageResource(R.drawable.prod_descrip_fav_on);
						favorito=true;
					}

					// Funcio que realitza la opcio del boto favorito i del texte
					img_favorito.setOnClickListener(new View.OnClickListener() { 
						// Toggles membership on each tap, persisting every change to the "Shared"
						// preferences right away.
						public void onClick(View v) {

							// Guardem si hi ha o no productes al favorits
							SharedPreferences settings = getSharedPreferences("Shared", Context.MODE_PRIVATE);
							SharedPreferences.Editor editor = settings.edit();

							// Si estava a la llista el traiem
							if (favorito){
								// Removal: the icon and flag switch first, then the stored keys
								// are compacted.
								img_favorito.setImageResource(R.drawable.prod_descrip_fav_off);
								favorito=false;
								funcions.cridar_toast("favorito_eliminar");
								
								// Canvi la posició per poder travsar els registres
								int posicio2=Favoritos.buscar_ID(product_id);
								
								// Recollocem els productes de inferior a posicio
								int cont2=posicio2;
								// Before the in-memory removal, each Product_ID_fav key from the
								// removed position onward gets the id of the next entry; with four
								// favourites and position 1, keys 1 and 2 take the ids at 2 and 3
								// and key 3 is removed below.
								while (cont2<Favoritos.get_num_files()-1){
									editor.putString("Product_ID_fav"+cont2, Favoritos.get_producte(cont2+1).get_products_id());
									cont2++;
								}
								
								// Eliminem l'últim producte
								editor.remove("Product_ID_fav"+(Favoritos.get_num_files()-1));
								
								// Eliminem aquesta posicio
				    			Favoritos.eliminar_producte(posicio2);
				    			// Num_favoritos is read after eliminar_producte, so it stores the
				    			// already reduced count.
				    			editor.putInt("Num_favoritos", Favoritos.get_num_files());
				    			editor.commit();

							} else {

								// Afegim el producte als favorits
								img_favorito.setImageResource(R.drawable.prod_descrip_fav_on);
								// Adding: set_producte runs first, and the key index below is
								// get_num_files()-1 read after it, i.e. the slot of the product
								// just added.
								favorito=true;
								funcions.cridar_toast("favorito");
								
								// Actualitzem les dadas compartides
								Favoritos.set_producte(productes.get(0));
								// Only the id key is written here; AddTask3's success path also
								// writes the name and image keys.
								editor.putString("Product_ID_fav"+(Favoritos.get_num_files()-1), Favoritos.get_producte(Favoritos.get_num_files()-1).get_products_id());
								editor.putInt("Num_favoritos", Favoritos.get_num_files());
								editor.commit();							
							}
						}
					});

					// Obtenim les dades de les fonts
					Typeface tf = Typeface.createFromAsset(getApplicationContext().getAssets(), "fonts/Roboto-Bold.ttf");
					// tf is the bold font and tf2 the regular font for the rest of the page.
					Typeface tf2 = Typeface.createFromAsset(getApplicationContext().getAssets(), "fonts/Roboto-Regular.ttf");
					
					// Text REF
					TextView texte_ref = (TextView) findViewById(R.id.text_ref);
					texte_ref.setTypeface(tf);
					// The reference line is the localized "ref" label, ": ", and the model code.
					texte_ref.setText(getText(R.string.ref)+": "+productes.get(0).get_products_model());
					
					// Icon REF
					ImageView img_ref = (ImageView) findViewById(R.id.image_ref);
					img_ref.setImageResource(R.drawable.prod_descrip_ref);

					// Text FAV
					TextView texte_fav = (TextView) findViewById(R.id.text_fav);
					texte_fav.setTypeface(tf);
					texte_fav.setText(getText(R.string.favoritos));				
					// The text label repeats the icon's toggle logic; both share favorito and
					// img_favorito, so tapping either keeps them in step.
					texte_fav.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {

							// Guardem si hi ha o no productes al favorits
							SharedPreferences settings = getSharedPreferences("Shared", Context.MODE_PRIVATE);
							SharedPreferences.Editor editor = settings.edit();

							// Si estava a la llista el traiem
							if (favorito){
								// Same removal and key compaction as the icon handler.
								img_favorito.setImageResource(R.drawable.prod_descrip_fav_off);
								favorito=false;
								funcions.cridar_toast("favorito_eliminar");
								
								// Canvi la posició per poder travsar els registres
								int posicio2=Favoritos.buscar_ID(product_id);
								
								// Recollocem els productes de inferior a posicio
								int cont2=posicio2;
								while (cont2<Favoritos.get_num_files()-1){
									editor.putString("Product_ID_fav"+cont2, Favoritos.get_producte(cont2+1).get_products_id());
									cont2++;
								}
								
								// Eliminem l'últim producte
								editor.remove("Product_ID_fav"+(Favoritos.get_num_files()-1));
								
								// Eliminem aquesta posicio
				    			Favoritos.eliminar_producte(posicio2);
				    			editor.putInt("Num_favoritos", Favoritos.get_num_files());
				    			editor.commit();

							} else {
			
								// Afegim el producte als favorits
								img_favorito.setImageResource(R.drawable.prod_descrip_fav_on);
								favorito=true;
								funcions.cridar_toast("favorito");
								
								// Actualitzem les dades compartides
								Favoritos.set_producte(productes.get(0));
								// Same append-then-index order as the icon handler.
								editor.putString("Product_ID_fav"+(Favoritos.get_num_files()-1), Favoritos.get_producte(Favoritos.get_num_files()-1).get_products_id());
								editor.putInt("Num_favoritos", Favoritos.get_num_files());
								editor.commit();
							}
						}
					});

					// Obtenim els textes
					TextView titol_prod = (TextView) findViewById(R.id.titol_prod);
					// The original-price line, hidden below unless the item is shown as an offer.
					TextView text_preu_offer = (TextView) findViewById(R.id.text_preu_offer);

					// Fonts de les dades
					titol_prod.setTypeface(tf);
					text_preu_offer.setTypeface(tf);
					
					// Textos de dubtes
					TextView texte_titol_d = (TextView) findViewById(R.id.text_titol_dudas);
					// Heading of the enquiry row that opens the mail composer.
					texte_titol_d.setTypeface(tf);
					TextView texte_titol_d2 = (TextView) findViewById(R.id.text_cont_dudas);
    				texte_titol_d2.setTypeface(tf2);				
					
    				// Intent per enviar un mail de consulta
					LinearLayout rl09 = (LinearLayout) findViewById(R.id.LinearLayout09);
					// An HTML anchor to the product page whose visible text is the product id; it
					// is placed into the mail body as part of a plain string.
					final String id_producte2="<a href='http://shop.example/producto-p-"+product_id+".html'>"+product_id+"</a>";
    				// The mail text is assembled at click time, so it includes the title that is
    				// set on titol_prod further down.
    				rl09.setOnClickListener(new View.OnClickListener() { 
						public void onClick(View v) {
		    				
							// Si no hi ha xarxa
							if (!funcions.checkInternetConnection())
								funcions.cridar_toast("no_internet");
							else {
		    					
								// Obrim el programa de correu surt el mail default
	    						String text = getText(R.string.consulta_comercial)+":"+"\n"+"\n"+
	    							getText(R.string.prod)+": "+titol_prod.getText()+"\n"+
	    							getText(R.string.id_producto)+": "+id_producte2+"\n"+"\n";
	    						// The message/rfc822 type makes the chooser offer mail clients;
	    						// the recipient address and subject come from string resources.
	    						Intent i = new Intent(Intent.ACTION_SEND);
	    						i.setType("message/rfc822");
	    						i.putExtra(Intent.EXTRA_EMAIL, new String[]{(String) getText(R.string.correo_consultas)});
	    						i.putExtra(Intent.EXTRA_SUBJECT, (String) getText(R.string.subject));
	    						i.putExtra(Intent.EXTRA_TEXT   , text);
	    						// When no app can take the intent, ActivityNotFoundException is
	    						// caught and a toast asks for a mail client.
	    						try {
	    						// Si ja tinc el mail obro la intenció  	
	    							startActivity(Intent.createChooser(i, getText(R.string.enviando)));
	    						} catch (ActivityNotFoundException ex) {
	    							funcions.cridar_toast("cliente_correo");
	    						}
							}
						}
    				});
					
					// Recolocamos el texto	de oferta	
					int percentatge_preu;
					// Used for the rounded discount on the offer branches.
					int des;
					// Offer screens take the title from the blog title field rather than the
					// product name.
					if (!oferta.equals("no")){
						// The title must be at least seven characters long: characters 1 to 6 are
						// compared with "Oferta", and on a match the text from index 8 on follows
						// the red localized prefix, so "[Oferta] Lamp" becomes the prefix plus "
						// Lamp".
						if(titol.substring(1,7).equals("Oferta")){
							titol_prod.setText(Html.fromHtml("<font color=#990000>"+getText(R.string.oferta_text)+"</font>"+" "+titol.substring(8,titol.length())));
						} else {
							titol_prod.setText(titol);
						}
						// Both prices must parse as floats; an offer price of 30 against a regular
						// 40 gives 30*100/40 = 75, so the line shows "(-25%)", and the int cast
						// truncates, so 20 against 30 gives 66 and "(-34%)".
						percentatge_preu= (int) (Float.valueOf(preu_producte)*100/Float.valueOf(productes.get(0).get_products_price()));
						des=100-percentatge_preu;
						text_preu_offer.setText(getText(R.string.antes2)+"  "+"\u20AC"+productes.get(0).get_products_price()+" "+"(-"+des+"%)");
					} else if (is_offer.equals("1")){
						// A regular product screen whose product is flagged as an offer gets the
						// same prefix and discount line, using the product name.
						titol_prod.setText(Html.fromHtml("<font color=#990000>"+getText(R.string.oferta_text)+"</font>"+" "+nom_producte));
						percentatge_preu= (int) (Float.valueOf(preu_producte)*100/Float.valueOf(productes.get(0).get_products_price()));
						des=100-percentatge_preu;
						text_preu_offer.setText(getText(R.string.antes2)+"  "+"\u20AC"+productes.get(0).get_products_price()+" "+"(-"+des+"%)");
					} else if (is_new.equals("1")){
						// New products get the "novedad" prefix and no original-price line.
						titol_prod.setText(Html.fromHtml("<font color=#990000>"+getText(R.string.novedad)+"</font>"+" "+nom_producte));
						text_preu_offer.setVisibility(View.GONE);
					} else {
						titol_prod.setText(nom_producte);
						text_preu_offer.setVisibility(View.GONE);	
					}

					// Creem la galeria a partir de la taula anterior
					Gallery g = (Gallery) findViewById(R.id.galeria);
					// Creating the adapter also creates imageLoader, which onDestroy relies on.
					g.setAdapter(new ImageAdapter(Fitxa_prod.this, llista_imatges_producte));

					// Efectes al clicar a cadascuna de les fotos
					g.setOnItemClickListener(new OnItemClickListener() {
						// Tapping any thumbnail opens the full photo viewer at that index with
						// both URL arrays, whatever conexio chose for the gallery.
						public void onItemClick(AdapterView arg0, View v, int position, long id) {
							
							// Si no hi ha xarxa
							if (!funcions.checkInternetConnection())
							funcions.cridar_toast("no_internet");
							else {

								// Obrim la galeria de fotos
								Intent intent = new Intent();
								intent.setComponent(new ComponentName(Fitxa_prod.this, Fotos_prod.class));
								intent.putExtra("fotos_hq", llista_imatges_producte_hq);
								intent.putExtra("fotos_mini", llista_imatges_producte_mini);
								intent.putExtra("posicio", position);
								startActivity(intent);
							}
						}
					});
					
					// Obtenim el contingut
					TextView descripcio = (TextView) findViewById(R.id.descripcion);
					// The description text uses the bold font.
					descripcio.setTypeface(tf);
					
	    			// Intent per entrar al link que rebem pel WS
	    			LinearLayout rl05 = (LinearLayout) findViewById(R.id.LinearLayout05);

					// Si no hi ha link mostrem la informacio normal
					if (fitxa_producte.equals("")) {
						// Without a link the link row is hidden and the description is shown, or
						// the "sin_datos" text when the description is empty.
						rl05.setVisibility(View.GONE);
						if (descripcio_producte.equals("")) {
							descripcio.setText(getText(R.string.sin_datos));
						} else {
							descripcio.setText(descripcio_producte);
						}

					} else {

						// Hi ha link
						rl05.setVisibility(View.VISIBLE);
						// With a link, the link row becomes visible and the description text is
						// never filled.
						TextView text_1 = (TextView) findViewById(R.id.text_titol_fitxa);
	    				TextView text_2 = (TextView) findViewById(R.id.text_cont_fitxa);
	    				text_1.setTypeface(tf);
	    				text_2.setTypeface(tf2);
	    				LinearLayout rl9 = (LinearLayout) findViewById(R.id.linearLayout9);
						// linearLayout9 is hidden whenever the link row is shown.
						rl9.setVisibility(View.GONE);
	    				rl05.setOnClickListener(new View.OnClickListener() { 
							public void onClick(View v) {
			    				
								// Si no hi ha xarxa
								if (!funcions.checkInternetConnection())
									funcions.cridar_toast("no_internet");
								else {
			    					
									// Obrim la vista web
									Intent intent = new Intent();
									intent.setComponent(new ComponentName(Fitxa_prod.this, VistaWeb.class));
									// The link URL from products_fitxa is opened in VistaWeb under
									// the localized title.
									intent.putExtra("url", fitxa_producte);
									intent.putExtra("title", getText(R.string.fitxa_producte));
									startActivity(intent);
								}
							}
	    				});
					}

	    			// Intent per obrir Similars d'un producte
	        		if (similars.equals("si"))
	        		{
						// The category id becomes the parent_id of a product listing, so "similar"
						// means products in the same category.
						final String parent=productes.get(0).get_category_id();

						// Mostrem el link de similars
		    			LinearLayout rl43 = (LinearLayout) findViewById(R.id.LinearLayout43);
		    			LinearLayout rl41 = (LinearLayout) findViewById(R.id.LinearLayout41);
		    			// The similars row and its separator are only made visible when the
		    			// similars extra is exactly "si".
		    			rl43.setVisibility(View.VISIBLE);
		    			rl41.setVisibility(View.VISIBLE);
		    			TextView text_similares1 = (TextView) findViewById(R.id.text_titol_similares);
		    			TextView text_similares2 = (TextView) findViewById(R.id.text_cont_similares);
		    			text_similares1.setTypeface(tf);
		    			text_similares2.setTypeface(tf2);
        				
						// El link es clicable
						rl43.setOnClickListener(new View.OnClickListener() { 
							public void onClick(View v) {
		    					
								// Si no hi ha xarxa
								if (!funcions.checkInternetConnection())
		        					funcions.cridar_toast("no_internet");
		        				else {

									// Definim el localitzador
			        				Intent intent = new Intent();
			        				intent.setComponent(new ComponentName(Fitxa_prod.this, Llistat_prod.class));
			        				// The listing receives fixed extras: not a search,
			        				// manufacturer "0", ordering "1" with order "a", and
			        				// availability "0".
			        				intent.putExtra("parent_id", parent);
			        				intent.putExtra("busqueda", "NO");
			        				intent.putExtra("manufacturer", "0");
			        				intent.putExtra("ordenar", "1");
			        				intent.putExtra("ordre", "a");
			        				intent.putExtra("disponibilidad", "0");
			        				startActivity(intent);
		        				}  
							}
						});
	        		}
	        		
	        		// Per cada un dels arxius adjunts - text
					if (oferta.equals("no"))
					{
	    				// Attachments are shown only on product screens; numero_fitxers_adjunts
	    				// must parse as an integer, and each threshold below is cumulative, so 3
	    				// files reveal the first three rows.
	    				int numero_fitxers_adjunts=Integer.parseInt(productes.get(0).get_products_num_files()); 
	    				// The finals are captured by the row listeners; each one is assigned only
	    				// inside its own block.
	    				final String mida0, mida1, mida2, mida3, mida4, mida5;
	    				// Within each block the visible pair is one row and its separator, and a
	    				// listener is attached to one of the two.
	    				if (numero_fitxers_adjunts>0){
	    					LinearLayout rl34 = (LinearLayout) findViewById(R.id.LinearLayout34);
	    					LinearLayout rl31 = (LinearLayout) findViewById(R.id.LinearLayout31);
	    					rl34.setVisibility(View.VISIBLE);
	    					rl31.setVisibility(View.VISIBLE);
	    					TextView text_arx0 = (TextView) findViewById(R.id.text_titol_arxiu0);
	    					TextView text_arx02 = (TextView) findViewById(R.id.text_cont_arxiu0);
	    					text_arx0.setTypeface(tf);
	    					text_arx02.setTypeface(tf2);
	    					text_arx02.setText(productes.get(0).get_products_txtfile1());
	    					mida0 = productes.get(0).get_products_filesize1();
	    					rl34.setOnClickListener(new View.OnClickListener() { 
								public void onClick(View v) {   
									
									// Si no hi ha xarxa
									if (!funcions.checkInternetConnection())
										funcions.cridar_toast("no_internet");
									else {
										// Passes the size, label and URL of file 1;
										// confirmacio_enviament decides whether to ask before
										// opening it.
										confirmacio_enviament (mida0, productes.get(0).get_products_txtfile1(), productes.get(0).get_products_file1());
									}
								}
	    		    		});
	    				}
	    				if (numero_fitxers_adjunts>1){
	    					LinearLayout rl12 = (LinearLayout) findViewById(R.id.LinearLayout12);
	    					LinearLayout rl14 = (LinearLayout) findViewById(R.id.LinearLayout14);
	    					rl12.setVisibility(View.VISIBLE);
	    					rl14.setVisibility(View.VISIBLE);
	    					TextView text_arx1 = (TextView) findViewById(R.id.text_titol_arxiu1);
	    					TextView text_arx12 = (TextView) findViewById(R.id.text_cont_arxiu1);
	    					text_arx1.setTypeface(tf);
	    					text_arx12.setTypeface(tf2);
	    					text_arx12.setText(productes.get(0).get_products_txtfile2());
	    					mida1 = productes.get(0).get_products_filesize2();
	    					rl12.setOnClickListener(new View.OnClickListener() { 
								public void onClick(View v) {   
									
									// Si no hi ha xarxa
									if (!funcions.checkInternetConnection())
										funcions.cridar_toast("no_internet");
									else {
										// Same for file 2; files 3 to 6 follow the same pattern.
										confirmacio_enviament (mida1, productes.get(0).get_products_txtfile2(),productes.get(0).get_products_file2());
									}
								}
		    				});
	    				}
	    				if (numero_fitxers_adjunts>2){
	    					LinearLayout rl17 = (LinearLayout) findViewById(R.id.LinearLayout17);
	    					LinearLayout rl15 = (LinearLayout) findViewById(R.id.LinearLayout15);
	    					rl15.setVisibility(View.VISIBLE);
	    					rl17.setVisibility(View.VISIBLE);
	    					TextView text_arx2 = (TextView) findViewById(R.id.text_titol_arxiu2);
	    					TextView text_arx22 = (TextView) findViewById(R.id.text_cont_arxiu2);
	    					text_arx2.setTypeface(tf);
	    					text_arx22.setTypeface(tf2);
	    					text_arx22.setText(productes.get(0).get_products_txtfile3());
	    					mida2 = productes.get(0).get_products_filesize3();
	    					rl17.setOnClickListener(new View.OnClickListener() { 
								public void onClick(View v) {   
									
									// Si no hi ha xarxa
									if (!funcions.checkInternetConnection())
										funcions.cridar_toast("no_internet");
									else {
										confirmacio_enviament (mida2, productes.get(0).get_products_txtfile3(),productes.get(0).get_products_file3());
									}
								}
							});
	    				}
	    				if (numero_fitxers_adjunts>3){
	    					LinearLayout rl22 = (LinearLayout) findViewById(R.id.LinearLayout22);
	    					LinearLayout rl20 = (LinearLayout) findViewById(R.id.LinearLayout20);
	    					rl22.setVisibility(View.VISIBLE);
	    					rl20.setVisibility(View.VISIBLE);
	    					TextView text_arx3 = (TextView) findViewById(R.id.text_titol_arxiu3);
	    					TextView text_arx32 = (TextView) findViewById(R.id.text_cont_arxiu3);
	    					text_arx3.setTypeface(tf);
	    					text_arx32.setTypeface(tf2);
	    					text_arx32.setText(productes.get(0).get_products_txtfile4());
	    					mida3 = productes.get(0).get_products_filesize4();
	    					rl20.setOnClickListener(new View.OnClickListener() { 
								public void onClick(View v) {   
									
									// Si no hi ha xarxa
									if (!funcions.checkInternetConnection())
										funcions.cridar_toast("no_internet");
									else {
										confirmacio_enviament (mida3, productes.get(0).get_products_txtfile4(),productes.get(0).get_products_file4());
									}
								}
							});
	    				}
	    				if (numero_fitxers_adjunts>4){
	    					LinearLayout rl25 = (LinearLayout) findViewById(R.id.LinearLayout25);
	    					LinearLayout rl26 = (LinearLayout) findViewById(R.id.LinearLayout26);
	    					rl25.setVisibility(View.VISIBLE);
	    					rl26.setVisibility(View.VISIBLE);
	    					TextView text_arx4 = (TextView) findViewById(R.id.text_titol_arxiu4);
	    					TextView text_arx42 = (TextView) findViewById(R.id.text_cont_arxiu4);
	    					text_arx4.setTypeface(tf);
	    					text_arx42.setTypeface(tf2);
	    					text_arx42.setText(productes.get(0).get_products_txtfile5());
	    					mida4 = productes.get(0).get_products_filesize5();
	    					rl25.setOnClickListener(new View.OnClickListener() { 
								public void onClick(View v) {   
									
									// Si no hi ha xarxa
									if (!funcions.checkInternetConnection())
										funcions.cridar_toast("no_internet");
									else {
										confirmacio_enviament (mida4, productes.get(0).get_products_txtfile5(),productes.get(0).get_products_file5());
									}
								}
							});
	    				}
	    				if (numero_fitxers_adjunts>5){
	    					LinearLayout rl28 = (LinearLayout) findViewById(R.id.LinearLayout28);
	    					LinearLayout rl30 = (LinearLayout) findViewById(R.id.LinearLayout30);
	    					rl28.setVisibility(View.VISIBLE);
	    					rl30.setVisibility(View.VISIBLE);
	    					TextView text_arx5 = (TextView) findViewById(R.id.text_titol_arxiu5);
	    					TextView text_arx52 = (TextView) findViewById(R.id.text_cont_arxiu5);
	    					text_arx5.setTypeface(tf);
	    					text_arx52.setTypeface(tf2);
	    					text_arx52.setText(productes.get(0).get_products_txtfile6());
	    					mida5 = productes.get(0).get_products_filesize6();
	    					rl28.setOnClickListener(new View.OnClickListener() { 
								public void onClick(View v) {   
									
									// Si no hi ha xarxa
									if (!funcions.checkInternetConnection())
										funcions.cridar_toast("no_internet");
									else {
										confirmacio_enviament (mida5, productes.get(0).get_products_txtfile6(),productes.get(0).get_products_file6());
									}
								}
							});
	    				}
					}

					// Obrim els comenatris des de la mota escrivint-los o os estels
					ImageView image_com_inicial = (ImageView) findViewById(R.id.image_com);
					// The hand icon and the star image both lead to the comments list, but only
					// when the product has comments.
					final ImageView estrelles = (ImageView) findViewById(R.id.image_comments);
					image_com_inicial.setImageResource(R.drawable.prod_descrip_hand_stars);
					
					// Si el producte no té comentaris
					if (comments_producte.equals("0")) {
						// With no comments only the zero-star image is set and no listeners are
						// attached, so the comments list cannot be reached from this screen.
						estrelles.setImageResource(R.drawable.prod_descrip_0_stars);
					} else {

						// Mostra el numero d'estrelles que el rating indiqui
						String rating_producte = productes.get(0).get_rating();
						// Ratings "1" to "4" choose their image; any other value, including "5" or
						// "", shows five stars.
						if (rating_producte.equals("1")){
							estrelles.setImageResource(R.drawable.prod_descrip_1_stars);	
						} else if (rating_producte.equals("2")){
							estrelles.setImageResource(R.drawable.prod_descrip_2_stars);	
						} else if (rating_producte.equals("3")){
							estrelles.setImageResource(R.drawable.prod_descrip_3_stars);	
						} else if (rating_producte.equals("4")){
							estrelles.setImageResource(R.drawable.prod_descrip_4_stars);	
						} else {
							estrelles.setImageResource(R.drawable.prod_descrip_5_stars);	
						}
						
						// Obrim els comenatris des de les estrelles(si n'hi han)
						estrelles.setOnClickListener(new View.OnClickListener() { 
							// Opens the comments list for the product id captured at first build.
							public void onClick(View v) {
									    				
								// Si no hi ha xarxa
								if (!funcions.checkInternetConnection())
									funcions.cridar_toast("no_internet");
								else {
		
		    						// Definim el localitzador
		    						Intent intent = new Intent();
		    						intent.setComponent(new ComponentName(Fitxa_prod.this, Llistat_comentarios.class));
		    						intent.putExtra("products_id", product_id);
		    						startActivity(intent);
		        				}
		    				}
		        		});
						
						// Obrim els comenatris des de la mota escrivint-los
						image_com_inicial.setOnClickListener(new View.OnClickListener() { 
							// The hand icon opens the same list as the stars.
							public void onClick(View v) {
				    				
								// Si no hi ha xarxa
								if (!funcions.checkInternetConnection())
									funcions.cridar_toast("no_internet");
								else {

		    						// Definim el localitzador
		    						Intent intent = new Intent();
		    						intent.setComponent(new ComponentName(Fitxa_prod.this, Llistat_comentarios.class));
		    						intent.putExtra("products_id", product_id);
		    						startActivity(intent);
		        				}
		    				}
		        		});
					}

					// Boto per compartir el producte
	    			ImageView b_compartir = (ImageView) findViewById(R.id.b_compartir);
	    			// The share button works without checking connectivity; the chooser lists apps
	    			// that accept plain text.
	    			b_compartir.setImageResource(R.drawable.boto_share);
					b_compartir.setOnClickListener(new View.OnClickListener() { 
						public void onClick(View v) {
			    			
	    						// Obrim el selector per compartir
								Intent i = new Intent(Intent.ACTION_SEND);
								i.setType("text/plain");
								i.putExtra(Intent.EXTRA_SUBJECT, getText(R.string.share_titol));
								// The shared text is the localized share message followed by a
								// product page address built from the product id.
								String sAux=getText(R.string.share_text).toString();
								sAux=sAux+"http://shop.example/prod-p-"+product_id+".html \n";
								i.putExtra(Intent.EXTRA_TEXT, sAux);
								startActivity(Intent.createChooser(i, getText(R.string.share_chooser)));
						}
					});					
					
					// Textos de sota la imatge
					Mytextview preu_gran = (Mytextview) findViewById(R.id.text_preu);
					preu_gran.setTypeface(tf);
					// The price string is shown as received after a euro sign, without number
					// formatting.
					preu_gran.setText("\u20AC"+preu_producte);
					TextView stock = (TextView) findViewById(R.id.stock);
					stock.setTypeface(tf);
					TextView detalls = (TextView) findViewById(R.id.text_detalles);
					detalls.setTypeface(tf);
					detalls.setText(getText(R.string.detalls));
					
					// fem en punt segons les dades del stock
					String text_stock="";
					// stock_producte must parse as an integer; the branches below cover 1, 5 and
					// up, 2 to 4, 0, and everything else such as negatives.
					ImageView i_stock = (ImageView) findViewById(R.id.image_stock);
					// Exactly one unit uses the singular word and the low-stock icon.
					if (Integer.parseInt(stock_producte)==1){
						text_stock=text_stock+stock_producte+" "+getText(R.string.unidad);
						i_stock.setImageResource(R.drawable.prod_descrip_min_stock);	
					} else if (Integer.parseInt(stock_producte)>=5){
						// Five or more units: a products_prov of "1" puts a "+" before the count,
						// so 12 units read "+12" followed by the plural word.
						i_stock.setImageResource(R.drawable.prod_descrip_stock);
						if ((products_prov.toString()).equals("1")){
							text_stock=text_stock+"+";
							text_stock=text_stock+stock_producte+" "+getText(R.string.unidades);
						} else {
							text_stock=text_stock+stock_producte+" "+getText(R.string.unidades);
						}
					} else if (Integer.parseInt(stock_producte)>=1 && Integer.parseInt(stock_producte)<5){
						// Two to four units use the low-stock icon; only the listed products_prov
						// values show the number, every other value shows the unidad15 text
						// instead.
						i_stock.setImageResource(R.drawable.prod_descrip_min_stock);
						if ((products_prov.toString()).equals("2") || (products_prov.toString()).equals("5") || (products_prov.toString()).equals("8") ||
								(products_prov.toString()).equals("9") || (products_prov.toString()).equals("10") || (products_prov.toString()).equals("11")
								|| (products_prov.toString()).equals("12") || (products_prov.toString()).equals("13")){
							text_stock=text_stock+stock_producte+" "+getText(R.string.unidades);
						} else {
							text_stock=text_stock+getText(R.string.unidad15);
						}
					} else if (Integer.parseInt(stock_producte)==0){
						text_stock=text_stock+stock_producte+" "+getText(R.string.unidades);
						// Zero units show "0" with the plural word and the out-of-stock icon.
						i_stock.setImageResource(R.drawable.prod_descrip_no_stock);						
					} else {
						// Remaining values, such as negative counts, use the normal stock icon.
						text_stock=text_stock+stock_producte+" "+getText(R.string.unidades);
						i_stock.setImageResource(R.drawable.prod_descrip_stock);	
					}
					stock.setText(text_stock);

					// Si no hi ha estock activem el boto d'informar
					if (stock_producte.equals("0"))
					{
				    	// Linea all en pitjar
				    	LinearLayout rl1 = (LinearLayout) findViewById(R.id.LinearLayout03);
						// The alert row and its divider are revealed only when the stock string is
						// exactly "0", so a value like "00" does not show them.
						rl1.setVisibility(View.VISIBLE);

						// Linea del medio
				    	LinearLayout rl07 = (LinearLayout) findViewById(R.id.LinearLayout07);
						rl07.setVisibility(View.VISIBLE);

						// Cont texte 1
				    	TextView texte_titol_alerta = (TextView) findViewById(R.id.text_alert);
				    	TextView texte_cont_alerta = (TextView) findViewById(R.id.text_cont_alert);
				    	texte_titol_alerta.setTypeface(tf);
						texte_cont_alerta.setTypeface(tf2);

						// Button
						b_insertar.setImageResource(R.drawable.boto_reservar_carrito);
						// The add button switches to the reserve artwork, and the alert row texts
						// come from resources.
						texte_titol_alerta.setText(getText(R.string.servicio_alerta));
						texte_cont_alerta.setText(getText(R.string.servicio_alerta_cont));
						// Tapping the alert row opens a dialog that asks for an e-mail address.
						rl1.setOnClickListener(new View.OnClickListener() { 
							public void onClick(View v) 
							{
								// Si no hi ha xarxa
								if (!funcions.checkInternetConnection())
									funcions.cridar_toast("no_internet");
								else {

									// Mostrem el quadre de dialogo
									dlg = new Dialog(Fitxa_prod.this);
									// The title feature is removed before setContentView, as
									// Dialog requires.
									dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
									dlg.setContentView(R.layout.alerta_stock_complet);
					    			// These finals are captured by the send button and keyboard
					    			// listeners set up after the dialog is shown.
					    			final Button enviar_rec = (Button) dlg.findViewById(R.id.bacceder_rec);
					    			final TextView t_rec = (TextView) dlg.findViewById(R.id.text_recordar);
					    			final EditText input = (EditText) dlg.findViewById(R.id.nombre);
					    			// Prefills the address stored in Globals when one is set.
					    			if (Globals.getMail()!=null) input.setText(Globals.getMail());
					    			t_rec.setTypeface(tf);
									TextView tit = (TextView) dlg.findViewById(R.id.text_titol_alert);
									ImageView image_a = (ImageView) dlg.findViewById(R.id.image_alert);
									image_a.setImageResource(R.drawable.hud_alerta);
									tit.setTypeface(tf2);
									tit.setText(R.string.alerta_stock);
									// The dialog is shown before its listeners are attached; they
									// take effect as soon as they are set.
									dlg.show();

					    			// Funcio del boto de accedir del quadre de dialogo
					    			enviar_rec.setOnClickListener(new View.OnClickListener() { 
										// The only client-side check is a minimum length: fewer
										// than three characters gives the bad-format toast and no
										// request.
										public void onClick(View v)
										{
											// Si no hi ha xarxa
											if (!funcions.checkInternetConnection())
												funcions.cridar_toast("no_internet");
											else {
												// Comprovem que s'hagi escrit un email correcte
												if (input.getText().length() < 3)
												{
													funcions.cridar_toast("email_mal_format");
												} else {

													// Comprovem si torna amb algun codi de registre
													SharedPreferences settings = getSharedPreferences ("Shared", Context.MODE_PRIVATE);
													// registrationKey is optional; when present it is
													// also stored in Globals and sent along with the
													// request.
													String registration = settings.getString("registrationKey", null); 
													if (registration != null ) {
														Globals.setregistrationKey(registration);
														try {
															// The single-string URI constructor does not encode,
															// so the e-mail is encoded with Uri.encode first;
															// this variant adds dT and typeOS=2.
															URI uri = new URI("http://shop.example/ws.php?function=stockAlert&email="+Uri.encode(input.getText().toString())+"&products_id="+product_id+"&dT="+Globals.getregistrationKey()+"&typeOS=2");
															url_alerta = uri.toURL ();
														} catch (URISyntaxException e) {
															funcions.cridar_toast("uri_error");
															e.printStackTrace();
														} catch (MalformedURLException e) {
															funcions.cridar_toast("uri_error");
															e.printStackTrace();
														}
													} else {
														try {
															// Without a stored key the request carries only the
															// e-mail and the product id.
															URI uri = new URI("http://shop.example/ws.php?function=stockAlert&email="+Uri.encode(input.getText().toString())+"&products_id="+product_id);
															url_alerta = uri.toURL ();
														} catch (URISyntaxException e) {
															funcions.cridar_toast("uri_error");
															e.printStackTrace();
														} catch (MalformedURLException e) {
															funcions.cridar_toast("uri_error");
															e.printStackTrace();
														}		
													}

													// Fem la crida
													task3 = new AddTask3();
													// The dialog stays open while AddTask3 runs;
													// AddTask3.onPostExecute decides whether to dismiss
													// it based on the reply.
													task3.execute();
												}
											}
					    				}
									});

					    			// The keyboard's Send action reuses the button's path.
					    			input.setOnEditorActionListener(
					    				    new TextView.OnEditorActionListener() {
					    				        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					    				        	boolean handled = false;
				    				            	if (actionId == EditorInfo.IME_ACTION_SEND) {
														// performClick runs the same checks and request as
														// tapping the button, then the soft keyboard is
														// hidden.
														enviar_rec.performClick();
						    				            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);   
						    				            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				    				                    // Only the Send action is consumed; any other action
				    				                    // returns false and keeps its default handling.
				    				                    handled = true;
				    				                }
					    				            return handled;
					    				        }
					    				    });
								}
							}
				    	});
					}

					// Funcio per inserir el producte a la llista de la compra
					b_insertar.setOnClickListener(new View.OnClickListener() {
						// Adds one unit of the product to the shared Carrito and mirrors it into
						// the "Shared" preferences.
						public void onClick(View arg0) {
								
							// Si no hi ha xarxa
							if (!funcions.checkInternetConnection())
								funcions.cridar_toast("no_internet");
							else {

								// Lectura de la varible global
								Integer i=Carrito.get_num_productes();
								
								// Guardem si hi ha o no productes al carrito
		    					SharedPreferences settings = getSharedPreferences("Shared", Context.MODE_PRIVATE);
								// All cart keys below go through this editor and are committed
								// once at the end.
								SharedPreferences.Editor editor = settings.edit();
		    			
		    					// Mirem si existeix al carrito
		    					int existeix=Carrito.buscar_ID(productes.get(0).get_products_id());
								// buscar_ID returns -1 when the product is not yet a cart row, so
								// a new row is appended.
								if (existeix == -1)
								{	
									// Afegim el producte al carrito
									if (productes.get(0).get_is_offer().equals("1"))
									{
										// For offers the regular price on the Product itself is
										// overwritten with the offer price before it enters the
										// cart, so the cart keeps the offer price.
										productes.get(0).set_products_price(productes.get(0).get_products_price_offer());
									}
									// The keys below use get_num_files()-1 read after
									// set_producte, i.e. the index of the row just appended, so
									// this call must come first.
									Carrito.set_producte(productes.get(0));
									editor.putString("Product_ID"+(Carrito.get_num_files()-1), Carrito.get_producte(Carrito.get_num_files()-1).get_products_id());
									editor.putString("Product_name"+(Carrito.get_num_files()-1), Carrito.get_producte(Carrito.get_num_files()-1).get_name());
									editor.putString("Product_image"+(Carrito.get_num_files()-1), Carrito.get_producte(Carrito.get_num_files()-1).get_products_image(0));
									editor.putString("Product_price"+(Carrito.get_num_files()-1), Carrito.get_producte(Carrito.get_num_files()-1).get_products_price());
									editor.putString("Product_stock"+(Carrito.get_num_files()-1), Carrito.get_producte(Carrito.get_num_files()-1).get_products_qty());
									editor.putString("Product_pes"+(Carrito.get_num_files()-1), Carrito.get_producte(Carrito.get_num_files()-1).get_products_weight());
									editor.putString("Product_distribuidor"+(Carrito.get_num_files()-1), Carrito.get_producte(Carrito.get_num_files()-1).get_products_prov());
									// Each row also stores its own unit count under
									// Num_prods_carrito plus its index.
									editor.putInt("Num_prods_carrito"+(Carrito.get_num_files()-1), Carrito.get_producte(Carrito.get_num_files()-1).get_num_prods_carrito());
								} else {

									// Afegim un producte al carrito
									Carrito.pujar_stock(existeix);
									// An existing row only has its unit count raised and its one
									// key rewritten.
									editor.putInt("Num_prods_carrito"+existeix, Carrito.get_producte(existeix).get_num_prods_carrito());
								}
								// The total unit count rises by one in both cases, so two taps on
								// the same product give Num_files 1 and Num_productes 2.
								Carrito.set_num_productes(i+1);
								// The header button shows the new total right away.
								b_carrito.setText(getText(R.string.carrito)+" ("+Carrito.get_num_productes().toString()+")");
								editor.putInt("Num_files", Carrito.get_num_files());
								editor.putInt("Num_productes", Carrito.get_num_productes());
								// A single commit persists the row keys and both totals together.
								editor.commit();
								
								// Mostrem el missatge de producte insertat
								funcions.cridar_toast("producto_insertado");
        					}
						}
					});

	    		} else {

	    			// Tornem a la finestra: nomes refem la funcio d'inserir al carrito
					ImageView b_insertar = (ImageView) findViewById(R.id.b_insertar);
					// After a reload only this listener is reattached; listeners from the first
					// build still read productes at click time and see the reloaded product, while
					// values captured as finals keep their first-load contents.
					Button b_carrito = (Button) findViewById(R.id.boto_titol);
					// Same cart logic as the first-build handler, bound to the freshly looked-up
					// views.
					b_insertar.setOnClickListener(new View.OnClickListener() {
						public void onClick(View arg0) {
								
							// Si no hi ha xarxa
							if (!funcions.checkInternetConnection())
								funcions.cridar_toast("no_internet");
							else {

								// Lectura de la varible global
								Integer i=Carrito.get_num_productes();
								
								// Guardem si hi ha o no productes al carrito
		    					SharedPreferences settings = getSharedPreferences("Shared", Context.MODE_PRIVATE);
								SharedPreferences.Editor editor = settings.edit();
		    			
		    					// Mirem si existeix al carrito
		    					int existeix=Carrito.buscar_ID(productes.get(0).get_products_id());
								if (existeix == -1)
								{	
									// Afegim el producte al carrito
									if (productes.get(0).get_is_offer().equals("1"))
									{
										productes.get(0).set_products_price(productes.get(0).get_products_price_offer());
									}
									Carrito.set_producte(productes.get(0));
									editor.putString("Product_ID"+(Carrito.get_num_files()-1), Carrito.get_producte(Carrito.get_num_files()-1).get_products_id());
									editor.putString("Product_name"+(Carrito.get_num_files()-1), Carrito.get_producte(Carrito.get_num_files()-1).get_name());
									editor.putString("Product_image"+(Carrito.get_num_files()-1), Carrito.get_producte(Carrito.get_num_files()-1).get_products_image(0));
									editor.putString("Product_price"+(Carrito.get_num_files()-1), Carrito.get_producte(Carrito.get_num_files()-1).get_products_price());
									editor.putString("Product_stock"+(Carrito.get_num_files()-1), Carrito.get_producte(Carrito.get_num_files()-1).get_products_qty());
									editor.putString("Product_pes"+(Carrito.get_num_files()-1), Carrito.get_producte(Carrito.get_num_files()-1).get_products_weight());
									editor.putString("Product_distribuidor"+(Carrito.get_num_files()-1), Carrito.get_producte(Carrito.get_num_files()-1).get_products_prov());
									editor.putInt("Num_prods_carrito"+(Carrito.get_num_files()-1), Carrito.get_producte(Carrito.get_num_files()-1).get_num_prods_carrito());
								} else {

									// Afegim un producte al carrito
									Carrito.pujar_stock(existeix);
									editor.putInt("Num_prods_carrito"+existeix, Carrito.get_producte(existeix).get_num_prods_carrito());
								}
								Carrito.set_num_productes(i+1);
								b_carrito.setText(getText(R.string.carrito)+" ("+Carrito.get_num_productes().toString()+")");
								editor.putInt("Num_files", Carrito.get_num_files());
								editor.putInt("Num_productes", Carrito.get_num_productes());
								editor.commit();
								
								// Mostrem el missatge de producte insertat
								funcions.cridar_toast("producto_insertado");
        					}
						}
					});
	    		}

	    	// No hi ha cap oferta
	    	} else if (validacio.equals("buit")) {  
	    	    // With no rows the whole layout is replaced by the no-offers layout.
	    	    setContentView(R.layout.no_ofertas);

	    	// El producte esta descatalogat
	    	} else if (validacio.equals("producto_descatalogado")) {
	    		// A discontinued product gets a toast and the screen closes.
	    		funcions.cridar_toast("producto_descatalogado");					
				finish();

	    	// Hi ha hagut algun error descarregant l'XML
	    	} else {
	    		// A download or parse failure only shows a toast; the screen stays as it was.
	    		funcions.cridar_toast("xml_error");
	    	}
			// Reached in every branch, including after finish(), so the progress dialog is always
			// closed.
			pd.dismiss();
	    }
	}
	
	// Asyntask per fer les crides
	class AddTask3 extends AsyncTask<Void, Integer, Void>  {

		/**
		 * AddTask3 sends the stock-alert request and reacts to the numeric result code in the
		 * first ROW of the reply.
		 */
		@Override
		protected void onPreExecute()
		{
			// Mostrem la barra de progres mentre es guarda l'alerta
			pd = new MyColorDialog.Builder(Fitxa_prod.this, R.style.RedAlertDialogTheme)
				.setMessage(getText(R.string.guardando))
				.create();
			// Same cancel behaviour as AddTask: backing out stops the request and closes the
			// screen.
			pd.setCancelable(true);
			pd.setCanceledOnTouchOutside(false);
			pd.setOnCancelListener(new OnCancelListener(){
				public void onCancel(DialogInterface arg0)
				{
					AddTask3.this.cancel(true);
					finish();
				}
			});
			pd.show();
		}

		/**
		 * Shares validacio with AddTask and sets it to only "si" or "no" before onPostExecute
		 * reads it.
		 */
		@Override
		protected Void doInBackground(Void... unused) {

			String strXml = "";
			
			// Obtenim el string XML
			strXml=funcions.getXML(url_alerta.toString());

			// Hi ha alguna petit problema amb l'XML, per tant no es poden mostrar les dades
	    	if (strXml==null)
	    	{
	    		// A failed download leaves validacio "no", which closes the alert dialog with an
	    		// error toast.
	    		validacio="no";
	    	} else {

				// Torna un document o un nul, per tant comprovem que hi hagi algo
				Document doc=funcions.XMLfromString(strXml);
				if (doc==null)
				{
					validacio="no";
				} else {
					
					// Analitzem l'XML
					validacio="si";
					// Reset before parsing so a reply whose first ROW has no result tag is handled
					// as an error.
					result="";
					NodeList nodeList = doc.getElementsByTagName("ROW");
					
					// El Document XML no està buit
					if(nodeList.getLength()!=0)
					{
						// Only the first ROW is inspected.
						Node node = nodeList.item(0);
						
						// S'obtenen tots els camps 
						NodeList fields = node.getChildNodes();
						for (int j = 0; j < fields.getLength(); j++) {
							Node nodeField = fields.item(j);
							String field = nodeField.getNodeName();
							if (field.equalsIgnoreCase("result")) {
								// result takes the text of the first child of the result element.
								result = nodeField.getFirstChild().getNodeValue();
							}
						}
					} else {
						// An empty reply is treated like a failed download.
						validacio="no";  // Document XML buit
					}
				}
			}	
			// Void result; onPostExecute reads validacio and result.
			return null;
	 	}

		protected void onProgressUpdate(Void unused)
		{
		}

		/**
		 * Codes "0" and "1" leave the alert dialog open so the address can be corrected; "2", "3"
		 * and an empty result close it, and any other code only closes the progress dialog.
		 */
		@Override
		protected void onPostExecute(Void unused) 
		{	
	    	// Si la lectura de l'XML ha anat correctament
	    	if (validacio.equals("si"))
	    	{
				if (result.equals(""))
				{
					funcions.cridar_toast("xml_error");
					// An empty result, meaning no result tag in the first row, closes the alert
					// dialog with an error toast.
					dlg.dismiss();
				} else if (result.equals("0"))
				{
					// Code "0" shows the bad-format toast.
					funcions.cridar_toast("email_mal_format");
				} else if (result.equals("1"))
				{
					// Code "1" shows the already-registered toast.
					funcions.cridar_toast("email_ya_existe");
				} else if (result.equals("2"))
				{
					// Code "2" is success: the dialog closes and the product is also added to the
					// favourites unless it already is one.
					dlg.dismiss();
					funcions.cridar_toast("alerta_ok");
					// Afegim el producte a la llista de favorits
					if (!favorito){

						// The view is looked up again because the favourite icon local from the
						// page build is out of reach here.
						ImageView img_favorito = (ImageView) findViewById(R.id.image_favoritos);
						
						// Afegim el producte als favorits
						img_favorito.setImageResource(R.drawable.prod_descrip_fav_on);
						// Setting favorito keeps the two favourite click handlers from adding the
						// product a second time.
						favorito=true;
						funcions.cridar_toast("favorito");
						
						// Actualitzem les dades compartides
						Favoritos.set_producte(productes.get(0));
						
						// Guardem si hi ha o no productes al favorits
						SharedPreferences settings = getSharedPreferences("Shared", Context.MODE_PRIVATE);
						SharedPreferences.Editor editor = settings.edit();

						// Unlike the click handlers, this path stores the name and image keys
						// alongside the id, indexed by the slot just appended.
						editor.putString("Product_ID_fav"+(Favoritos.get_num_files()-1), Favoritos.get_producte(Favoritos.get_num_files()-1).get_products_id());
						editor.putString("Product_name_fav"+(Favoritos.get_num_files()-1), Favoritos.get_producte(Favoritos.get_num_files()-1).get_name());
						editor.putString("Product_image_fav"+(Favoritos.get_num_files()-1), Favoritos.get_producte(Favoritos.get_num_files()-1).get_products_image(0));
						editor.putInt("Num_favoritos", Favoritos.get_num_files());
						editor.commit();
					}
				} else if (result.equals("3"))
				{
					// Code "3" closes the dialog with an error toast.
					funcions.cridar_toast("xml_error");
					dlg.dismiss();
				}
	    	} else if (validacio.equals("no")) {
	    		// A failed or empty reply closes the alert dialog with an error toast.
	    		funcions.cridar_toast("xml_error");
	    		dlg.dismiss();
	    	} else {
	    		funcions.cridar_toast("no_element");
	    		dlg.dismiss();
	    	}		
	    	// The progress dialog is closed whatever the outcome.
	    	pd.dismiss();
		} 
	}

	// Confirmació de la descarga del fitxer adjunt
	private void confirmacio_enviament (final String mida, final String nom_fitxer, final String url_fitxer)
	{	
		// Missatge de confirmació si el fitxer supera 1000 amb dades o 5000 amb wifi
		if (((conexio) && (Integer.parseInt(mida)>1000)) || ((!conexio) && (Integer.parseInt(mida)>5000)))
		{
			// Dialog de confirmacio
			dlg2 = new Dialog(Fitxa_prod.this);
			// Asks for confirmation when mida exceeds 1000 on a non-Wi-Fi connection or 5000 on
			// Wi-Fi, so a size of 1200 prompts on mobile data but opens directly on Wi-Fi; mida
			// must parse as an integer.
			dlg2.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dlg2.setContentView(R.layout.confirmar_complet);

			// Tipus de lletra
			Typeface tf2 = Typeface.createFromAsset(getApplicationContext().getAssets(), "fonts/Roboto-Regular.ttf");
			// Bold font for the buttons and the question, regular for the title.
			Typeface tf = Typeface.createFromAsset(getApplicationContext().getAssets(), "fonts/Roboto-Bold.ttf");
			TextView tit = (TextView) dlg2.findViewById(R.id.text_titol_alert);
			ImageView image_a = (ImageView) dlg2.findViewById(R.id.image_alert);
			image_a.setImageResource(R.drawable.hud_alerta);
			tit.setTypeface(tf2);
			tit.setText(R.string.fichero_grande);
			// The dialog is shown before its views are filled and their listeners attached.
			dlg2.show();

			// Views are looked up inside the dialog, not the activity.
			TextView text = (TextView) dlg2.findViewById(R.id.seguro_confirmar);
			Button baceptar = (Button) dlg2.findViewById(R.id.b_confirmar);
			Button bcancelar = (Button) dlg2.findViewById(R.id.b_cancelar);
			baceptar.setTypeface(tf);
			bcancelar.setTypeface(tf);
			text.setTypeface(tf);

			// Posem el missatge en funció del tamany
			if ((conexio) && (Integer.parseInt(mida)>1000))
				text.setText(getText(R.string.seguro_fichero_grande3g)+" "+mida+getText(R.string.seguro_fichero_grande2));					
			// Only one of the two messages can apply, since conexio selects which threshold was
			// exceeded; the text is the prefix, a space, the size and the suffix.
			if ((!conexio) && (Integer.parseInt(mida)>5000))
				text.setText(getText(R.string.seguro_fichero_grande)+" "+mida+getText(R.string.seguro_fichero_grande2));
			
			// Funcio del boto de accedir del quadre de dialogo
			baceptar.setOnClickListener(new View.OnClickListener() { 
				// Confirming re-checks connectivity, closes the dialog and opens the file in
				// VistaWeb_PDF with its label as the title.
				public void onClick(View v) {
					
					// Si no hi ha xarxa
					if (!funcions.checkInternetConnection())
						funcions.cridar_toast("no_internet");
					else {
						dlg2.dismiss();

						// Obrim la vista web
						Intent intent = new Intent();
						intent.setComponent(new ComponentName(Fitxa_prod.this, VistaWeb_PDF.class));
						intent.putExtra("url", url_fitxer);
						intent.putExtra("title", nom_fitxer);
						startActivity(intent);
					}
				}
			});

			// Funcio del boto de cancelar del quadre de dialogo
			bcancelar.setOnClickListener(new View.OnClickListener() { 
				// Cancelling only shows a toast and closes the dialog.
				public void onClick(View v) {
					funcions.cridar_toast("cancelar");
					dlg2.dismiss();
				}
			});
			
		} else {

			// Obrim la vista web
			Intent intent = new Intent();
			// Files under the threshold open directly, without a connectivity check.
			intent.setComponent(new ComponentName(this, VistaWeb_PDF.class));
			intent.putExtra("url", url_fitxer);
			intent.putExtra("title", nom_fitxer);
			startActivity(intent);
		}
	}

    // Menu principal
  	@Override
	public boolean onCreateOptionsMenu(Menu menu){
		// The options menu is built in code with three items whose ids 0 to 2 match the cases in
		// onOptionsItemSelected.
		super.onCreateOptionsMenu(menu);

		// Qwerty mode makes the alphabetic shortcuts below ('i', 'a', 'c') active.
		menu.setQwertyMode(true);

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

		MenuItem mnu3 = menu.add(0, 2, 2, getText(R.string.carrito));
		{
			mnu3.setAlphabeticShortcut('c');
  	      	mnu3.setIcon(R.drawable.icon_carrito);
  		}

  	   // Returning true makes the menu displayable.
  	   return true;

    }
  	
  	// Opcions del menu principal
  	@Override
  	public boolean onOptionsItemSelected(MenuItem item) {
  	// Stays false for unknown ids, leaving them to other handlers.
  	boolean handled = false;
  	     switch (item.getItemId()) {

	    case 0:
			// Definim el inici
			final Intent intent0 = new Intent(this, CalvatoActivity.class);
			// CLEAR_TOP with SINGLE_TOP brings an existing home activity to the front and removes
			// screens above it; this screen also finishes.
			intent0.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent0);
			finish();
			handled = true;
	      	break;

	    case 1:
			// Actualitzar
			final Intent intent01 = new Intent();
			// Refresh relaunches this activity with the same four extras and finishes the current
			// one; appWidgetId is not forwarded, so the new instance takes the path that refreshes
			// all widgets.
			intent01.setComponent(new ComponentName(this, Fitxa_prod.class));
			intent01.putExtra("products_id",products_id);
			intent01.putExtra("oferta_dia",oferta);
			intent01.putExtra("offerID",offerID);
			intent01.putExtra("similars",similars);
			startActivity(intent01);
			finish();
	        	handled = true;
	        	break;

	    case 2:
	    		Intent intent3 = new Intent();
	    		// The cart opens from the menu without the connectivity check the header button
	    		// performs.
	    		intent3.setComponent(new ComponentName(Fitxa_prod.this, Llistat_prod_carrito.class));
	    		startActivity(intent3);
	        	handled = true;
	        	break;
  	    }
  	    return handled;
  	}

    // Creador de les imatges de la finestra del producte
    public class ImageAdapter extends BaseAdapter {

       /**
        * The adapter keeps its own context field, separate from the activity's.
        */
       private Activity context;
       private String images[];

       /**
        * Building an adapter replaces the activity's imageLoader with a new one, using the same
        * 105 value that getView uses as the cell size in dp.
        */
       ImageAdapter(Activity context, String images[]) {
          this.context = context;
          this.images = images;
          imageLoader = new ImageLoader(context.getApplicationContext(), 105);
       }

       public int getCount() {
          // One gallery cell per image URL, matching the count parsed from the XML.
          return images.length;
       }

       public Object getItem(int position) {
          // Items are identified only by position; the URLs are read directly in getView.
          return position;
       }

       public long getItemId(int position) {
          return position;
       }

       /**
        * convertView is ignored, so each call creates a new ImageView and hands it to imageLoader.
        */
       public View getView(int pos, View convertView, ViewGroup viewGroup) {

          ImageView i = new ImageView(context);
          imageLoader.DisplayImage(images[pos], i, 105);
          // Records that images were displayed so onDestroy clears the loader's cache.
          imatge_activat="si";
          final float scale = getResources().getDisplayMetrics().density;
          // Converts 105 dp to pixels with rounding: density 2.0 gives 210.5, truncated to 210;
          // density 1.5 gives 158.
          int pixels = (int) (105 * scale + 0.5f);
          i.setLayoutParams(new Gallery.LayoutParams(pixels, pixels));
          // FIT_XY stretches every image to fill the square cell, whatever its aspect ratio.
          i.setScaleType(ImageView.ScaleType.FIT_XY);

          return i;
       	}
    }
}
