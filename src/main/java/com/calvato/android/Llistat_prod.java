/*
 * Shows a list of products fetched from the shop web service. The "busqueda" extra chooses between
 * a category listing with manufacturer, sort and stock filters and a free-text search. onCreate
 * copies the launching intent's extras, builds the request URL and starts AddTask, which downloads
 * and parses the XML off the main thread into the shared productes list and the validacio status
 * string. Back on the main thread it binds parallel per-field arrays to ImageAdapter, which draws
 * each row with price, badge, stock, rating and favourite icons. A tap opens the product sheet for
 * the same position in productes. The filter button and options menu relaunch screens with the
 * saved extras, and onPause closes the screen if a load is still running.
 */
package com.calvato.android;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.AsyncTask.Status;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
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

public class Llistat_prod extends Activity{
	
	private URL url;
	/**
	 * The single load for this screen; onPause checks its status to tell whether a load is still
	 * running.
	 */
	private AddTask task;
	/**
	 * Loading dialog created in AddTask.onPreExecute; execute runs onPreExecute at once on the
	 * main thread, so pd is set whenever task is.
	 */
	private ProgressDialog pd;
	/**
	 * Outcome of the load, written by doInBackground and read by onPostExecute: "si" when at least
	 * one ROW was parsed, "no" when the download or XML parse failed, "no_element" when the
	 * document held no ROW.
	 */
	private String validacio;
	/**
	 * Filled in document order by doInBackground; list position i is index i here, which the item
	 * click relies on.
	 */
	private List<Product> productes= new ArrayList<Product>();
	private Funcions_globals funcions=new Funcions_globals(Llistat_prod.this);
	/**
	 * Copies of the launching intent's extras, kept so the filter, refresh and product screens can
	 * be started with the same query.
	 */
	private String parent, busqueda="", text, manufacturer, ordenar, ordre, disponibilidad;
	/**
	 * Becomes "si" once any row has been drawn, which also means imageLoader exists; onDestroy
	 * reads it before clearing the image cache.
	 */
	private String imatge_activat="no";
	/**
	 * Created by the ImageAdapter constructor, so it stays null until a successful load binds the
	 * list.
	 */
	private ImageLoader imageLoader;
	Activity context;
	/**
	 * True when rows should use the smaller image URL, false on Wi-Fi where the high-quality URL
	 * is used; set in onPostExecute.
	 */
	private boolean conexio=false;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        
    	super.onCreate(savedInstanceState);
   		// The custom title must be requested before setContentView, and its layout applied with
   		// setFeatureInt after it, or the title layout is not used.
   		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.cataleg_llista_productes);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titol_personalitzat_boto);
       
       //Encastem el tipus de lletra del títol personalitzat
    	TextView tv = (TextView) findViewById(R.id.text_titol);
    	Typeface tf = Typeface.createFromAsset(getApplicationContext().getAssets(), "fonts/Roboto-Regular.ttf");
    	tv.setTypeface(tf);
    	tv.setText(getText(R.string.llistat_prod));
   
    	// Send a screen view when the Activity is displayed to the user.
        Tracker t = ((Globals) getApplication()).getTracker(Globals.TrackerName.APP_TRACKER);
        // The screen name sent with the view hit is the localized list title, so it follows the
        // device language.
        t.setScreenName(getText(R.string.llistat_prod).toString());
        // Enable Advertising ID collection
        t.enableAdvertisingIdCollection(true);
        t.send(new HitBuilders.AppViewBuilder().build());
    	ImageView ima= (ImageView) findViewById(R.id.image_titol);
    	ima.setImageResource(R.drawable.icon_title);
    	Button b_filtro=(Button)findViewById(R.id.boto_titol);
        // The filter button uses the bold face while the title text above uses the regular one.
        tf = Typeface.createFromAsset(getApplicationContext().getAssets(), "fonts/Roboto-Bold.ttf");
    	b_filtro.setTypeface(tf);
    	b_filtro.setText(getText(R.string.aplicar_filtro));
        //Obtenim les variables pasades per l'Intent
        Bundle bundle = this.getIntent().getExtras();  
        parent = bundle.getString("parent_id");
       	busqueda= bundle.getString("busqueda");
       	text = bundle.getString("text");
       	manufacturer= bundle.getString("manufacturer");
       	ordenar= bundle.getString("ordenar");
       	ordre= bundle.getString("ordre");
    	disponibilidad= bundle.getString("disponibilidad");
    	
    	//Si el cridem des d'una cerca treiem el botó de filtre    	
    	if (busqueda.equals("0")){    
    		((ViewGroup)b_filtro.getParent()).removeView(b_filtro);	
    		 //Creem la url
            try {
            	// Search mode drops the filter button and sends only the search text, encoded so
            	// that spaces, '&' and '=' stay part of it.
            	URI uri = new URI("http://shop.example/ws.php?function=getSearch&text="+Uri.encode(text)+"&android=1");
            	url = uri.toURL();
            	
            } catch (URISyntaxException e1) {
            	funcions.cridar_toast("uri_error");
            	e1.printStackTrace();
            } catch (MalformedURLException e1) {
            	funcions.cridar_toast("uri_error");
            	e1.printStackTrace();
    		}

    		
    	}
    	else {
	    	//Botó de filtre
	    	b_filtro.setOnClickListener(new OnClickListener() {
	    		public void onClick(View v) {
	    			Intent intent = new Intent();
	    			intent.setComponent(new ComponentName(Llistat_prod.this, Filtro.class));
	    			intent.putExtra("parent_id", parent);
	    			intent.putExtra("busqueda", "NO");
	        		intent.putExtra("manufacturer", manufacturer);
	        		intent.putExtra("ordenar", ordenar);
	        		intent.putExtra("ordre", ordre);
	        		intent.putExtra("disponibilidad", disponibilidad);

	    			startActivity(intent);
	    			finish();
	    		}
	    	});
	        
	        //Creem la url
	        try {
	        	// The multi-argument URI constructor percent-quotes illegal characters such as
	        	// spaces in the query but keeps '&' and '=' as separators; values are joined as
	        	// they are, so a null extra becomes the text "null", and category 12 with
	        	// manufacturer 0 gives category_id=12&manufacturers_id=0.
	        	URI uri = new URI("http",
	        		"shop.example",
	        		"/ws.php",
	        		"function=getProducts&category_id="+parent+"&manufacturers_id="+manufacturer+"&sort="+ordenar+"&ts="+ordre+"&stockprod="+disponibilidad,
	        		null);
	        	url = uri.toURL();
	        } catch (URISyntaxException e1) {
	        	funcions.cridar_toast("uri_error");
	        	e1.printStackTrace();
	        } catch (MalformedURLException e1) {
	        	funcions.cridar_toast("uri_error");
	        	e1.printStackTrace();
			}
    	}
        // The task runs once per activity instance, so productes is filled only once; refresh
        // relaunches the activity instead of rerunning the task.
        task = new AddTask();
        task.execute();
    }
    
    @Override
    protected void onPause() {
        // Leaving the screen mid-load dismisses the dialog, cancels the download and finishes the
        // activity, so returning never shows a half-filled list; after a finished load the screen
        // is kept.
        if(task!=null && task.getStatus()!=Status.FINISHED){
        	pd.dismiss();
        	task.cancel(true);
        	Llistat_prod.this.finish();
        }
        super.onPause();
    }
    
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

    	super.onCreateOptionsMenu(menu);
    	// Qwerty mode makes the alphabetic shortcuts i, a and c the keys that trigger these items.
    	menu.setQwertyMode(true);

    	// The ids 0, 1 and 2 given to these items are the cases matched in onOptionsItemSelected.
    	MenuItem mnu1 =menu.add(0, 0, 0, getText(R.string.inicio));
    	mnu1.setAlphabeticShortcut('i');
    	mnu1.setIcon(R.drawable.icon_home);

    	MenuItem mnu2 =menu.add(0, 1, 1, getText(R.string.actualizar));
    	mnu2.setAlphabeticShortcut('a');
    	mnu2.setIcon(R.drawable.icon_actualizar);
    	
    	MenuItem mnu3 =menu.add(0, 2, 2, getText(R.string.carrito));
    	mnu3.setAlphabeticShortcut('c');
    	mnu3.setIcon(R.drawable.icon_carrito);

    	return true;

	}
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

    	// Handle item selection
    	switch (item.getItemId()) {
    	case 0:
    		Intent startMain = new Intent(this, CalvatoActivity.class);
    		// CLEAR_TOP with SINGLE_TOP closes the screens above the home screen and reuses it
    		// instead of stacking a second copy.
    		startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    		startActivity(startMain);
    		finish();
    		return true;
    	// Refresh starts this activity again with all saved extras, including the search text, and
    	// finishes the current one, so a new AddTask reloads the list.
    	case 1:
    		Intent intent= new Intent();
    		intent.setComponent(new ComponentName(this, Llistat_prod.class));
			intent.putExtra("parent_id", parent);
			intent.putExtra("busqueda", busqueda);
    		intent.putExtra("manufacturer", manufacturer);
    		intent.putExtra("ordenar", ordenar);
    		intent.putExtra("text", text);
    		intent.putExtra("ordre", ordre);
    		intent.putExtra("disponibilidad", disponibilidad);
    		startActivity(intent);
    		finish();
    		return true;

    	// The cart opens on top without finishing this screen, so back returns to the list.
    	case 2:
    		Intent intent2 = new Intent();
        	intent2.setComponent(new ComponentName(Llistat_prod.this, Llistat_prod_carrito.class));
        	startActivity(intent2);
        	return true;

    	default:
    		return false;
    	}
	}
    
    
    /**
     * onPreExecute shows a cancellable dialog, doInBackground fills productes and validacio, and
     * onPostExecute binds the list or reports the error, dismissing the dialog in every outcome.
     */
    class AddTask extends AsyncTask<Void, Integer, Void>{

    	//DEFINEIX EL PRE EXECUTE
    	@Override
    	protected void onPreExecute() {
    		
    		pd = new MyColorDialog.Builder(Llistat_prod.this, R.style.RedAlertDialogTheme).setMessage(getText(R.string.cargando)).create();
    		pd.setCancelable(true);
    		pd.setCanceledOnTouchOutside(false);
    		
    		// Cancelling the dialog with back cancels the task and closes the screen, the same as
    		// onPause.
    		pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
				public void onCancel(DialogInterface dialog) {
					AddTask.this.cancel(true);
					Llistat_prod.this.finish();
				}
			});
    		
    		pd.show();
    	}
    	
		//DEFINEIX EL DO IN BACKGROUND
		@Override 
		protected Void doInBackground(Void... unused) {
			
			//Fem crida al servidor web per obtenir les dades dels productes
			String xml = funcions.getXML(url.toString());
			
			// A null response counts as a failed load, the same as an unparseable document below.
			if (xml ==null){
				validacio="no";
			}
			else {
				//Creem el Document
				Document doc = funcions.XMLfromString(xml);
			
				//Si no ha estat possible crear el document XML invaldiarem la connexió
				if (doc == null) {
					validacio="no";
				}
				else {
					
					//Obtenim tots els elements amb etiqueta ROW
		            NodeList nodeList = doc.getElementsByTagName("ROW");
			            
		            // Set before the loop so a document with rows reports success; it becomes
		            // "no_element" when there is no ROW.
		            validacio="si";
		            
		            //Si hi ha elements recorrem tots els ROW
		            if (nodeList.getLength()!=0){

		            	// Each ROW yields one Product; its child elements are matched by name
		            	// ignoring case, and children with other names, such as whitespace text
		            	// nodes, are skipped.
		            	for (int i = 0; i < nodeList.getLength(); i++) {
			            	
		            		Product prod = new Product(); 
			            
		            		//Obtenim el node
		            		Node node = nodeList.item(i);
			            
		            		//Obtenim els nodes fills del node 
		            		NodeList nieto = node.getChildNodes();
		            	
		            		//Recorrem els nodes fills
		            		for (int j = 0; j < nieto.getLength(); j++) {
		            			
		            			//Obtenim el node
		            			Node eNode = nieto.item(j);

		            			//Segons el nom del node, el guardem al objecte
		            			String eName = eNode.getNodeName();

		            			// Every field follows this pattern: an empty element stores "",
		            			// otherwise the first child's text is used, so <name>Lamp</name>
		            			// stores "Lamp".
		            			if (eName.equalsIgnoreCase("object_type")) {

		            				if (!(eNode.hasChildNodes())){	
		            					prod.set_object_type("");
		            				}
		            				else {
		            					prod.set_object_type(eNode.getFirstChild().getNodeValue());
		            				}
		            			}
		            			else if (eName.equalsIgnoreCase("name")) {

		            				if (!(eNode.hasChildNodes())){	
		            					prod.set_name("");
		            				}
		            				else {
		            					prod.set_name(eNode.getFirstChild().getNodeValue());
		            				}
		            			}
		            			else if (eName.equalsIgnoreCase("category_id")) {

		            				if (!(eNode.hasChildNodes())){	
		            					prod.set_category_id("");
		            				}
		            				else {
		            					prod.set_category_id(eNode.getFirstChild().getNodeValue());
		            				}
		            			}
		            			else if (eName.equalsIgnoreCase("products_id")) {

		            				if (!(eNode.hasChildNodes())){	
		            					prod.set_products_id("");
		            				}
		            				else {
		            					prod.set_products_id(eNode.getFirstChild().getNodeValue());
		            				}
		            			}
		            			else if (eName.equalsIgnoreCase("products_model")) {

		            				if (!(eNode.hasChildNodes())){	
		            					prod.set_products_model("");
		            				}
		            				else {
		            					prod.set_products_model(eNode.getFirstChild().getNodeValue());
		            				}
		            			}
		            			else if (eName.equalsIgnoreCase("products_qty")) {

		            				if (!(eNode.hasChildNodes())){	
		            					prod.set_products_qty("");
		            				}
		            				else {
		            					prod.set_products_qty(eNode.getFirstChild().getNodeValue());
		            				}
		            			}
		            			else if (eName.equalsIgnoreCase("products_price")) {

		            				if (!(eNode.hasChildNodes())){	
		            					prod.set_products_price("");
		            				}
		            				else {
		            					prod.set_products_price(eNode.getFirstChild().getNodeValue());
		            				}
		            			}
		            			else if (eName.equalsIgnoreCase("products_price_offer")) {

		            				if (!(eNode.hasChildNodes())){	
		            					prod.set_products_price_offer("");
		            				}
		            				else {
		            					prod.set_products_price_offer(eNode.getFirstChild().getNodeValue());
		            				}
		            			}
		            			else if (eName.equalsIgnoreCase("products_price_without_taxs")) {

		            				if (!(eNode.hasChildNodes())){	
		            					prod.set_products_price_without_taxs("");
		            				}
		            				else {
		            					prod.set_products_price_without_taxs(eNode.getFirstChild().getNodeValue());
		            				}
		            			}
		            			else if (eName.equalsIgnoreCase("products_image")) {
		            				// Only index 0 of the product's image list is filled from this
		            				// response.
		            				int fila=0;
		            				if (!(eNode.hasChildNodes())){	
		            					prod.set_products_image(fila, "");
		            				}
		            				else {
		            					String add=eNode.getFirstChild().getNodeValue();
		            					try {
		            						// This local url shadows the activity's request URL
		            						// field, which stays unchanged.
		            						URL url = new URL(add);
		            							try {
		            								// Splitting the address and rebuilding it through
		            								// the seven-argument URI constructor percent-encodes
		            								// characters not allowed in a URI, so a path
		            								// /img/red lamp.jpg becomes /img/red%20lamp.jpg. On
		            								// either parse error the image field is left unset
		            								// and an error toast is requested.
		            								URI uri = new URI(url.getProtocol(),
		            										url.getUserInfo(),
		            										url.getHost(),
		            										url.getPort(),
		            										url.getPath(),
		            										url.getQuery(),
		            										url.getRef());
		            								prod.set_products_image(fila, uri.toURL().toString());
		            							} catch (URISyntaxException e1) {
		            								funcions.cridar_toast("uri_error");
		            								e1.printStackTrace();
		            							}	
		            					}catch (MalformedURLException e) {
		            						funcions.cridar_toast("uri_error");
		            						e.printStackTrace();
		            					}
		            				}
		            			}
		            			else if (eName.equalsIgnoreCase("products_image_hq")) {
		            				// The high-quality image address gets the same re-encoding as
		            				// products_image.
		            				if (!(eNode.hasChildNodes())){	
		            					prod.set_products_image_hq("");
		            				}
		            				else {
		            					String add=eNode.getFirstChild().getNodeValue();
		            					try {
		            						URL url=new URL(add);
		            						try {
		            							URI uri = new URI(url.getProtocol(),
		            									url.getUserInfo(),
		            									url.getHost(),
		            									url.getPort(),
		            									url.getPath(),
		            									url.getQuery(),
		            									url.getRef());
		            							prod.set_products_image_hq(uri.toURL().toString());
		            							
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
		            			else if (eName.equalsIgnoreCase("is_new")) {

		            				if (!(eNode.hasChildNodes())){	
		            					prod.set_is_new("");
		            				}
		            				else {
		            					prod.set_is_new(eNode.getFirstChild().getNodeValue());
		            				}
		            			}
		            			else if (eName.equalsIgnoreCase("is_offer")) {

		            				if (!(eNode.hasChildNodes())){	
		            					prod.set_is_offer("");
		            				}
		            				else {
		            					prod.set_is_offer(eNode.getFirstChild().getNodeValue());
		            				}
		            			}
		            			else if (eName.equalsIgnoreCase("comments")) {

		            				if (!(eNode.hasChildNodes())){	
		            					prod.set_comments("");
		            				}
		            				else {
		            					prod.set_comments(eNode.getFirstChild().getNodeValue());
		            				}
		            			}
		            			else if (eName.equalsIgnoreCase("rating")) {

		            				if (!(eNode.hasChildNodes())){	
		            					prod.set_rating("");
		            				}
		            				else {
		            					prod.set_rating(eNode.getFirstChild().getNodeValue());
		            				}
		            			}       			
		            		}
		            		// The product is added even when some of its fields failed to parse,
		            		// so positions stay aligned with the ROW order.
		            		productes.add(prod);
		            	}
	            	}
		            else {
		            	// A valid document with no ROW makes onPostExecute show the empty-list
		            	// layout.
		            	validacio="no_element";
		            }
				}
			}
			return null;
		}
	
		
		//DEFINEIX EL ON PROGRESS UPDATE
		protected void onProgressUpdate(Void unused){
		}
    
		//DEFINEIX EL ON POST EXECUTE
		@Override 
		protected void onPostExecute(Void unused) {
	   
			//Si la crida al servidor web ha estat correcte, van venir tots els registres...
			if (validacio.equals("si")){
				// These are parallel arrays, one per displayed field, each productes.size() long
				// and indexed by list position, because ImageAdapter reads every one by row
				// position.
				String[] llista_noms_productes= new String[productes.size()];
				String[] llista_imatges_productes= new String[productes.size()];
				String[] llista_is_new= new String[productes.size()];
				String[] llista_is_offer= new String[productes.size()];
				String[] llista_products_qty= new String[productes.size()];
				String[] llista_preus= new String[productes.size()];
				String[] llista_preus_oferta= new String[productes.size()];
				String[] llista_comments= new String[productes.size()];
				String[] llista_rating= new String[productes.size()];
				int[] llista_favoritos= new int[productes.size()];
				boolean[] llista_fletxa_productes= new boolean[productes.size()];
				
				
				//Comprovem de quina forma estem connectats
		        ConnectivityManager mConnectivity = (ConnectivityManager) Llistat_prod.this.getSystemService(CONNECTIVITY_SERVICE);
		    	NetworkInfo info = mConnectivity.getActiveNetworkInfo();
		    	// No active network, or background data turned off, is handled like mobile data:
		    	// conexio is true and the smaller image is picked, and only Wi-Fi switches to the
		    	// high-quality one.
		    	if ((info == null)||(!mConnectivity.getBackgroundDataSetting())) {
		        	conexio=true;
		        } else {
			    	
		        	int netType = info.getType();
		         
		        	if (netType == ConnectivityManager.TYPE_WIFI) {
		            	conexio = false;
		            } else {
		            	conexio=true;
		            }
		        }
							
				
				
				for (int i=0;i<productes.size(); i++){
					llista_noms_productes[i]=productes.get(i).get_name();
					if (conexio){
						llista_imatges_productes[i]=productes.get(i).get_products_image(0);
					}
					else {
						llista_imatges_productes[i]=productes.get(i).get_products_image_hq();
					}
					llista_fletxa_productes[i]=true;
					llista_is_new[i]=productes.get(i).get_is_new();
					llista_is_offer[i]=productes.get(i).get_is_offer();
					llista_products_qty[i]=productes.get(i).get_products_qty();
					llista_preus[i]=productes.get(i).get_products_price();
					llista_preus_oferta[i]=productes.get(i).get_products_price_offer();
					llista_comments[i]=productes.get(i).get_comments();
					llista_rating[i]=productes.get(i).get_rating();
					// The lookup result is stored as returned; the adapter treats -1 as not a
					// favourite and any other value as a favourite.
					llista_favoritos[i]=Favoritos.buscar_ID(productes.get(i).get_products_id());
				}
				ListView  listView = (ListView) findViewById(R.id.llista_products);
				listView.setAdapter(new ImageAdapter(Llistat_prod.this, R.layout.fila_producte, 
													R.id.image_prod, R.id.image_prod_event, R.id.Image_fons_blanc, 
													R.id.text_prod, R.id.text_preu, R.id.text_preu_oferta, 
													R.id.image_fletxa, R.id.image_rating, R.id.image_favoritos, 
													llista_imatges_productes, llista_noms_productes, llista_fletxa_productes, 
													llista_is_new, llista_is_offer, llista_products_qty, 
													llista_preus, llista_preus_oferta, llista_comments, 
													llista_rating, llista_favoritos));
				
		        listView.setOnItemClickListener(new OnItemClickListener() {
					
					// The clicked position indexes productes directly, which works because the
					// adapter rows follow the same order.
					public void onItemClick(AdapterView<?> personalitzat, View view, int posicion, long id) {
						// Without a connection only a toast is shown and no screen opens.
						if (!funcions.checkInternetConnection()){  
			        		funcions.cridar_toast("no_internet");  
			        	}  
			        	else {
						String products_id=productes.get(posicion).get_products_id();

			    		Intent intent= new Intent();
			        	intent.setComponent(new ComponentName(Llistat_prod.this, Fitxa_prod.class));
			        	intent.putExtra("products_id", products_id);
			        	intent.putExtra("oferta_dia", "no");
	        			// A product reached from a search asks the product sheet for similar
	        			// products; one reached from a category listing does not.
	        			if (busqueda.equals("0")){
	        				intent.putExtra("similars", "si");
	        			}
	        			else {
	        				intent.putExtra("similars", "no");
	        			}
			        	startActivity(intent);
			        	}
					}
				});	
		        
			}
			else if (validacio.equals("no")){
				//Mostrem l'error de l'XML
				funcions.cridar_toast("xml_error");
			} 
			else if (productes.size()==0){
				// Reached for "no_element"; the empty layout replaces the whole list screen.
				funcions.cridar_toast("no_element");
				setContentView(R.layout.no_productes);
			}
			// The dialog is dismissed after every outcome, including errors.
			pd.dismiss();
		}
	}
    
	    //Adaptar d'imatges
	  public class ImageAdapter extends BaseAdapter {
		  private int layoutId;
			private Activity context;
			private String[] images2;
			private String[] items;
			private String[] is_new, is_offer, products_qty, preus, preus_oferta, comments, rating;
			private int[] favoritos;
			private int textId, textId2, textId3, imageId, image_rating, image_prod, image_prod_event, image_favoritos, image_fons_blanc;
			  
		  /**
		   * Takes the row layout, the view ids inside it and the parallel data arrays, all
		   * expected to share images2's length. It also creates the activity's imageLoader, which
		   * onDestroy later clears.
		   */
		  ImageAdapter(Activity context, int layoutId, int image_prod, int image_prod_event, int Image_fons_blanc,
				  int textId, int textId2, int textId3, int imageId, int image_rating, int image_favoritos,
				  String[] images2, String[] items, boolean[] arrows,
				  String[] is_new, String[] is_offer, String[] products_qty, String[] preus, String[] preus_oferta, String[] comments, 
				  String[] rating, int[] favoritos) {
    	 			this.context = context;
    	 			this.images2 = images2;
    	 			this.items = items;   	 			
    	 			this.is_new = is_new;
	    	 		this.is_offer = is_offer;
	    	 		this.products_qty = products_qty;
	    	 		this.preus = preus;
	    	 		this.preus_oferta = preus_oferta;
    	 			this.comments = comments;
    	 			this.rating = rating;
    	 			this.favoritos = favoritos;
	    	 		this.layoutId = layoutId;
	    	 		this.image_prod = image_prod;
	    	 		this.image_prod_event = image_prod_event;
	    	 		this.image_fons_blanc=Image_fons_blanc;
	    	 		this.textId = textId;
	    	 		this.textId2 = textId2;
	    	 		this.textId3 = textId3;
	    	 		this.imageId = imageId;
	    	 		this.image_rating = image_rating;
	    	 		this.image_favoritos = image_favoritos;
	    	 		imageLoader = new ImageLoader(context.getApplicationContext(), 100);
		  }
    	 
		  /**
		   * The row count comes from the image array, so every other array must be at least this
		   * long.
		   */
		  public int getCount() {
			  return images2.length;
		  }

		  /**
		   * Returns the position itself rather than a product; the click handler maps it to
		   * productes.
		   */
		  public Object getItem(int position) {
			  return position;
		  }

		  public long getItemId(int position) {
			  return position;
		  }
		  
		  /**
		   * Each call inflates a new row and ignores convertView, so the removeView calls below
		   * change only this row and cannot carry over to another position.
		   */
		  public View getView(int pos, View convertView, ViewGroup parent) {
		
			  LayoutInflater inflater = context.getLayoutInflater();
			  View row = inflater.inflate(layoutId, null);
			// Creem l'objecte
			  TextView label = (TextView) row.findViewById(textId);
			  Mytextview label_preu = (Mytextview) row.findViewById(textId2);
			  TextView label_preu_oferta = (TextView) row.findViewById(textId3);
			  //Encastem el tipus de lletra del títol 
			  //Tipus de lletra, encastar des d'assets
			  Typeface tf = Typeface.createFromAsset(getApplicationContext().getAssets(),
					  "fonts/Roboto-Bold.ttf");
			  	  label.setTypeface(tf);
			  // The bold face goes on the name and this second face on the main price label.
			  Typeface tf2 = Typeface.createFromAsset(getApplicationContext().getAssets(),
						  "fonts/Helvetica_Neue.ttf");
				  
			  ImageView img = (ImageView) row.findViewById(image_prod);
			  ImageView img2 = (ImageView) row.findViewById(image_prod_event);
			  ImageView img3 = (ImageView) row.findViewById(image_favoritos);
			  ImageView img_fons = (ImageView) row.findViewById(image_fons_blanc);
			// Carreguem la imatge des del servidor
			  
			  imageLoader.DisplayImage(images2[pos], img, 98);
	          imatge_activat="si";
	          img_fons.setImageResource(R.drawable.prod_list_placeholder_blank);
			  
			  // The offer check comes first, so a product both on offer and new shows the offer
			  // badge: the offer price goes in the main label and the normal price is struck
			  // through, so offer "9,95" with price "12,50" shows "€ 9,95" and "€12,50".
			  if (is_offer[pos].equals("1")){
				  img2.setImageResource(R.drawable.prod_descrip_offer);
				  label_preu.setText("€ "+preus_oferta[pos]);
				  label_preu_oferta.setPaintFlags(label_preu_oferta.getPaintFlags()|Paint.STRIKE_THRU_TEXT_FLAG);
				  label_preu.setTypeface(tf2); 
				  label_preu_oferta.setText("€"+preus[pos]);
	        	
	        }
	        else if (is_new[pos].equals("1")){
	        		// New products keep the badge but drop the second price label, leaving only
	        		// the normal price.
	        		img2.setImageResource(R.drawable.prod_descrip_new);
	        		((ViewGroup)label_preu_oferta.getParent()).removeView(label_preu_oferta);
	        		label_preu.setTypeface(tf2);
	        		label_preu.setText("€ "+preus[pos]);

	        }
	        else {
	        	((ViewGroup)img2.getParent()).removeView(img2);
	            ((ViewGroup)label_preu_oferta.getParent()).removeView(label_preu_oferta);
	            label_preu.setTypeface(tf2);
	        	label_preu.setText("€ "+preus[pos]);
	        }
	        // Any value other than -1 counts as a favourite and shows the filled icon.
	        if (favoritos[pos]==-1){	        	
	        	img3.setImageResource(R.drawable.prod_descrip_fav_off);
	        }
	        else {
	        	img3.setImageResource(R.drawable.prod_descrip_fav_on);
	        }
	        
	        // Enviem el text de l'item que volem
	        if (items[pos].length()<175){	        
	        	// Names shorter than 175 characters show whole; longer ones, including exactly
	        	// 175, show the first 175 characters plus ".", so a 200-character name appears as
	        	// 176 characters.
	        	label.setText(items[pos]);
	        }
	        else {
	        	label.setText(items[pos].substring(0, 175)+ ".");
	        }
	        
	        // Enviem la imatge de l'estoc
	        ImageView icon = (ImageView) row.findViewById(imageId);     
	        // "0", or a quantity that is not a whole number (for example ""), shows no stock, any
	        // value below 5 (for example "3") shows low stock, and 5 or more shows in stock.
	        if (products_qty[pos].equals("0") || !products_qty[pos].matches("-?\\d+")){
	        	icon.setImageResource(R.drawable.prod_descrip_no_stock);
	        }
	        else if (Integer.parseInt(products_qty[pos])<5){
	        	icon.setImageResource(R.drawable.prod_descrip_min_stock);
	        }
	        else{
	        	icon.setImageResource(R.drawable.prod_descrip_stock);
	        }
	        //Enviem la imatge de les estrelles
	        ImageView estrelles = (ImageView) row.findViewById(image_rating);
	        // Only the exact strings "1" to "5" pick a star image; anything else, such as "", "0"
	        // or "4.5", shows zero stars.
	        String rating_producte=rating[pos];
	        
	        if (rating_producte.equals("1")){
	        	estrelles.setImageResource(R.drawable.prod_descrip_1_stars);
	        }
	        else if (rating_producte.equals("2")){
	        	estrelles.setImageResource(R.drawable.prod_descrip_2_stars);
	        }
	        else if (rating_producte.equals("3")){
	        	estrelles.setImageResource(R.drawable.prod_descrip_3_stars);
	        }
	        else if (rating_producte.equals("4")){
	        	estrelles.setImageResource(R.drawable.prod_descrip_4_stars);
	        }
	        else if (rating_producte.equals("5")){
	        	estrelles.setImageResource(R.drawable.prod_descrip_5_stars);
	        }
	        else {
	        	estrelles.setImageResource(R.drawable.prod_descrip_0_stars);
	        }
		  
		  return row;
		}
	  }
	  @Override
	  public void onDestroy() { 
		  // The flag is set only in getView, after the adapter constructor has created
		  // imageLoader, so the cache is cleared only when a list was drawn and the loader exists.
		  if(imatge_activat.equals("si")){
			  imageLoader.clearCache();
		  }
	      super.onDestroy();
	  } 
}
