/*
 * Shows the newest shop products in a list, fetched as XML from a web service. onCreate sets a
 * custom title bar, sends an analytics screen view, and updates the home-screen widget. It then
 * builds the request URL and starts AddTask. AddTask downloads and parses the XML into productes
 * on a worker thread, reporting the outcome through validacio. On the UI thread it then copies
 * each product into parallel arrays that ImageAdapter turns into rows. onPause cancels a load
 * still in progress and closes the screen, and the options menu leads home, to a refresh or to the
 * cart.
 */
package com.calvato.android;

import android.app.Activity;
import android.app.ProgressDialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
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

public class Novedades extends Activity{
	
	/**
	 * Filled by doInBackground in the order of the ROW elements. A product's index here equals its
	 * row position in the list, which the item click listener relies on to find its products_id.
	 */
	private List<Product> productes;
	/**
	 * Set in onCreate before the task starts. If building the URI throws, it keeps its previous
	 * value.
	 */
	private URL url;
	/**
	 * Outcome of the background load, read in onPostExecute. It is "si" when at least one ROW was
	 * parsed, "no" when the download or the XML parse returned null, and "no_element" when the
	 * document had no ROW element.
	 */
	private String validacio;
	/**
	 * Created in onPreExecute and dismissed either in onPostExecute or in onPause when the load is
	 * abandoned.
	 */
	private ProgressDialog pd;
	Activity context;
	private Funcions_globals funcions;
	/**
	 * Created by the ImageAdapter constructor. onDestroy clears it only after imatge_activat was
	 * set, which happens once a row has been drawn.
	 */
	private ImageLoader imageLoader;
	/**
	 * Becomes "si" when getView first hands an image to the loader. It guards the cache clearing
	 * in onDestroy.
	 */
	private String imatge_activat;
	/**
	 * True selects the low-resolution image (no active network, background data off, or a
	 * non-Wi-Fi network). False selects the high-quality image on Wi-Fi.
	 */
	private boolean conexio;
	/**
	 * Widget id from the launching intent, or INVALID_APPWIDGET_ID when the screen was not opened
	 * from a widget.
	 */
	private int mAppWidgetId;
	/**
	 * Kept so onPause can check whether the load has finished and cancel it if not.
	 */
	private AddTask task;
	
	/**
	 * Field defaults are set before onCreate runs. The image flag starts at "no" so onDestroy
	 * skips the cache when no row was ever drawn.
	 */
	public Novedades(){
		productes = new ArrayList<Product>();
		funcions = new Funcions_globals(this);
		imatge_activat = "no";
		conexio = false;
		mAppWidgetId = 0;
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	// requestWindowFeature has to come before setContentView, and setFeatureInt after it; the
    	// framework rejects feature requests made once content is set.
    	requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
    	setContentView(R.layout.cataleg_llista_productes);
    	getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titol_personalitzat);
    	TextView tv;
    	tv = (TextView) findViewById(R.id.text_titol);
    	Typeface tf;
    	tf = Typeface.createFromAsset(getApplicationContext().getAssets(), "fonts/Roboto-Regular.ttf");
    	tv.setTypeface(tf);
    	tv.setText(getText(R.string.novedades));
    	ImageView image = (ImageView) findViewById(R.id.image_titol);
    	image.setImageResource(R.drawable.icon_title);
    	
    	// Reports one screen view, named with the localized title, to the app's analytics tracker.
    	Tracker t = ((Globals) getApplication()).getTracker(
		          Globals.TrackerName.APP_TRACKER);
    	t.setScreenName(getText(R.string.novedades).toString());
		t.enableAdvertisingIdCollection(true);
		t.send(new HitBuilders.AppViewBuilder().build());
		
    	Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        // Falls back to INVALID_APPWIDGET_ID when the extras hold no widget id, as when the
        // refresh menu item restarts this screen with only the "boto" extra.
        mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        
        SharedPreferences sharedPreferences = getSharedPreferences("Shared", MODE_PRIVATE);
        // Opened from a widget: hide that widget's new-products marker and reset the stored
        // "ultima_novedades" counter to "0". partiallyUpdateAppWidget applies only the visibility
        // change and leaves the widget's other views as they were.
        if (mAppWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
        	AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getBaseContext());
    		RemoteViews views = new RemoteViews( getBaseContext().getPackageName(), R.layout.widget_blog );
    		views.setViewVisibility(R.id.notif_novedades, View.GONE );
    		
    		SharedPreferences.Editor editor = sharedPreferences.edit();
			String valor_novedades = "0";
			editor.putString("ultima_novedades", valor_novedades);
			// commit writes the preference synchronously, so the reset counter is stored before
			// the widget is updated.
			editor.commit();
			appWidgetManager.partiallyUpdateAppWidget ( mAppWidgetId,  views );
        }
        else{
        	// Get the Widget Manager
    		AppWidgetManager widgetManager = AppWidgetManager.getInstance(getApplicationContext());
    		
    		// Finds all the Widgets associated with this application
    		ComponentName thisWidget = new ComponentName(this, Widget_blog.class);
    		// Not opened from a widget: refresh every Widget_blog instance by calling its onUpdate
    		// directly, but only when at least one is placed.
    		int [] widgetIds = widgetManager.getAppWidgetIds(thisWidget);

    		if (widgetIds.length > 0) {
    			new Widget_blog().onUpdate(this, widgetManager, widgetIds);
    		}            
        }
    	try {
    		// The multi-argument URI constructor quotes characters that are illegal in a path or
    		// query before toURL converts the result.
    		url = new URI("http","store.shop.example", "/ws.php", "function=getNewProducts&android=1", null).toURL();
		} catch (URISyntaxException e) {
			// A bad URI only produces a toast. The task below is still started.
			funcions.cridar_toast("uri_error");
			e.printStackTrace();
		} catch (MalformedURLException e) {
			funcions.cridar_toast("uri_error");
			e.printStackTrace();
		}
    	// A new task starts on every onCreate, so recreating the activity, as the refresh item
    	// does, fetches the list again.
    	task = new AddTask();
        task.execute();	
	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
       super.onCreateOptionsMenu(menu);
       // Setup Alphabetic Shortcuts
       menu.setQwertyMode(true);
       MenuItem mnu1 = menu.add(0, 0, 0, getText(R.string.inicio));
       mnu1.setAlphabeticShortcut('i');
       mnu1.setIcon(R.drawable.icon_home);
       MenuItem mnu2 = menu.add(0, 1, 1, getText(R.string.actualizar));
       mnu2.setAlphabeticShortcut('a');
       mnu2.setIcon(R.drawable.icon_actualizar);
       MenuItem mnu3 = menu.add(0, 2, 2, getText(R.string.carrito));
       mnu3.setAlphabeticShortcut('c');
       mnu3.setIcon(R.drawable.icon_carrito);
	   return true;
    }
	
	 @Override
	    public boolean onOptionsItemSelected(MenuItem item)
	    {
	       // Handle item selection
	       switch (item.getItemId())
	       {
	          // Home: CLEAR_TOP with SINGLE_TOP reuses an existing home activity and drops
	          // everything above it. finish also closes this screen.
	          case 0:
	          Intent i1 = new Intent(Novedades.this, CalvatoActivity.class);
            i1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(i1);
            finish();
	          return true;
	          // Refresh: start a fresh copy of this activity and finish the current one. The new
	          // onCreate downloads again, and since it carries no widget id it takes the
	          // widget-refresh branch.
	          case 1:
	          Intent i2 = new Intent();
	          i2.setComponent(new ComponentName(Novedades.this, Novedades.class));
	          i2.putExtra("boto", "calvato");
	          startActivity(i2);
	          finish();
	          return true;
	          // Cart: opens the cart list and keeps this screen on the back stack.
	          case 2:
	          Intent i3 = new Intent();
	          i3.setComponent(new ComponentName(Novedades.this, Llistat_prod_carrito.class));
	          startActivity(i3);
	          return true;
	       }
	    // Unknown ids return false so other handlers may process them.
	    return false;
	    }
	
	/**
	 * Takes no input and returns no result. The parsed data passes through the outer fields
	 * productes and validacio.
	 */
	class AddTask extends AsyncTask<Void, Integer, Void>
    {
		
        @Override
        protected void onPreExecute()
        {
            // The dialog can be cancelled with Back but not by touching outside it. Cancelling
            // stops the task and closes the activity, so no half-built list is shown.
            pd = new MyColorDialog.Builder(Novedades.this,R.style.RedAlertDialogTheme).setMessage(getText(R.string.cargando)).create();
            pd.setCancelable(true);
            pd.setCanceledOnTouchOutside(false);
            pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
					// cancel(true) interrupts the worker thread, and AsyncTask then skips
					// onPostExecute.
					AddTask.this.cancel(true);
					finish();
				}
			});
            pd.show();
        }
        
        @Override
        protected Void doInBackground(Void... params) {
        	// Runs on the worker thread. A null result from getXML counts as a failed download.
        	String xml = funcions.getXML(url.toString());
        	if (xml == null) {
        		validacio = "no";
        	}
        	else{
	        	Document doc = funcions.XMLfromString(xml);
	        	if (doc == null) {
	        		validacio = "no";
	        	}
	        	else{
		        	// Each ROW element becomes one Product. Its child element names are matched
		        	// case-insensitively, and any other child, such as whitespace text nodes,
		        	// matches no branch and is ignored.
		        	NodeList nl = doc.getElementsByTagName("ROW");
		        	// Set before the loop and replaced with "no_element" below when the document
		        	// has no ROW.
		        	validacio = "si";
		        	if (nl.getLength() != 0) {
		        		for (int i=0;i<nl.getLength();i++){
		        			Product product = new Product();
		        			Node nodo = nl.item(i);
		        			NodeList nodeList = nodo.getChildNodes();
		        			for (int j=0;j<nodeList.getLength();j++){
		        				Node nodito = nodeList.item(j);
		        				String name = nodito.getNodeName();
		        				
		        				if (name.equalsIgnoreCase("object_type")) {
		        					// Every field follows one pattern: an element without children
		        					// gives "", otherwise its first child's value, which is the
		        					// text of a plain-text element. For example,
		        					// <rating>4</rating> gives "4" and <rating/> gives "".
		        					if (nodito.hasChildNodes() == false) {
		        						product.set_object_type("");
			    					}
			    					else{
			    						product.set_object_type(nodito.getFirstChild().getNodeValue());
			    					}
		        				}
		        				else if (name.equalsIgnoreCase("name")) {
		        					if (nodito.hasChildNodes() == false) {
		        						product.set_name("");
			    					}
			    					else{
			    						product.set_name(nodito.getFirstChild().getNodeValue());
			    					}
		    					}
		        				else if (name.equalsIgnoreCase("category_id")) {
		        					if (nodito.hasChildNodes() == false) {
		        						product.set_category_id("");
			    					}
			    					else{
			    						product.set_category_id(nodito.getFirstChild().getNodeValue());
			    					}
		        				}
		        				else if (name.equalsIgnoreCase("products_id")) {
		        					if (nodito.hasChildNodes() == false) {
		        						product.set_products_id("");
			    					}
			    					else{
			    						product.set_products_id(nodito.getFirstChild().getNodeValue());
			    					}
		        				}
		        				else if (name.equalsIgnoreCase("products_model")) {
		        					if (nodito.hasChildNodes() == false) {
		        						product.set_products_model("");
			    					}
			    					else{
			    						product.set_products_model(nodito.getFirstChild().getNodeValue());
			    					}
		        				}
		        				else if (name.equalsIgnoreCase("products_qty")) {
		        					if (nodito.hasChildNodes() == false) {
		        						product.set_products_qty("");
			    					}
			    					else{
			    						product.set_products_qty(nodito.getFirstChild().getNodeValue());
			    					}
		        				}
		        				else if (name.equalsIgnoreCase("products_price")) {
		        					if (nodito.hasChildNodes() == false) {
		        						product.set_products_price("");
			    					}
			    					else{
			    						product.set_products_price(nodito.getFirstChild().getNodeValue());
			    					}
		        				}
		        				else if (name.equalsIgnoreCase("products_price_offer")) {
		        					if (nodito.hasChildNodes() == false) {
		        						product.set_products_price_offer("");
			    					}
			    					else{
			    						product.set_products_price_offer(nodito.getFirstChild().getNodeValue());
			    					}
		        				}
		        				else if (name.equalsIgnoreCase("products_price_without_taxs")) {
		        					if (nodito.hasChildNodes() == false) {
		        						product.set_products_price_without_taxs("");
			    					}
			    					else{
			    						product.set_products_price_without_taxs(nodito.getFirstChild().getNodeValue());
			    					}
		        				}
		        				else if (name.equalsIgnoreCase("products_image")) {
		        					if (nodito.hasChildNodes() == false) {
		        						product.set_products_image(0,"");
			    					}
			    					else{
			    						// The image URL is split into its parts and rebuilt with
			    						// the seven-argument URI constructor, which
			    						// percent-encodes illegal characters. For example, a path
			    						// "/a b.jpg" becomes "/a%20b.jpg". If either step throws,
			    						// a toast is shown and no image is set for this product.
			    						String url_img1 = nodito.getFirstChild().getNodeValue();
			    						try {
			    							URL url1 = new URL(url_img1);
			    							URI uri1;
											try {
												uri1 = new URI(url1.getProtocol(), url1.getUserInfo(), url1.getHost(), url1.getPort(), url1.getPath(), url1.getQuery(), url1.getRef());
												product.set_products_image(0,uri1.toURL().toString());
											} catch (URISyntaxException e) {
												funcions.cridar_toast("uri_error");
												e.printStackTrace();
											}
										} catch (MalformedURLException e) {
											funcions.cridar_toast("uri_error");
											e.printStackTrace();
										}	
			    					}
		        				}
		        				else if (name.equalsIgnoreCase("products_image_hq")) {
		        					// Same rebuilding as the low-resolution image, stored in the
		        					// separate high-quality slot that is chosen on Wi-Fi.
		        					if (nodito.hasChildNodes() == false) {
		        						product.set_products_image_hq("");
			    					}
			    					else{
			    						String url_img2 = nodito.getFirstChild().getNodeValue();
			    						try {
			    							URL url2 = new URL(url_img2);
											URI uri2;
											try {
												uri2 = new URI(url2.getProtocol(), url2.getUserInfo(), url2.getHost(), url2.getPort(), url2.getPath(), url2.getQuery(), url2.getRef());
												product.set_products_image_hq(uri2.toURL().toString());
											} catch (URISyntaxException e) {
												funcions.cridar_toast("uri_error");
												e.printStackTrace();
											}
										} catch (MalformedURLException e) {
											funcions.cridar_toast("uri_error");
											e.printStackTrace();
										}
			    					}
		        				}
		        				else if (name.equalsIgnoreCase("is_new")) {
		        					if (nodito.hasChildNodes() == false) {
		        						product.set_is_new("");
			    					}
			    					else{
			    						product.set_is_new(nodito.getFirstChild().getNodeValue());
			    					}
		        				}
		        				else if (name.equalsIgnoreCase("is_new_today")) {
		        					if (nodito.hasChildNodes() == false) {
		        						product.set_is_new_today("");
			    					}
			    					else{
			    						product.set_is_new_today(nodito.getFirstChild().getNodeValue());
			    					}
		        				}
		        				else if (name.equalsIgnoreCase("is_offer")) {
		        					if (nodito.hasChildNodes() == false) {
		        						product.set_is_offer("");
			    					}
			    					else{
			    						product.set_is_offer(nodito.getFirstChild().getNodeValue());
			    					}
		        				}
		        				else if (name.equalsIgnoreCase("comments")) {
		        					if (nodito.hasChildNodes() == false) {
		        						product.set_comments("");
			    					}
			    					else{
			    						product.set_comments(nodito.getFirstChild().getNodeValue());
			    					}
		        				}
		        				else if (name.equalsIgnoreCase("rating")) {
		        					if (nodito.hasChildNodes() == false) {
		        						product.set_rating("");
			    					}
			    					else{
			    						product.set_rating(nodito.getFirstChild().getNodeValue());
			    					}
		        				}
		        			}
		        			// The product is added even when some fields were absent from its ROW;
		        			// their setters were simply not called.
		        			productes.add(product);
		        		}
		        	}
		        	else{
		        		validacio = "no_element";
		        	}  
	        	}
        	}
            
            // The result is always null; onPostExecute reads validacio and productes instead.
            return null;
        }
        
        
        protected void onProgressUpdate(Void unused) {
        }

        @Override
        protected void onPostExecute(Void result) {
        	
        	// Runs on the UI thread after doInBackground, unless the task was cancelled.
        	if (validacio.equals("si")) {
        		// Parallel arrays sized to productes: index i in every array describes
        		// productes.get(i) and the row at position i.
        		String [] llista_noms_productes = new String [productes.size()];
        		String [] llista_imatges_productes = new String [productes.size()];
        		String [] llista_is_new = new String [productes.size()];
        		String [] llista_is_new_today = new String [productes.size()];
        		String [] llista_is_offer = new String [productes.size()];
        		String [] llista_products_qty = new String [productes.size()];
        		String [] llista_preus = new String [productes.size()];
        		String [] llista_preus_oferta = new String [productes.size()];
        		String [] llista_comments = new String [productes.size()];
        		String [] llista_rating = new String [productes.size()];
        		int [] llista_favoritos = new int [productes.size()];
        		boolean [] llista_fletxa_productes = new boolean [productes.size()];
        		// Low-resolution images unless connected through Wi-Fi
        		ConnectivityManager mConnectivity = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
    			NetworkInfo info = mConnectivity.getActiveNetworkInfo();
    			// Chooses image size by network: no active network or background data off gives
    			// low resolution, Wi-Fi gives high quality, and any other network type gives low
    			// resolution.
    			if (info == null || !mConnectivity.getBackgroundDataSetting()) {
    				conexio = true;
    			}
    			else{
    				int netType = info.getType();
    				if (netType == ConnectivityManager.TYPE_WIFI) {
    					conexio = false;
                	} else {
                		conexio = true;
                	}
    			}
            	for (int i=0;i<productes.size();i++){
            		llista_noms_productes[i] = productes.get(i).get_name(); 
            		if (conexio) {
            			llista_imatges_productes[i] = productes.get(i).get_products_image(0);
            		}
            		else{
            			llista_imatges_productes[i] = productes.get(i).get_products_image_hq();
            		}
            		// Every row gets its arrow flag set to true.
            		llista_fletxa_productes[i] = true;
            		llista_is_new[i] = productes.get(i).get_is_new();
            		llista_is_new_today[i] = productes.get(i).get_is_new_today();
            		llista_is_offer[i] = productes.get(i).get_is_offer();
            		llista_products_qty[i] = productes.get(i).get_products_qty();
            		llista_preus[i] = productes.get(i).get_products_price();
            		llista_preus_oferta[i] = productes.get(i).get_products_price_offer();
            		llista_comments[i] = productes.get(i).get_comments();
            		llista_rating[i] = productes.get(i).get_rating();
            		// The adapter reads -1 from this lookup as "not a favourite" and any other
            		// value as a favourite.
            		llista_favoritos[i] = Favoritos.buscar_ID(productes.get(i).get_products_id());
            	}
            	ListView listView = (ListView) findViewById(R.id.llista_products);
            	// The adapter takes its arguments by position, so view ids and arrays must stay in
            	// the order of the ImageAdapter constructor. Swapping two ints or two String
            	// arrays still compiles but binds the wrong views or data.
            	listView.setAdapter(new ImageAdapter(Novedades.this, R.layout.fila_producte_novedades, R.id.image_prod, R.id.image_prod_event, 
            			R.id.Image_fons_blanc, R.id.text_prod, R.id.text_preu, R.id.text_preu_oferta, R.id.image_fletxa, R.id.image_rating, R.id.image_favoritos, R.id.image_new_today, llista_imatges_productes, 
            			llista_noms_productes, llista_fletxa_productes, llista_is_new, llista_is_new_today, llista_is_offer,
            			llista_products_qty, llista_preus, llista_preus_oferta, llista_comments, llista_rating, llista_favoritos));
            	listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {			
    	            @Override
    	            public void onItemClick(AdapterView<?> adapter, View arg1, final int position, long arg3) {
    	            	// Opening the product sheet needs the network, so without a connection
    	            	// only a toast is shown.
    	            	if (funcions.checkInternetConnection() == false) {
    	            		funcions.cridar_toast("no_internet");
    	            	}
    	            	else{
    	            		// The clicked position indexes productes directly because the rows
    	            		// were built in list order.
    	            		String products_id = productes.get(position).get_products_id();
    	            		Intent myIntent = new Intent();
    	            		myIntent.setComponent(new ComponentName(Novedades.this, Fitxa_prod.class));
    	            		myIntent.putExtra("products_id", products_id);
    	            		// Opens the product sheet with the flags "oferta_dia"="no" and
    	            		// "similars"="si" alongside the product id.
    	            		myIntent.putExtra("oferta_dia", "no");
    	            		myIntent.putExtra("similars", "si");
    	            		startActivity(myIntent);
    	            	}
    	            }
    	         });
        	}
        	else if(validacio.equals("no")){
        		// Download or parse failure: only an error toast, and the list stays empty.
        		funcions.cridar_toast("xml_error");
        	}
        	else{
        		// "no_element": nothing was added to productes, so the layout is replaced by the
        		// empty-products screen.
        		if (productes.size() == 0 ) {
        			funcions.cridar_toast("no_element");
        			setContentView(R.layout.no_productes);
        		}
        	}
            // The dialog is dismissed whatever the outcome.
            pd.dismiss();
        }
    }
	
	@Override
	protected void onPause() {
		// A load that is still pending or running when the screen is left is abandoned: the dialog
		// is closed, the task cancelled and the activity finished. Returning later starts a new
		// activity and a new load.
		if (task != null){
			if (task.getStatus() != AsyncTask.Status.FINISHED) {
				pd.dismiss();
				task.cancel(true);
				finish();
			}
		}
		super.onPause();
	}
	
	@Override
	public void onDestroy(){
		// The loader exists only once the adapter was built, and the flag is set only once a row
		// was drawn, so the cache is cleared only when it was used.
		if (imatge_activat.equals("si")) {
			imageLoader.clearCache();
		}
		super.onDestroy();
	}

	/**
	 * Builds list rows from the parallel arrays made in onPostExecute. It keeps the view ids and
	 * reads each array at the row position, so all arrays must be at least as long as images2.
	 */
	public class ImageAdapter extends BaseAdapter {
		private Activity context;
		private String[] images2;
		private String[] items;
		private String[] is_new;
		private String[] is_new_today;
		private String[] is_offer;
		private String[] products_qty;
		private String[] preus;
		private String[] preus_oferta;
		private String[] rating;
		private int[] favoritos;
		private int layoutId;
		private int imageId;
		private int image_favoritos;
		private int textId;
		private int textId2;
		private int textId3;
		private int image_prod;
		private int image_prod_event;
		private int image_fons_blanc;
		private int image_rating;
		private int image_new_today;
 
		ImageAdapter(Activity context, int layoutId, int image_prod, int image_prod_event, int image_fons_blanc, int textId, int textId2, 
				int textId3, int imageId, int image_rating, int image_favoritos, int image_new_today, String[] images2, String[] items, boolean[] fletxa_productes, String[] is_new,
				String[] is_new_today, String[] is_offer, String[] products_qty, String[] preus, String[] preus_oferta, String[] comments, String[] rating, int[] favoritos) {
			this.context = context;
			this.images2 = images2;
			this.items = items;
			this.is_new = is_new;
			this.is_new_today = is_new_today;
			this.is_offer = is_offer;
			this.products_qty = products_qty;
			this.preus = preus;
			this.preus_oferta = preus_oferta;
			this.rating = rating;
			this.favoritos = favoritos;
 
			this.layoutId = layoutId;
			this.image_prod = image_prod;
			this.image_new_today = image_new_today;
			this.image_prod_event = image_prod_event;
			this.image_fons_blanc = image_fons_blanc;
			this.textId = textId;
			this.textId2 = textId2;
			this.textId3 = textId3;
			this.imageId = imageId;
			this.image_rating = image_rating;
			this.image_favoritos = image_favoritos;
			// Sets the activity's shared loader, using the application context, so onDestroy can
			// clear its cache later.
			imageLoader=new ImageLoader(context.getApplicationContext(), 100);
		}
 
		@Override
		public int getCount() {
			// The row count comes from the image array, which onPostExecute sizes to productes
			// like all the other arrays.
			return images2.length;
		}
 
		@Override
		public Object getItem(int position) {
			// Rows carry no separate item object; the position itself is returned.
			return position;
		}
 
		@Override
		public long getItemId(int position) {
			return position;
		}
 
		@Override
		public View getView(int pos, View inView, ViewGroup parent) {
			LayoutInflater inflater = context.getLayoutInflater();
			// A new row is inflated on every call and inView is ignored. That keeps the removeView
			// calls below from affecting any other row.
			View row = inflater.inflate(layoutId, null);
			TextView label = (TextView)row.findViewById(textId);
			Mytextview label_preu = (Mytextview)row.findViewById(textId2);
			TextView label_preu_oferta = (TextView)row.findViewById(textId3);
			Typeface tf;
	    	// Both fonts are loaded from assets on every getView call.
	    	tf = Typeface.createFromAsset(getApplicationContext().getAssets(), "fonts/Roboto-Bold.ttf");
	    	label.setTypeface(tf);
	    	Typeface tf2;
	    	tf2 = Typeface.createFromAsset(getApplicationContext().getAssets(), "fonts/Helvetica_Neue.ttf");
			ImageView img = (ImageView) row.findViewById(image_prod);
			ImageView img2 = (ImageView) row.findViewById(image_prod_event);
			ImageView img3 = (ImageView) row.findViewById(image_favoritos);
			ImageView img4 = (ImageView) row.findViewById(image_new_today);
			ImageView img_fons = (ImageView) row.findViewById(image_fons_blanc);

			// Passes the URL chosen in onPostExecute, low or high quality, to the loader together
			// with this row's image view.
			imageLoader.DisplayImage(images2[pos], img, 98);
			// Marks the loader as used so onDestroy clears its cache.
			imatge_activat = "si";
			img_fons.setImageResource(R.drawable.prod_list_placeholder_blank);
			// Badge precedence is offer, then new, then none. On offer, the main label shows the
			// offer price and the second label shows the regular price struck through. For
			// example, price "20" and offer "15" give "€ 15" and a struck "€20".
			if (is_offer[pos].equals("1")) {
				img2.setImageResource(R.drawable.prod_descrip_offer);
				label_preu.setText("€ "+preus_oferta[pos]);
				label_preu_oferta.setPaintFlags(label_preu_oferta.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
				label_preu.setTypeface(tf2);
	        	label_preu_oferta.setText("€"+preus[pos]);
	        	
	        }
	        else if (is_new[pos].equals("1")) {
	        	// A new product that is not on offer shows only its regular price, and the second
	        	// price label is removed.
	        	img2.setImageResource(R.drawable.prod_descrip_new);
	        	((ViewGroup) label_preu_oferta.getParent()).removeView(label_preu_oferta);
	        	label_preu.setTypeface(tf2);
	        	label_preu.setText("€ "+preus[pos]);
	        }
	        else{
	        	((ViewGroup) img2.getParent()).removeView(img2);
	        	((ViewGroup) label_preu_oferta.getParent()).removeView(label_preu_oferta);
	        	// Neither offer nor new: the badge and the second price label are both removed,
	        	// leaving the regular price.
	        	label_preu.setTypeface(tf2);
	        	label_preu.setText("€ "+preus[pos]);
	        }
			
			// The "today" marker is removed only for exactly "0". Any other value, including "",
			// shows it.
			if (is_new_today[pos].equals("0")) {
				((ViewGroup) img4.getParent()).removeView(img4);
			}
			else{
				img4.setImageResource(R.drawable.hoy);
			}
			
			// -1 from the favourites lookup shows the "off" heart.
			if (favoritos[pos] == -1) {
				img3.setImageResource(R.drawable.prod_descrip_fav_off);
			}
			else{
				img3.setImageResource(R.drawable.prod_descrip_fav_on);
			}
			
			// Names of 175 characters or more are cut to their first 175 characters plus ".". For
			// example, a 200-character name shows as 176 characters, and so does one of exactly
			// 175.
			if (items[pos].length() < 175) {
				label.setText(items[pos]);
			}
			else{
				label.setText(items[pos].substring(0, 175)+".");
			}
			
			ImageView icon = (ImageView) row.findViewById(imageId);
			// Stock icon: "0", or any value that is not an optional minus sign followed by digits
			// (such as "" or "3.5"), shows no stock. Values below 5, including negatives, show low
			// stock, and 5 or more show in stock. For example, "4" gives low and "12" gives in
			// stock.
			if (products_qty[pos].equals("0") || !products_qty[pos].matches("-?\\d+")) {
				icon.setImageResource(R.drawable.prod_descrip_no_stock);
			}
			else{
				if (Integer.parseInt(products_qty[pos]) < 5) {
					icon.setImageResource(R.drawable.prod_descrip_min_stock);
				}
				else{
					icon.setImageResource(R.drawable.prod_descrip_stock);
				}	
			}
			
			ImageView estrelles = (ImageView) row.findViewById(image_rating);
			String rating_producte = rating[pos];
			// Only the exact strings "1" to "5" pick a star image. Anything else, such as "", "0"
			// or "4.5", shows zero stars.
			if (rating_producte.equals("1")) {
				estrelles.setImageResource(R.drawable.prod_descrip_1_stars);
			}
			else if (rating_producte.equals("2")) {
				estrelles.setImageResource(R.drawable.prod_descrip_2_stars);
			}
			else if (rating_producte.equals("3")) {
				estrelles.setImageResource(R.drawable.prod_descrip_3_stars);
			}
			else if (rating_producte.equals("4")) {
				estrelles.setImageResource(R.drawable.prod_descrip_4_stars);
			}
			else if (rating_producte.equals("5")) {
				estrelles.setImageResource(R.drawable.prod_descrip_5_stars);
			}
			else{
				estrelles.setImageResource(R.drawable.prod_descrip_0_stars);
			}

			return row;
		}
	}
}
