/*
 * Shows the user's saved favourite products as a list, refreshing each one's name, price, stock
 * and badges from the shop web service and dropping favourites the server no longer returns.
 * Favourites live in two places that must stay in step: the Favoritos collection and the "Shared"
 * preferences. In the preferences, entries are stored under Product_ID_favN, Product_name_favN and
 * Product_image_favN for N from 0 to Num_favoritos minus 1, with no gaps. onCreate and onResume
 * start AddTask, which builds the request from the favourite IDs and fetches and parses the XML in
 * the background, then reconciles the favourites and binds ImageAdapter in onPostExecute. Removing
 * one favourite, emptying them all or reloading from the menu changes the stored state and then
 * restarts this activity, so the list is rebuilt from scratch.
 */
package com.calvato.android;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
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
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Llistat_prod_favoritos extends Activity {
	Activity context;
	/**
	 * Favourites as reconciled for display; onPostExecute replaces it with the kept entries in
	 * Favoritos order, so a list position is also an index into Favoritos.
	 */
	private List<Product> productes_favoritos = new ArrayList<Product>();
	/**
	 * Products parsed from the server reply, in the reply's order; filled by doInBackground and
	 * afterwards only searched by products_id.
	 */
	private List<Product> productes = new ArrayList<Product>();
	private URL url;
	private Funcions_globals funcions = new Funcions_globals(this);
	private ProgressDialog pd;
	/**
	 * Outcome of the last fetch, read by onPostExecute: "si" means rows were parsed, "no" means no
	 * reply or unparsable XML, "no_element_borrat" means a reply with no ROW elements, and
	 * "no_element" means there were no favourites to ask about.
	 */
	private String validacio = "no_element";
	/**
	 * Set to "si" once a row has displayed an image, which tells onDestroy that imageLoader exists
	 * and has a cache to clear.
	 */
	private String imatge_activat = "no";
	private boolean conexio;
	/**
	 * 0 until the first onPause, then -1; onResume reloads only when it is -1, and onPreExecute
	 * picks the loading or updating message from it.
	 */
	private int savedPosition = 0;
	/**
	 * The running fetch, kept so onPause can cancel it.
	 */
	private AddTask task;
	/**
	 * Created by the ImageAdapter constructor, so it stays null until a non-empty list is bound.
	 */
	private ImageLoader imageLoader;
		
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);       
        // requestWindowFeature has to run before setContentView; the custom title layout is then
        // attached with setFeatureInt.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
	    setContentView(R.layout.favoritos_llista_productes);
	    getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titol_personalitzat_boto);
		
	    // Títol personalitzat
        TextView tv = (TextView)findViewById(R.id.text_titol);
        Typeface tf = Typeface.createFromAsset(getApplicationContext().getAssets(), "fonts/Roboto-Regular.ttf");
        tv.setTypeface(tf);
        tv.setText(getText(R.string.favoritos)); 
	    
        // View Analytics
        Tracker t = ((Globals) Llistat_prod_favoritos.this.getApplication()).getTracker(Globals.TrackerName.APP_TRACKER);
        // Reports a screen view named after the favourites title string.
        t.setScreenName(getText(R.string.favoritos).toString());
        t.enableAdvertisingIdCollection(true);
        t.send(new HitBuilders.AppViewBuilder().build());
        
        // Imatge títol
	    ImageView image_titol = (ImageView)findViewById(R.id.image_titol);
	    image_titol.setImageResource(R.drawable.icon_title);
        
	    // Botó vaciar
	    Button vaciar = (Button) findViewById(R.id.boto_titol);
	    Typeface tf2 = Typeface.createFromAsset(getApplicationContext().getAssets(), "fonts/Roboto-Bold.ttf");
	    vaciar.setTypeface(tf2);
	    vaciar.setText(getText(R.string.vaciar));
	    // Empties every favourite: removes each indexed key while Favoritos still reports the old
	    // count, which is why Favoritos.vaciar() runs after the commit, then relaunches this
	    // activity with its own intent so a fresh AddTask draws the empty state.
	    vaciar.setOnClickListener(new View.OnClickListener() {	
			public void onClick(View v) {
				SharedPreferences sharedPreferences = getSharedPreferences("Shared", Context.MODE_PRIVATE);
	        	SharedPreferences.Editor editor = sharedPreferences.edit();
				for (int i=0; i<Favoritos.get_num_files(); i++) {	
					editor.remove("Product_ID_fav"+i);
					editor.remove("Product_name_fav"+i);
					editor.remove("Product_image_fav"+i);
				}
	        	editor.putInt("Num_favoritos", 0);
	        	editor.commit();
				
	        	Favoritos.vaciar();
				
				startActivity(getIntent());
				finish();
			}
		});
	    
	    // First load; onResume skips loading at this point because savedPosition is still 0.
	    task = new AddTask();
	    task.execute();			 	
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// Qwerty mode makes the letter shortcuts below apply; item IDs 0, 1 and 2 are the cases
		// matched in onOptionsItemSelected.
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
		return true;
	}
	
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean resultado = true;
		
		switch (item.getItemId()) {
		case 0:
			// CLEAR_TOP with SINGLE_TOP closes the screens above the home activity and reuses it instead of stacking a new one.
			Intent startMain = new Intent(this, CalvatoActivity.class);
			startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(startMain);
			finish();
		break;
		// Reload: starts a new instance of this activity and finishes the current one, which
		// fetches everything again.
		case 1:
			Intent intent = new Intent();
			intent.setComponent(new ComponentName(Llistat_prod_favoritos.this, Llistat_prod_favoritos.class));
			startActivity(intent);
			finish();
		break;
		// Opens the cart on top without finishing, so Back returns to this list.
		case 2:			
			Intent intent2 = new Intent();
			intent2.setComponent(new ComponentName(Llistat_prod_favoritos.this, Llistat_prod_carrito.class));
			startActivity(intent2);
		break;
		default:
			resultado= false;
		break;
		}
		return resultado;
	}
	
	/**
	 * Detaches the adapter only when a list was bound, and clears the image cache only when a row
	 * has used imageLoader, which is null until an adapter is built.
	 */
	public void onDestroy() {
		if (productes_favoritos.size() != 0) {
			ListView listView = (ListView) findViewById(R.id.llista_products_favoritos);
			listView.setAdapter(null);
		}
		if ( imatge_activat.equals("si") ) {
			imageLoader.clearCache();
		}		
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // Only the first press of Back finishes; the key event is still passed to the superclass.
	    if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
	    	finish();
	    }
	    return super.onKeyDown(keyCode, event);
	}
		
    /**
     * Marks the screen as paused so the next onResume reloads with the updating message. If a
     * fetch is still running, it dismisses the dialog, cancels the task and closes the activity
     * rather than leaving a half-built list.
     */
    protected void onPause(){
    	savedPosition = -1;
        
        if ( task != null && task.getStatus() !=  (AsyncTask.Status.FINISHED) ) {
        	// Cancelar el tasque
 			pd.dismiss();
 			task.cancel(true);
 			
 			finish();
        }
        
        super.onPause();
    }
		
	public void onResume(){
		super.onResume();
	    // Skipped on the first resume after onCreate, which already started a fetch; after any
	    // pause the list is fetched again when there is a connection, otherwise only a toast is
	    // shown and the current list stays.
	    if (savedPosition == -1) {
	    	conexio = funcions.checkInternetConnection();
	    	
	    	if (! conexio) {
	    		funcions.cridar_toast("no_internet");	    		
			} 
	    	else {
				task = new AddTask();
				task.execute();	
	    	}
	    }	
	}
	  
	/**
	 * Binds the parallel string arrays to favourite rows; every array is indexed by the same list
	 * position, and the int arguments are the row layout and the view IDs inside it.
	 */
	public class ImageAdapter extends BaseAdapter {
		private Activity context;
		private String[] images2;
		private String[] items;
		private String[] preus;
		private String[] preus_oferta;
		private String[] is_new;
	    private String[] is_offer;
	    private String[] stock;
		private int layoutId;
		private int image_prod;
		private int image_prod_event;
		private int textId;
		private int imageId;
		private int text_preu;
		private int text_preu_oferta;
		private int text_stock;
		private int imageX;
		
		ImageAdapter(Activity context, int layoutId, int image_prod, int image_prod_event, int textId, int imageId, int imageX, int text_preu, int text_preu_oferta, int text_stock, String[] images2, String[] items, String[] is_new, String[] is_offer, String[] preus, String[] preus_oferta, boolean[] arrows, String[] stock) {
			this.context = context;
			this.images2 = images2;
			this.items = items;
			this.is_new = is_new;
		 	this.is_offer = is_offer;
		 	this.preus = preus;
		 	this.stock = stock;
		 	this.preus_oferta = preus_oferta;
			this.layoutId = layoutId;
			this.image_prod = image_prod;
			this.image_prod_event = image_prod_event;
			this.textId = textId;
			this.imageId = imageId;
			this.text_preu = text_preu;
			this.text_preu_oferta = text_preu_oferta;
			this.text_stock = text_stock;			
			this.imageX = imageX;
			
			// Assigns the activity's imageLoader field, which onDestroy later uses, rather than a
			// field of the adapter.
			imageLoader = new ImageLoader(context.getApplicationContext(), 80); 
		}

		public int getCount() {
			// Row count is the length of the image array.
			return images2.length;
		}

		public Object getItem(int position) {
			// Items are identified only by position; click handlers read the product from
			// productes_favoritos instead.
			return position;
		}

		public long getItemId(int position) {
			return position;
		}
					
		/**
		 * Inflates a fresh row on every call without reusing convertView, then fills it from each
		 * array at pos.
		 */
		public View getView(final int pos, View convertView, ViewGroup parent) {
			LayoutInflater inflater = context.getLayoutInflater();
			View row = inflater.inflate(layoutId, null);
		 	Typeface tf = Typeface.createFromAsset(getApplicationContext().getAssets(), "fonts/Roboto-Regular.ttf");
		 	Typeface tf2 = Typeface.createFromAsset(getApplicationContext().getAssets(), "fonts/Roboto-Bold.ttf");
					
			TextView label = (TextView) row.findViewById(textId);
			TextView label_preu = (TextView) row.findViewById(text_preu);
			TextView label_preu_oferta = (TextView) row.findViewById(text_preu_oferta);
			TextView label_stock = (TextView) row.findViewById(text_stock);
			
		 	label.setTypeface(tf);
			label_preu.setTypeface(tf2);
			label_stock.setTypeface(tf2);
			label_preu_oferta.setTypeface(tf2);
			
			final int posicio = pos;
			
			Button iconX = (Button) row.findViewById(imageX);
			// Removes this favourite from storage and Favoritos, saves the new count and
			// relaunches this activity with its own intent so the list and positions are rebuilt.
			iconX.setOnClickListener(new View.OnClickListener() {			
				public void onClick(View v) {
					SharedPreferences sharedPreferences = getSharedPreferences("Shared", Context.MODE_PRIVATE);
		        	SharedPreferences.Editor editor = sharedPreferences.edit();
					// Shifts each later entry's keys down one slot, reading Favoritos before
					// eliminar_producte changes its indices; e.g. with 3 favourites and posicio 0,
					// slot 0 gets entry 1, slot 1 gets entry 2, slot 2 is removed and
					// Num_favoritos becomes 2.
					for (int j = posicio; j < Favoritos.get_num_files() - 1; j++) {	
						editor.putString("Product_ID_fav"+j, Favoritos.get_producte(j+1).get_products_id());
						editor.putString("Product_name_fav"+j, Favoritos.get_producte(j+1).get_name());
						editor.putString("Product_image_fav"+j, Favoritos.get_producte(j+1).get_products_image(0));
					}
					editor.remove("Product_ID_fav"+(Favoritos.get_num_files()-1));
					editor.remove("Product_name_fav"+(Favoritos.get_num_files()-1));
					editor.remove("Product_image_fav"+(Favoritos.get_num_files()-1));
		        	
					Favoritos.eliminar_producte(posicio);
					
					editor.putInt("Num_favoritos", Favoritos.get_num_files());
		        	editor.commit();
					
					startActivity(getIntent());
					finish();
				}
			});
			
			ImageView img = (ImageView) row.findViewById(image_prod);
			ImageView img2 = (ImageView) row.findViewById(image_prod_event);		
			// Images are requested at size 80, the same size the loader was built with.
			imageLoader.DisplayImage(images2[pos], img, 80);
			imatge_activat = "si";

			label.setText(items[pos]);

			// The singular unit text is used only when the stock string is exactly "1"; "0" and
			// every other value get the plural.
			if ( stock[pos].equals("1") ) {
				label_stock.setText( stock[pos] + " " + getText(R.string.unidad) );
			}
			else {
				label_stock.setText( stock[pos] + " " + getText(R.string.unidades) );
			}
			
			// Offer is tested before new, so a product flagged as both shows the offer badge and
			// prices. Offer rows strike through the normal price and show the offer price beside
			// it; other rows remove the views they do not use from the row.
			if ( is_offer[pos].equals("1") ) {			
				// Es producte en oferta 
				img2.setImageResource(R.drawable.prod_descrip_offer);
				label_preu_oferta.setText("  \u20ac" + preus_oferta[pos]);
				label_preu.setPaintFlags(label_preu.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
			}
			else if ( is_new[pos].equals("1") ) {
				// Es producte nou
				img2.setImageResource(R.drawable.prod_descrip_new);
				((ViewGroup) label_preu_oferta.getParent()).removeView(label_preu_oferta);
			}
			else {
				// No es ni promoció ni nou 
				((ViewGroup) img2.getParent()).removeView(img2);
				((ViewGroup) label_preu_oferta.getParent()).removeView(label_preu_oferta);
			}
			
			// The normal price is shown on every row; on offer rows it keeps the strike-through
			// set above.
			label_preu.setText("\u20ac" + preus[pos]);
			ImageView img3 = (ImageView) row.findViewById(imageId);
			img3.setImageResource(R.drawable.cat_accessory_disclose);
			
			return (row);
		}
	}
	
	/**
	 * Runs the fetch: onPreExecute on the UI thread shows a cancelable dialog, doInBackground
	 * fills productes_favoritos and productes and sets validacio, and onPostExecute acts on
	 * validacio and dismisses the dialog.
	 */
	class AddTask extends AsyncTask<Void, Integer, Void> {
			    
		protected void onPreExecute() {
			// The first load shows the loading message; a reload after a pause shows the updating
			// message.
			if (savedPosition == 0) {
		     	pd = new MyColorDialog.Builder(Llistat_prod_favoritos.this, R.style.RedAlertDialogTheme)
							.setMessage(getText(R.string.cargando))	
							.create();	     	  	
		     	}
		    else {
		     	pd = new MyColorDialog.Builder(Llistat_prod_favoritos.this, R.style.RedAlertDialogTheme)
							.setMessage(getText(R.string.actualizando))	
							.create();
		     	}
		    	
	     	pd.setCancelable(true);
	     	pd.setCanceledOnTouchOutside(false);
	     	
	 		// Cancelling the dialog with Back stops the task and leaves the screen; touching
	 		// outside the dialog does nothing.
	 		pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
	 	        public void onCancel(DialogInterface dialog) {
	 	           AddTask.this.cancel(true);
	 	           finish();
	 	        }
	 		});	 		
			pd.show();	   
			
			// Both lists are cleared before each run so a reload does not append to the previous
			// results.
			productes.clear();
			productes_favoritos.clear();
		}
	   
		protected Void doInBackground(Void... args) {
			// Copies the favourites out of Favoritos in stored order.
			Integer num_prods_favoritos =  Favoritos.get_num_files();
			
			for (int i=0; i<num_prods_favoritos; i++) {
				Product prod = Favoritos.get_producte(i);
				productes_favoritos.add(prod);
			}
			
			// Joins the IDs with underscores, e.g. IDs 12, 40 and 7 give "12_40_7_", and the
			// trailing underscore is cut below to "12_40_7". With no favourites the string stays
			// empty and no request is made.
			String prods_IDs = "";
			for (int i = 0; i < productes_favoritos.size(); i++) {
				prods_IDs += productes_favoritos.get(i).get_products_id() + "_";		
			}
			
			if  (! prods_IDs.equals("") ) {
		    	prods_IDs = prods_IDs.substring(0,prods_IDs.length() - 1);
			
		    	try {
					// The multi-argument URI constructor quotes any characters in the query that
					// are not legal in a URI.
					URI prod_uri = new URI("https", "store.shop.example", "/ws.php", "function=getInfoProducts&array_prods=" + prods_IDs, null);
					url = prod_uri.toURL();				
				} 
		    	catch (URISyntaxException e) {
					funcions.cridar_toast("uri_error");
					e.printStackTrace();
				} 
		    	catch (MalformedURLException e) {				
		    		funcions.cridar_toast("uri_error");
		    		e.printStackTrace();
				}			
		    	
		    	String xml_string = funcions.getXML(url.toString());			
				
				// A null reply and an unparsable document both mark the fetch as failed.
				if (xml_string == null){
		    		validacio = "no";
		    	}
				else {
					Document doc = funcions.XMLfromString(xml_string);
				
					if (doc == null){
						validacio = "no";
					}
					else {
						// Each ROW element is one product; a reply without any means none of the
						// requested favourites exist on the server.
						NodeList nl = doc.getElementsByTagName("ROW");
						validacio = "si";
						
						if ( nl.getLength() != 0 ) {
							// Es mostra la informació retornada
							for (int i = 0; i < nl.getLength(); i++) {
								Product prod = new Product();
								Node n = nl.item(i);
								
								NodeList child = n.getChildNodes();
					            
					            // Child elements are matched by name, ignoring case, and text
					            // nodes or unknown names fall through. An empty element stores an
					            // empty string; otherwise the value is the first child's text.
					            for (int y = 0; y < child.getLength(); y++) {
					                Node node=child.item(y);
					                String nodeName = node.getNodeName();           
					                
					                if (nodeName.equalsIgnoreCase("object_type")) {
					                	if (!node.hasChildNodes()) {
					                		prod.set_object_type("");
					                	}
					                	else {
					                		prod.set_object_type(node.getFirstChild().getNodeValue());
					                	}	
									}
					                else if (nodeName.equalsIgnoreCase("name")) {
					                	if (!node.hasChildNodes()) {
					                		prod.set_name("");
					                	}
					                	else {
					                		prod.set_name(node.getFirstChild().getNodeValue());
					                	}	
									} 
					                else if (nodeName.equalsIgnoreCase("category_id")) {
					                	if (!node.hasChildNodes()) {
					                		prod.set_category_id("");
					                	}
					                	else {
					                		prod.set_category_id(node.getFirstChild().getNodeValue());
					                	}	
									}
					                else if (nodeName.equalsIgnoreCase("products_id")) {
					                	if (!node.hasChildNodes()) {
					                		prod.set_products_id("");
					                	}
					                	else {
					                		prod.set_products_id(node.getFirstChild().getNodeValue());
					                	}	
									}
					                else if (nodeName.equalsIgnoreCase("products_model")) {
					                	if (!node.hasChildNodes()) {
					                		prod.set_products_model("");
					                	}
					                	else {
					                		prod.set_products_model(node.getFirstChild().getNodeValue());
					                	}	
									}
					                else if (nodeName.equalsIgnoreCase("products_qty")) {
					                	if (!node.hasChildNodes()) {
					                		prod.set_products_qty("");
					                	}
					                	else {
					                		prod.set_products_qty(node.getFirstChild().getNodeValue());
					                	}	
									}
					                else if (nodeName.equalsIgnoreCase("products_price")) {
					                	if (!node.hasChildNodes()) {
					                		prod.set_products_price("");
					                	}
					                	else {
					                		prod.set_products_price(node.getFirstChild().getNodeValue());
					                	}	
									}
					                else if (nodeName.equalsIgnoreCase("products_price_offer")) {
					                	if (!node.hasChildNodes()) {
					                		prod.set_products_price_offer("");
					                	}
					                	else {
					                		prod.set_products_price_offer(node.getFirstChild().getNodeValue());
					                	}	
									}
					                else if (nodeName.equalsIgnoreCase("products_price_without_taxs")) {
					                	if (!node.hasChildNodes()) {
					                		prod.set_products_price_without_taxs("");
					                	}
					                	else {
					                		prod.set_products_price_without_taxs(node.getFirstChild().getNodeValue());
					                	}	
									}
					                else if (nodeName.equalsIgnoreCase("products_image")) {
					                	if (!node.hasChildNodes()) {
					                		prod.set_products_image(0, "");
					                	}
					                	else {
					                		// The image URL is split and rebuilt through the
					                		// multi-argument URI constructor so characters such as
					                		// spaces are percent-encoded; e.g. a path "/img/red
					                		// shoe.jpg" becomes "/img/red%20shoe.jpg". If parsing
					                		// fails, the image is left unset and a toast is shown.
					                		String foto = node.getFirstChild().getNodeValue();
					                		
					        		    	try {
												URL url2 = new URL(foto);
												URI uri = new URI(url2.getProtocol(), url2.getUserInfo(), url2.getHost(), url2.getPort(), url2.getPath(), url2.getQuery(), url2.getRef());
												prod.set_products_image(0, uri.toURL().toString());
											} 
					        		    	catch (URISyntaxException e) {
					        		    		funcions.cridar_toast("uri_error");
												e.printStackTrace();
											} 
					        		    	catch (MalformedURLException e) {
												funcions.cridar_toast("uri_error");
												e.printStackTrace();
											}	
					                	}	
									}
					                else if (nodeName.equalsIgnoreCase("is_new")) {
					                	if (!node.hasChildNodes()) {
					                		prod.set_is_new("");
					                	}
					                	else {
					                		prod.set_is_new(node.getFirstChild().getNodeValue());
					                	}	
									}
					                else if (nodeName.equalsIgnoreCase("is_offer")) {
					                	if (!node.hasChildNodes()) {
					                		prod.set_is_offer("");
					                	}
					                	else {
					                		prod.set_is_offer(node.getFirstChild().getNodeValue());
					                	}	
									}
					            }
								
								// Added even if some fields were absent; the matching that follows
								// uses only products_id.
								productes.add(prod);
							} 
						} 
						else {
							// Se ha borrado algún elemento
							validacio = "no_element_borrat";	
						} 
					}	
				}
			}
			else {
				// No favourites were stored, so there was nothing to request.
				validacio = "no_element";
			}
			return null;
		}
	    
		protected void onProgressUpdate(Void unused){			
		}

		protected void onPostExecute(Void result) {		
			if ( validacio.equals("si") ) {
				// Arrays are sized from the server rows but filled only for the kept favourites,
				// in Favoritos order.
				String[] llista_noms_productes = new String[productes.size()];
				String[] llista_imatges_productes = new String[productes.size()];
				String[] llista_is_new = new String[productes.size()];
				String[] llista_is_offer = new String[productes.size()];
				String[] llista_preus = new String[productes.size()];
				String[] llista_preus_oferta = new String[productes.size()];
				String[] llista_stock = new String[productes.size()];
				boolean[] llista_fletxa_productes = new boolean[productes.size()];
				
				List<Product> productes_favoritos_temp = new ArrayList<Product>();
				
				// Each favourite is looked up by ID in the server rows; a kept entry takes the
				// server's product, so names, prices and stock come from the reply rather than
				// from storage.
				for (int i=0; i<productes_favoritos.size(); i++){
					boolean trobat = false;
					int x = 0;
					
					// When a match sets trobat, x is still incremented once before the condition
					// ends the loop, so the match is at x-1; e.g. a match at index 2 leaves x at
					// 3.
					for (x=0; x<productes.size() && !trobat; x++) {
						if ( productes_favoritos.get(i).get_products_id().equals(productes.get(x).get_products_id()) ) {
							trobat = true;
						}
					}
					
					// The server returned no row for this favourite ID, so it is dropped from
					// storage and from Favoritos. The stored ID, name and image keys are shifted down here.
					// Earlier removals shift Favoritos, where it now comes right after the ones kept.
					if (!trobat) {	
						SharedPreferences sharedPreferences = getSharedPreferences("Shared", Context.MODE_PRIVATE);
			        	SharedPreferences.Editor editor = sharedPreferences.edit();
						// Example with stored A, B, C, D where A was kept and B is missing: the
						// start slot is 1, slot 1 gets C, slot 2 gets D, slot 3 is removed,
						// eliminar_producte(1) leaves A, C, D and the count becomes 3.
						for (int j = productes_favoritos_temp.size(); j < Favoritos.get_num_files() - 1; j++) {	
							editor.putString("Product_ID_fav"+j, Favoritos.get_producte(j+1).get_products_id());
							editor.putString("Product_name_fav"+j, Favoritos.get_producte(j+1).get_name());
							editor.putString("Product_image_fav"+j, Favoritos.get_producte(j+1).get_products_image(0));
						}
						
						editor.remove("Product_ID_fav"+(Favoritos.get_num_files()-1));
						editor.remove("Product_name_fav"+(Favoritos.get_num_files()-1));
						editor.remove("Product_image_fav"+(Favoritos.get_num_files()-1));
										
						Favoritos.eliminar_producte(productes_favoritos_temp.size());
						
						editor.putInt("Num_favoritos", Favoritos.get_num_files());
			        	editor.commit();					
						
						funcions.cridar_toast("no_existeix_favorito");
					}
					else {
						productes_favoritos_temp.add(productes.get(x-1));
					}
				}
				
				// From here the list matches Favoritos one to one, which the remove button and
				// item clicks rely on.
				productes_favoritos.clear();
				productes_favoritos = productes_favoritos_temp;
								
				for (int i=0; i<productes_favoritos.size(); i++){
					llista_noms_productes[i]= productes_favoritos.get(i).get_name();
					llista_fletxa_productes[i] = true;	
					llista_imatges_productes[i]= productes_favoritos.get(i).get_products_image(0);
					llista_is_new[i]= productes_favoritos.get(i).get_is_new();
	                llista_is_offer[i]= productes_favoritos.get(i).get_is_offer();
	                llista_preus[i]= productes_favoritos.get(i).get_products_price();
	                llista_preus_oferta[i]= productes_favoritos.get(i).get_products_price_offer();
	                llista_stock[i]= productes_favoritos.get(i).get_products_qty();
				}
				
				// The Empty button lives in the custom title bar, which setContentView does not
				// replace, so it is removed separately before the empty layout is shown.
				if  ( productes_favoritos.size() == 0 ) {
					Button vaciar = (Button) findViewById(R.id.boto_titol);
					((ViewGroup) vaciar.getParent()).removeView(vaciar);
		        	
					setContentView(R.layout.no_productes_favoritos);
					
				}
				else {
					ListView listView = (ListView) findViewById(R.id.llista_products_favoritos);
					listView.setAdapter(new ImageAdapter(	Llistat_prod_favoritos.this, 
	                									R.layout.fila_producte_favoritos, 
	                									R.id.image_prod,
	                									R.id.image_prod_event,
	                									R.id.text_prod,
	                									R.id.image_fletxa,
	                									R.id.b_eliminar, 
	                									R.id.text_preu, 
	                									R.id.text_preu_oferta,
	                									R.id.text_stock,
	                									llista_imatges_productes, 
	                									llista_noms_productes,
	                									llista_is_new,
	                									llista_is_offer,
	                									llista_preus,
	                									llista_preus_oferta,
	                									llista_fletxa_productes,
	                									llista_stock));
					
					// Opening a product needs a connection; the position indexes
					// productes_favoritos, which lines up with the adapter's arrays.
					listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			        	public void onItemClick(AdapterView<?> parent, View view, int position, long arg) {
			        		conexio = funcions.checkInternetConnection();

			        		if (! conexio) {
			        	    	funcions.cridar_toast("no_internet");   	     		
			        		} 
			        		else {
			        			String products_id = productes_favoritos.get(position).get_products_id();
			        		
								Intent intent = new Intent();
			    			 	intent.setComponent(new ComponentName(Llistat_prod_favoritos.this, Fitxa_prod.class));
			    			 	intent.putExtra("products_id", products_id);
			    			 	intent.putExtra("oferta_dia", "no");
			    			 	intent.putExtra("similars", "si");
			    			 	startActivity(intent);
			        		}
			        	}
			        });
				}
			}
			else if  ( validacio.equals("no") ) {
				// Failed or unparsable reply: only a toast is shown, and the list stays unbound.
				funcions.cridar_toast("xml_error");
			}
			else if ( ! validacio.equals("no_element") ) {
								
				// Reached only for "no_element_borrat": the server knows none of the favourites,
				// so every stored key, the count and Favoritos are cleared as the Empty button
				// does, and the empty layout is shown.
				Button vaciar = (Button) findViewById(R.id.boto_titol);
				((ViewGroup) vaciar.getParent()).removeView(vaciar);
	        	
				setContentView(R.layout.no_productes_favoritos);
				
				SharedPreferences sharedPreferences = getSharedPreferences("Shared", Context.MODE_PRIVATE);
	        	SharedPreferences.Editor editor = sharedPreferences.edit();
				for (int i=0; i<Favoritos.get_num_files(); i++) {	
					   editor.remove("Product_ID_fav"+i);
					   editor.remove("Product_name_fav"+i);
					   editor.remove("Product_image_fav"+i);
				}
	        	editor.putInt("Num_favoritos", 0);
	        	editor.commit();
				
	        	Favoritos.vaciar();
				
	        	productes_favoritos.clear();
				funcions.cridar_toast("no_existeix_favorito");
			}
			else {
				// No favourites were stored: the empty layout is shown without touching storage.
				Button vaciar = (Button) findViewById(R.id.boto_titol);
				((ViewGroup) vaciar.getParent()).removeView(vaciar);
	        	
				setContentView(R.layout.no_productes_favoritos);
				
	        	productes_favoritos.clear();
			}
			
			// Dismissed on every outcome, after the screen has been updated.
			pd.dismiss();	 
		}
	}
}
