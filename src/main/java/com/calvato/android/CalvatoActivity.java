/*
 * Drives the shop app's home screen: it wires each menu button to an activity launch, mostly
 * behind a connectivity check, restores the saved session, cart and favourites from the "Shared"
 * preferences, and shows unread-count badges. A background thread asks the web service for counts
 * since the last check, adds them to the stored counts and writes both the badges and the new
 * counts back. Logging in is a chain: the login dialog builds a URL in the shared url field,
 * AddTask checks the email and hashes the password, then AddTask2 performs the login and saves the
 * credentials. AddTask3 handles the password-reminder request the same way. Fields url, validacio,
 * user and the static dialog widgets are shared between these steps, so each task relies on the
 * step before it having set them.
 */
package com.calvato.android;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class CalvatoActivity extends Activity {

	/**
	 * Login dialog; kept in a field so AddTask2 can dismiss it after a successful login and the
	 * create-account button can close it.
	 */
	private static Dialog dlg;
	/**
	 * Password-reminder dialog, dismissed by AddTask3 only when the server answers "2".
	 */
	private static Dialog dlg2;
	/**
	 * Request URL shared between the click handlers that build it and the AsyncTasks that fetch
	 * it; each task reads whatever was last written, so a new URL has to be set before each
	 * execute.
	 */
	private URL url;
	/**
	 * Spinner inside the login dialog; looked up by OnLoguinClick, shown in AddTask.onPreExecute
	 * and hidden again whenever the login fails.
	 */
	private static ProgressBar load;
    /**
     * Accept button of the login dialog; kept disabled while either field is empty and while a
     * login request is running.
     */
    private static Button baceptar;
	/**
	 * Progress dialog shown by AddTask3 while the reminder request runs.
	 */
	private ProgressDialog pd;
	/**
	 * Search box; its IME send action clicks the search button.
	 */
	private TextView buscador;
	private static Button bcrear_cuenta;
	private static Button	recordar;
	/**
	 * nom and clau hold the email and plain password captured when accept is pressed, so the tasks
	 * use those values even if the dialog text changes later.
	 */
	private String nom;
	private String clau;
	/**
	 * Created by AddTask from the infologin reply and updated in place by AddTask2; AddTask2 reads
	 * it without creating it, so it must run after AddTask.
	 */
	private User user;
	/**
	 * "si" or "no" outcome of the last fetch-and-parse in AddTask, AddTask2 and AddTask3; AddTask2
	 * only ever sets it to "no", so otherwise it keeps the "si" left by AddTask.
	 */
	private String validacio = "si";
	/**
	 * Text of the result element from the reminder reply; reset to "" before each parse.
	 */
	private String result;
	private LinearLayout mLinearLayout;
	/**
	 * Set to -1 by onPause so onResume only refreshes the badges when coming back to the screen,
	 * not right after onCreate.
	 */
	private int savedPosition = 0;
	/**
	 * Helper supplying the connectivity check, toasts and XML fetching and parsing used
	 * throughout.
	 */
	private Funcions_globals funcions = new Funcions_globals(this);
	
	/**
	 * Newest badge counts as strings; they start at "0", are overwritten by the background fetch
	 * and by the badge arithmetic, and are reset to "0" when the matching section is opened.
	 */
	private String valor_blog = "0";
	private String valor_offer = "0";
	private String valor_novedades = "0";
	/**
	 * Set to "no" by processThread when the init reply is missing or unparsable, otherwise "si".
	 */
	private String valid = "si";

    
    View.OnClickListener no_internet = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			funcions.cridar_toast("no_internet");
		}
	};
			
    /**
     * Disables the account button before opening the dialog so a second tap cannot open another
     * one; the dialog's dismiss listener enables it again.
     */
    View.OnClickListener identificarse = new View.OnClickListener() {
 			
 			@Override
 			public void onClick(View v) {
 				if (!funcions.checkInternetConnection()){
 					funcions.cridar_toast("no_internet");
 				} else {
 					v.setEnabled(false);
 					OnLoguinClick(v);
 				} 				
 			}
 		};
 
    /**
     * Used once a user is logged in; the account screen handler checks connectivity itself.
     */
    View.OnClickListener micuenta = new View.OnClickListener() {
 			
 			@Override
 			public void onClick(View v) {
 				mi_cuenta();
 			}
 		};
 			
 	/**
 	 * The network handlers check connectivity first; without a connection they show the
 	 * no_internet toast and do nothing else.
 	 */
 	View.OnClickListener catalogo = new View.OnClickListener() {
 			
 		@Override
 		public void onClick(View v) {
 			if (!funcions.checkInternetConnection()){
				funcions.cridar_toast("no_internet");
			} else {
				OnCatalogoClick(v);
			}
 		}
 	};
 	        
   View.OnClickListener buscar_info = new View.OnClickListener() {
 			 			
 			 @Override
 			public void onClick(View v) {
 				if (!funcions.checkInternetConnection()){
 					funcions.cridar_toast("no_internet");
 				} else {
 					buscar_informacio(v);
 				}	
 			}
  };
 
   /**
    * The "blog" button clears the offer badge and opens the product sheet in daily-offer mode; see
    * OnBlog.
    */
   View.OnClickListener blog = new View.OnClickListener() {
  			 			
 			 @Override
 			public void onClick(View v) {
 				if (!funcions.checkInternetConnection()){
 					funcions.cridar_toast("no_internet");
 				} else {
 					OnBlog(v);
 				}	
 			}
   };
   
   View.OnClickListener noticias = new View.OnClickListener() {
    			 			
   			 @Override
   			public void onClick(View v) {
   				if (!funcions.checkInternetConnection()){
   					funcions.cridar_toast("no_internet");
   				} else {
   					OnBlog_noticias(v);
   				}	
   			}
   };
   
   View.OnClickListener notas_prensa = new View.OnClickListener() {
    			 			
   			 @Override
   			public void onClick(View v) {
   				if (!funcions.checkInternetConnection()){
   					funcions.cridar_toast("no_internet");
   				} else {
   					OnBlog_notas(v);
   				}	
   			}
   };

   
   View.OnClickListener carrito = new View.OnClickListener() {
			 			
			 @Override
			public void onClick(View v) {
				carrito();	
			}
		};  
   
   View.OnClickListener favoritos = new View.OnClickListener() {
			 			
			 @Override
			public void onClick(View v) {
				OnFavoritos();	
			}
		};
		
	View.OnClickListener informacion = new View.OnClickListener() {
				 			
		 @Override
		public void onClick(View v) {
			if (!funcions.checkInternetConnection()){
				funcions.cridar_toast("no_internet");
			} else {
				OnInformacionClick();
			}	
		}
	};
			
	View.OnClickListener soporte = new View.OnClickListener() {
					 			
	 @Override
	 public void onClick(View v) {
	 if (!funcions.checkInternetConnection()){
		 funcions.cridar_toast("no_internet");
	} else {
		 OnSoporteClick();
	 }	
 }
};
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        
        AppRater.app_launched(this);
        
        // Notification state in Globals starts empty each time this screen is created.
        Globals.set_notificacions("");
		Globals.set_num_notificacions(0);      
        
        //Oferta del dia i Nous productes
        processThread();   
        
		// processThread above runs off the UI thread and touches the badge views only through
		// runOnUiThread, after setContentView has made them available.
		final ImageButton bcuenta = (ImageButton)findViewById(R.id.bcuenta);
		final ImageButton bcatalogo = (ImageButton)findViewById(R.id.bcatalogo);
		final ImageButton bblog = (ImageButton)findViewById(R.id.bblog);
		final ImageButton bbuscar = (ImageButton)findViewById(R.id.buscar);
		final Button bprefs = (Button)findViewById(R.id.b_preferencias);
	 	final ImageButton bcarrito = (ImageButton)findViewById(R.id.bcarrito);
	 	final ImageButton bnoticias = (ImageButton)findViewById(R.id.bnoticias); 	
	 	final ImageButton bnotasprensa = (ImageButton)findViewById(R.id.bnotasprensa);
	 	final ImageButton bfavoritos = (ImageButton)findViewById(R.id.bfavoritos);
	 	final ImageButton bsoporte = (ImageButton)findViewById(R.id.bsoporte);
	 	final ImageButton binformacion = (ImageButton)findViewById(R.id.binformacion);	
	 	
	 	// Must run before the username check below, because it restores the Globals username from
	 	// preferences; without it a saved session would still show the login action.
	 	Load_preferences();
	 	
	 	//Borra totes les preferencies de l'usuari
	 	bprefs.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Clears every key in the "Shared" file, including saved credentials, cart,
				// favourites and badge counters, but leaves the in-memory Globals, cart and
				// favourites as they are until the next load.
				SharedPreferences prefs = getSharedPreferences("Shared", Context.MODE_PRIVATE);
				SharedPreferences.Editor edit = prefs.edit();
				edit.clear();
				edit.commit(); 
			}
		});
	 	
        //Comprobar usuario identificado o no
		 
      if (Globals.getUsername() == null){
			// A null username means no session, so the account button opens the login dialog;
			// otherwise it opens the account screen.
			bcuenta.setOnClickListener(identificarse); 
			
		} else {		
		 	bcuenta.setOnClickListener(micuenta);			 
		}

	 	
        // The same wiring is repeated in cerrar_sesion, which inflates the layout again; a newly
        // added button has to be wired in both places.
        bcatalogo.setOnClickListener(catalogo);
        bbuscar.setOnClickListener(buscar_info);
        bblog.setOnClickListener(blog);
        bcarrito.setOnClickListener(carrito);
        bnoticias.setOnClickListener(noticias);
        bnotasprensa.setOnClickListener(notas_prensa);
        bfavoritos.setOnClickListener(favoritos);
        binformacion.setOnClickListener(informacion);
        bsoporte.setOnClickListener(soporte);
        
     // Analytics
		
		Tracker t = ((Globals) getApplication()).getTracker(Globals.TrackerName.APP_TRACKER);
		
		// Set screen name.
		t.setScreenName(getText(R.string.app_name).toString());
		
		// Turns on advertising-ID collection for the Google Analytics tracker before the screen
		// view is sent.
		t.enableAdvertisingIdCollection(true);

		// Send a screen view.
		t.send(new HitBuilders.AppViewBuilder().build());
	
			
	  // mLinearLayout is the view that takes focus in onResume so the search box loses it.
	  buscador = (TextView)findViewById(R.id.buscador);
	  
      mLinearLayout = (LinearLayout) findViewById(R.id.linearLayout_focus);
      
      buscador.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			    boolean handled = false;
				
			        // Only the IME send action is handled; returning false for other actions
			        // leaves their default behaviour in place.
			        if (actionId == EditorInfo.IME_ACTION_SEND) {
			        	bbuscar.performClick();
			        	InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
			            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
			            handled = true;
			        }
			    return handled;
			}
	   });	   
  }

	/**
	 * Starts a plain thread that picks the "since" timestamp for the init request, fetches new
	 * blog, new-product and offer counts, then adds them to the stored counts on the UI thread and
	 * persists the sums. The previous timestamp is sent while the current time is stored, so each
	 * call asks for items since the last call.
	 */
	private void processThread () {
	    
        new Thread() {
            public void run() {
            	URL url = null;
                                
            	String ultima_entrada;
            	String ultima_blog;
            	String ultima_offer;
            	String ultima_novedades;
            	    	
            	SharedPreferences prefs = 
         				getSharedPreferences("Shared", Context.MODE_PRIVATE);
            		
            		// ultima_entrada is the timestamp of the previous check; it is null only
            		// before the first run or after the preferences were cleared.
            		ultima_entrada = prefs.getString("ultima_entrada", null);
            		ultima_blog = prefs.getString("ultima_blog", "0");
            		ultima_offer = prefs.getString("ultima_offer", "0");
            		ultima_novedades = prefs.getString("ultima_novedades", "0");
            		
            		// formattedDate is today as yyyy-MM-dd, used to build today's midnight
            		// timestamp.
            		Calendar c = java.util.Calendar.getInstance();
        			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        			String formattedDate = df.format(c.getTime());
        			
            		// On the first run the request uses today at 00:00:00, so only today's items
            		// are counted, and that midnight value is what gets stored.
            		if (ultima_entrada==null){
                       	SharedPreferences.Editor edit = prefs.edit();
                       	
                       	ultima_entrada = formattedDate+" 00:00:00";	
                       	
                       	edit.putString("ultima_entrada", ultima_entrada);
                       	edit.commit();
                    } else {
                    	SharedPreferences.Editor edit = prefs.edit();
                    	
                    	// s is the current time in the same yyyy-MM-dd kk:mm:ss layout as the
                    	// stored value.
                    	Date d = new Date();
                		CharSequence  s  =  DateFormat.format("yyyy-MM-dd kk:mm:ss", d.getTime());
                		
                		SimpleDateFormat formatoDelTexto = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss");
                		
                		  // If the stored text does not parse, d keeps the current time it was
                		  // constructed with.
                		  try {
            				d = formatoDelTexto.parse(ultima_entrada);
                		   } catch (ParseException e) {
                		    e.printStackTrace();
                		   }
            	            		 
    		                Date fechaActual = new Date();
    		                	           		
    		           		Calendar c1 = Calendar.getInstance();
    		           		c.setTime(fechaActual);
    		           		    		           		                    
    		           		fechaActual = c1.getTime();
    		           		
    		            	// A stored time at or after now is replaced by now in the request.
    		            	// Example: stored 18:00:00 while it is 17:30:00, so the request uses
    		            	// 17:30:00.
    		            	if (d.compareTo(fechaActual) >= 0) {
    		            		ultima_entrada = s.toString();
    		            	}
    		            	
    		            	// A stored value equal to today's midnight, as written on a first run,
    		            	// is likewise replaced by the current time in the request.
    		            	if (ultima_entrada.equals(formattedDate+" 00:00:00")){
    		            		ultima_entrada = s.toString();
    		            	}
    		        	
    		        	// The stored value always becomes the current time, whatever was sent, so
    		        	// the next check starts from this moment.
    		        	String ultima_entrada_actual = s.toString();
                    	
                    	edit.putString("ultima_entrada", ultima_entrada_actual);
                    	edit.commit();
                    }
            		
            		//Comprovar conexio servidor.
                    if (funcions.checkInternetConnection()){
            		//Conexio correcte, procedim a buscar les notificacions.
	            		try {
			    			// The multi-argument URI constructor quotes illegal query characters,
			    			// so the space between date and time in ultima_entrada is
			    			// percent-encoded.
			    			URI uri = new URI("http","ws.tienda.example", "/ws.php",
			    					"function=init&date=" + ultima_entrada + "&android=1",
			    					null);
			       			url = uri.toURL();
			    		} catch (URISyntaxException e) {
			    			e.printStackTrace();
			    		} catch (MalformedURLException e1) {
			    			e1.printStackTrace();
			    		}
	             		
	             		// Reached only when connected; without a connection the UI update below
	             		// still runs, using the stored counts with the fields left at "0" or at
	             		// their earlier values.
	             		String xml = funcions.getXML(url.toString());
	             		
		            	// A null reply or unparsable XML leaves the three counters unchanged and
		            	// marks valid as "no".
		            	if (xml==null){
			       			valid="no";
		            	} else {
		            	
				    		Document doc = funcions.XMLfromString(xml);
			            		    		
				    		if (doc==null){
			    				valid="no";
			    			} else {
			    		
			    			// Each ROW may carry blog, new_products and offer children; with
			    			// several ROWs the later values overwrite earlier ones, and an empty
			    			// element counts as "0".
			    			NodeList nodeList = doc.getElementsByTagName("ROW");
			    			valid="si";
		            		if (!(nodeList.getLength()==0)){
		    					              		   
						    // looping through all item nodes 
		    					for (int i = 0; i < nodeList.getLength(); i++) {
		    						Node ROW = nodeList.item(i);
		                    
		                       	        NodeList nodeList1 = ROW.getChildNodes();
		                       	                    
		                       	        for (int j = 0; j < nodeList1.getLength(); j++) {
		                       	        	           		                    
		                       	        	Node item1 = nodeList1.item(j);
		                       	        	
		                       	        	String name = item1.getNodeName();                          	    
		                       	        	
		                       		        // Node names are compared ignoring case, and the value
		                       		        // is taken from the element's first child only.
		                       		        if (name.equalsIgnoreCase("blog")) {
		                       	        		if (!item1.hasChildNodes()){
		                       	        			valor_blog = "0";			                       	        	
		                       	        		} else {
		                       	        			valor_blog = item1.getFirstChild().getNodeValue();
		                       	        		}
		                       	        	} else if (name.equalsIgnoreCase("new_products")) {
		                       	        		if (!item1.hasChildNodes()){
		                       	        			valor_novedades = "0";			                       	        	
		                       	        		} else {
		                       	        			valor_novedades = item1.getFirstChild().getNodeValue();
		                       		       	    }
		                       	        	} else if (name.equalsIgnoreCase("offer")) {
		                       	        		if (!item1.hasChildNodes()){
		                       		       	    	valor_offer = "0";			                       	        	
		                       		       	    } else {
		                       		       	    	valor_offer = item1.getFirstChild().getNodeValue();
		                       		       	    }
		                       		       	}
		                       		    }
		                       	  	}
		            		   	}
			    			}
		            	}
                    }
                        // Views may only be changed on the UI thread. For each badge the fetched
                        // and stored counts are summed and capped; the badge shows the sum, or is
                        // hidden when both are zero.
                        runOnUiThread(new Runnable() {
                            public void run() {
                            	
                            	final TextView n_oferta = (TextView)findViewById(R.id.notif_oferta);
                            	final TextView n_novedades = (TextView)findViewById(R.id.notif_novedades);
                            	final TextView n_blog = (TextView)findViewById(R.id.notif_blog);
                            		
                            	// Blog badge capped at 15. Example: fetched "4" and stored "13"
                            	// give 17, which is at least 15, so "15"; fetched "2" and stored
                            	// "3" give "5".
                            	if (Integer.parseInt(valor_blog) > 0 || Integer.parseInt(ultima_blog) > 0 ) {
                            		if ( (Integer.parseInt(valor_blog) + Integer.parseInt(ultima_blog) ) >= 15){
                            			valor_blog = "15";
                            		} else {
                            			Integer i = Integer.parseInt(valor_blog) + Integer.parseInt(ultima_blog);
                            	
                            			valor_blog = i.toString();
                            		}
                            		
                            		n_blog.setText(valor_blog);    			    
                            		n_blog.setVisibility(View.VISIBLE); 
                            		
                            	} else {
                            		n_blog.setVisibility(View.GONE);
                            	}
                            	
                            	// The offer badge never shows more than 1: any positive fetched or
                            	// stored value makes it "1".
                            	if (Integer.parseInt(valor_offer) > 0  || Integer.parseInt(ultima_offer) > 0) {
                            		if ( (Integer.parseInt(valor_offer) + Integer.parseInt(ultima_offer) ) >= 1){
                            			valor_offer = "1";
                            		} else {
                            			Integer i = Integer.parseInt(valor_offer) + Integer.parseInt(ultima_offer);
                            	
                            			valor_offer = i.toString();
                            		}	
                            		
                            		n_oferta.setText(valor_offer);    			    
                            		n_oferta.setVisibility(View.VISIBLE);                   		
                            	} else {
                            		n_oferta.setVisibility(View.GONE);
                            	}
                            	
                            	// New-products badge capped at 50. Example: fetched "48" and
                            	// stored "5" give 53, so "50"; fetched "3" and stored "0" give
                            	// "3".
                            	if (Integer.parseInt(valor_novedades) > 0 || Integer.parseInt(ultima_novedades) > 0) {
                            		if ( (Integer.parseInt(valor_novedades) + Integer.parseInt(ultima_novedades) ) >= 50){
                            			valor_novedades = "50";
                            		} else {
                            			Integer i = Integer.parseInt(valor_novedades) + Integer.parseInt(ultima_novedades);
                            	
                            			valor_novedades = i.toString();
                            		}
                            		
                            		n_novedades.setText(valor_novedades);    			    
                            		n_novedades.setVisibility(View.VISIBLE);                    		
                            	} else {
                            		n_novedades.setVisibility(View.GONE);
                            	}
                            	
                            	// The capped sums become the stored counts, so the next run adds
                            	// new items on top of them until the section is opened and its
                            	// count reset to "0".
                            	SharedPreferences.Editor edit = prefs.edit();
                            	
                            	edit.putString("ultima_blog", valor_blog);
                               	edit.putString("ultima_offer", valor_offer);
                               	edit.putString("ultima_novedades", valor_novedades);
                               	edit.commit();                            	

                            }
                        });
            }
        }.start();
	}
	
	/**
	 * Persists the current Globals login fields under the keys Load_preferences reads; after a
	 * login, Clau holds the MD5 hex built in AddTask, not the typed password.
	 */
	private void Save_preferences(){
        
        SharedPreferences prefs = 
			getSharedPreferences("Shared", Context.MODE_PRIVATE);
        
        SharedPreferences.Editor edit = prefs.edit();
        
        edit.putString("Usuari", Globals.getUsername());
        edit.putString("Clau", Globals.getPassword());
        edit.putString("Customer_ID", Globals.getCustomer_ID());
        edit.putString("Mail", Globals.getMail());
  		
        edit.commit(); // commit changes
	}
	
	/**
	 * Restores the session, cart, favourites and blog read-state from "Shared". Missing keys give
	 * null credentials, zero counts and "" product fields.
	 */
	private void Load_preferences(){
		SharedPreferences prefs = 
				getSharedPreferences("Shared", Context.MODE_PRIVATE);
			
			Globals.setUsername(prefs.getString("Usuari", null));
			Globals.setPassword(prefs.getString("Clau", null));
			Globals.setCustomer_ID(prefs.getString("Customer_ID", null));
			Globals.setMail(prefs.getString("Mail",null));
			
			Carrito.set_num_files(prefs.getInt("Num_files", 0));
			Carrito.set_num_productes(prefs.getInt("Num_productes", 0));
			
			// j keeps the saved row count because the count is set to 0 next, before the loop
			// re-adds each saved product through set_producte.
			int j = Carrito.get_num_files();
			
			Carrito.set_num_files(0);
			
			for(int i=0; i < j ; i++){
				Product p = new Product();
				
				// Entries use indexed keys, e.g. row 2 reads Product_ID2, Product_name2 and so on;
				// the image goes into slot 0 and a missing cart quantity defaults to 1.
				p.set_products_id(prefs.getString("Product_ID" + i, ""));
				p.set_name(prefs.getString("Product_name" + i, ""));
				p.set_products_image(0,prefs.getString("Product_image"+i, ""));
				p.set_products_price(prefs.getString("Product_price"+i, ""));
				p.set_products_qty(prefs.getString("Product_stock"+i, ""));
				p.set_products_weight(prefs.getString("Product_pes"+i, ""));
				p.set_products_prov(prefs.getString("Product_distribuidor"+i, ""));
				p.set_num_prods_carrito(prefs.getInt("Num_prods_carrito" + i, 1));
				Carrito.set_producte(p);
			}
				
			// Favourites store only the product id, under Product_ID_fav0, Product_ID_fav1 and so
			// on, with the same read-count-then-reset pattern as the cart.
			Favoritos.set_num_files(prefs.getInt("Num_favoritos", 0));
			
			int k = Favoritos.get_num_files();
			Favoritos.set_num_files(0);
			
			for(int i=0; i < k ; i++){
				Product p = new Product();
				p.set_products_id(prefs.getString("Product_ID_fav"+i,""));
				Favoritos.set_producte(p);
			}
			
			// Blog read-state uses Globals.get_num_articles_blog() as its length rather than a
			// saved count; missing entries default to id "0" and read flag "no".
			Blog_array.inicialitzar();
			for(int i=0; i < Globals.get_num_articles_blog(); i++){
				Blog_ids b = new Blog_ids();
				
				b.set_id(prefs.getString("blog_id"+i, "0"));
				b.set_llegit(prefs.getString("blog_llegit"+i, "no"));
				
				Blog_array.set_ids(b, i);
			}
	}

	 /**
	  * Handler of the "blog" button: clears the stored offer count and hides the offer badge, then
	  * opens Fitxa_prod with oferta_dia "si" and similars "no".
	  */
	 protected void OnBlog(View v){
			
	    	SharedPreferences prefs = 
	   			getSharedPreferences("Shared", Context.MODE_PRIVATE);
	   		
	    	SharedPreferences.Editor edit = prefs.edit();
	
	    	// Both the field and the preference are reset; processThread adds the stored value to
	    	// the next fetched one, so leaving either would bring the old count back.
	    	valor_offer = "0";
	    	edit.putString("ultima_offer", valor_offer);
	    	edit.commit();
	    	
			final TextView n_oferta = (TextView)findViewById(R.id.notif_oferta);	
				
			n_oferta.setVisibility(View.GONE);
			
			Intent t = new Intent();
			
			   t.setComponent(new ComponentName(this, 
			      Fitxa_prod.class));
			   t.putExtra("oferta_dia", "si");
			   t.putExtra("similars", "no");
			   startActivity(t);
    }
    
    /**
     * Clears the stored blog count and its badge, then opens Blog with boto "novedades".
     */
    protected void OnBlog_noticias(View v){
 
    	SharedPreferences prefs = 
    			getSharedPreferences("Shared", Context.MODE_PRIVATE);
    		
    	SharedPreferences.Editor edit = prefs.edit();

    	valor_blog = "0";
    	edit.putString("ultima_blog", valor_blog);
    	edit.commit();
    	
		final TextView n_blog = (TextView)findViewById(R.id.notif_blog);	
			
		n_blog.setVisibility(View.GONE);
    	
    	
		Intent t = new Intent();
		
		   t.setComponent(new ComponentName(this, 
				   Blog.class));
		   t.putExtra("boto", "novedades");
		   startActivity(t);
    }

    /**
     * Clears the stored new-products count and its badge, then opens Novedades with boto
     * "calvato".
     */
    protected void OnBlog_notas(View v){
    	 
    	SharedPreferences prefs = 
    			getSharedPreferences("Shared", Context.MODE_PRIVATE);
    		
    	SharedPreferences.Editor edit = prefs.edit();

    	valor_novedades = "0";
    	edit.putString("ultima_novedades", valor_novedades);
    	edit.commit();
    	
		final TextView n_novedades= (TextView)findViewById(R.id.notif_novedades);	
			
		n_novedades.setVisibility(View.GONE);
    	
    	
		Intent t = new Intent();
		
		   t.setComponent(new ComponentName(this, 
				   Novedades.class));
		   t.putExtra("boto", "calvato");
		   startActivity(t);
    }
    
     /**
      * Opens the favourites list without a connectivity check.
      */
     protected void OnFavoritos(){
    	 Intent t = new Intent();
		 t.setComponent(new ComponentName(this, 
				 Llistat_prod_favoritos.class));  	
		
		 startActivity(t);    	
    }
    	
    
	/**
	 * mi_cuenta, carrito, OnInformacionClick and OnSoporteClick each check the connection
	 * themselves and show the no_internet toast instead of opening their screen.
	 */
	protected void mi_cuenta(){
		if (!funcions.checkInternetConnection()){
			funcions.cridar_toast("no_internet");
			return;
		}
		
		Intent t = new Intent();
		
		   t.setComponent(new ComponentName(this, 
				     MiCuenta.class));
		   startActivity(t);
	}
	
	protected void carrito(){
		if (!funcions.checkInternetConnection()){
			funcions.cridar_toast("no_internet");
			return;
		}
		Intent t = new Intent();
		 
		   t.setComponent(new ComponentName(this, 
		      Llistat_prod_carrito.class));
		   startActivity(t);
	}
    
 	protected void OnInformacionClick(){
 		if (!funcions.checkInternetConnection()){
				funcions.cridar_toast("no_internet");
				return;
		}
		Intent t = new Intent();
		
		   t.setComponent(new ComponentName(this, 
		      Informacion.class));
		   startActivity(t);
	}
		
	protected void OnSoporteClick(){
			if (!funcions.checkInternetConnection()){
					funcions.cridar_toast("no_internet");
					return;
			}
			Intent t = new Intent();
			
			   t.setComponent(new ComponentName(this, 
			      Soporte.class));
			   startActivity(t);
	}

    
    /**
     * Rewires the account button to the login dialog or the account screen from the current
     * Globals username; the parameter is not read.
     */
    public void updateMain(String r ) {
    //Comprobar usuario identificado o no
    	
       	final ImageButton bcuenta = (ImageButton)findViewById(R.id.bcuenta);
 		
	  if (Globals.getUsername() == null){
			bcuenta.setOnClickListener(identificarse); 
			
		} else {		
		 	bcuenta.setOnClickListener(micuenta);			 
		}
    }
    
    /**
     * Logs out by inflating the main layout again, which replaces every view, so each listener is
     * attached anew and the account button always gets the login handler. Then the login fields
     * are cleared in Globals and their four preference keys removed.
     */
    private void cerrar_sesion(){
    	setContentView(R.layout.main);
    	
        final ImageButton bcuenta = (ImageButton)findViewById(R.id.bcuenta);
        final ImageButton bcatalogo = (ImageButton)findViewById(R.id.bcatalogo);
        final ImageButton bbuscar = (ImageButton)findViewById(R.id.buscar);
		final Button bprefs =  (Button)findViewById(R.id.b_preferencias);
	 	final ImageButton bblog = (ImageButton)findViewById(R.id.bblog);
	 	final ImageButton bcarrito = (ImageButton)findViewById(R.id.bcarrito);
	 	final ImageButton bnoticias = (ImageButton)findViewById(R.id.bnoticias); 	
	 	final ImageButton bnotasprensa = (ImageButton)findViewById(R.id.bnotasprensa);
	 	final ImageButton bfavoritos = (ImageButton)findViewById(R.id.bfavoritos);
	 	
	 	final ImageButton binformacion = (ImageButton)findViewById(R.id.binformacion);
	 	final ImageButton bsoporte = (ImageButton)findViewById(R.id.bsoporte);
		
	 	bprefs.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				SharedPreferences prefs = getSharedPreferences("Shared", Context.MODE_PRIVATE);
				SharedPreferences.Editor edit = prefs.edit();
				edit.clear();
				edit.commit(); 
			}
		});
	 	
    	bcuenta.setOnClickListener(identificarse);
    	bcatalogo.setOnClickListener(catalogo);
    	bbuscar.setOnClickListener(buscar_info);
        bcarrito.setOnClickListener(carrito);
        bblog.setOnClickListener(blog);
        bnoticias.setOnClickListener(noticias);
        bnotasprensa.setOnClickListener(notas_prensa);
        bfavoritos.setOnClickListener(favoritos);
        binformacion.setOnClickListener(informacion);
        bsoporte.setOnClickListener(soporte);
        
        bbuscar.setOnClickListener(buscar_info);
  
        
    	// Only the four login fields are cleared; the cart, favourites and badge counters stay in
    	// memory and in "Shared".
    	Globals.setUsername(null);
    	Globals.setCustomer_ID(null);
    	Globals.setPassword(null);
    	Globals.setMail(null);
    	
        SharedPreferences prefs = 
    			getSharedPreferences("Shared", Context.MODE_PRIVATE);	
    	
        SharedPreferences.Editor edit = prefs.edit();			
    			
     	edit.remove("Usuari");
     	edit.remove("Clau");
     	edit.remove("Customer_ID");
     	edit.remove("Mail");
     	
        edit.commit(); // commit changes
       
         // The new search box needs its send action again because setContentView replaced the old
         // view.
         buscador = (TextView)findViewById(R.id.buscador);
      
         buscador.setOnEditorActionListener(new TextView.OnEditorActionListener() {
    			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
    			    boolean handled = false;
    				
    			        if (actionId == EditorInfo.IME_ACTION_SEND) {
    			        	bbuscar.performClick();
    			        	InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
    			            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    			            handled = true;
    			        }
    			    return handled;
    			}
    	   });	   
    }
    
    /**
     * Reads the search box and needs at least 3 characters: "ab" shows the buscador toast, "abc"
     * opens Llistat_prod with busqueda "0" and the text.
     */
    public void buscar_informacio(View v) {
    	
    	buscador = (TextView)findViewById(R.id.buscador);
    	
		String text = buscador.getText().toString();
		
		if (text.length()<3) {
			funcions.cridar_toast("buscador");
		} else {
			Intent t = new Intent();
			   t.setComponent(new ComponentName(this, 
			      Llistat_prod.class));
			   t.putExtra("busqueda", "0");
			   t.putExtra("text", text);
			   startActivity(t);
		}
    }
    
    /**
     * Builds and shows the login dialog; the caller must already have disabled bcuenta, which the
     * dismiss listener enables again. Pressing accept stores the typed credentials and starts
     * AddTask, whose result chains into AddTask2.
     */
    public void OnLoguinClick(final View bcuenta) {
		dlg = new Dialog(this);
		dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dlg.setContentView(R.layout.loguin_complet);
	    
		final EditText nombre = (EditText)dlg.findViewById(R.id.nombre);
		final EditText clave = (EditText)dlg.findViewById(R.id.clave);
				
		final Typeface tf = Typeface.createFromAsset(getApplicationContext().getAssets(),
				"fonts/Roboto-Bold.ttf");
		final Typeface tf2 =  Typeface.createFromAsset(getApplicationContext().getAssets(),
				"fonts/Roboto-Regular.ttf");
		clave.setTypeface(tf);
		nombre.setTypeface(tf);
		
	    // Starts disabled because both fields are empty when the dialog opens.
	    baceptar = (Button)dlg.findViewById(R.id.bacceder);	    
	    baceptar.setEnabled(false);
	    bcrear_cuenta = (Button)dlg.findViewById(R.id.b_crear_cuenta);
	    load = (ProgressBar)dlg.findViewById(R.id.load);
	    recordar = (Button)dlg.findViewById(R.id.text_recordar);
	    
	    recordar.setTypeface(tf);
	    bcrear_cuenta.setTypeface(tf);
	    
	    nombre.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable arg0) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Both watchers run the same test, so accept is enabled only while neither field
				// is empty, whichever field changed.
				if (!nombre.getText().toString().equals("") &&
					!clave.getText().toString().equals("")){
						baceptar.setEnabled(true);
				} else {
					baceptar.setEnabled(false);
				}
			}
	    });

	    clave.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable arg0) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (!nombre.getText().toString().equals("") &&
					!clave.getText().toString().equals("")){
						baceptar.setEnabled(true);
				} else {
					baceptar.setEnabled(false);
				}
			}
	    });
	    
	    clave.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			    boolean handled = false;
				
			        // The send key on the password field acts as the accept button.
			        if (actionId == EditorInfo.IME_ACTION_SEND) {
			        	baceptar.performClick();
			        	InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
			            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
			            handled = true;
			        }
			    return handled;
			}
	    });
			
	    TextView tit = (TextView)dlg.findViewById(R.id.text_titol_alert);
	    ImageView img = (ImageView)dlg.findViewById(R.id.image_alert);
		
		img.setImageResource(R.drawable.menu_micuenta);
		tit.setTypeface(tf2);
		tit.setText(R.string.identificacion);
		
	    // Any dismissal, by success, create-account, reminder or back, re-enables the account
	    // button.
	    dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface dialog) {
				 bcuenta.setEnabled(true);
			}
		});
	    
	    dlg.show();
		
	    baceptar.setOnClickListener(new View.OnClickListener() {
	  		
			@Override
			public void onClick(View v) {
				if (!funcions.checkInternetConnection()){
					funcions.cridar_toast("no_internet");
				} else {
					//Comprovar servidor
		        	
		        	try {
		    			// Only the email is sent in this first step, URL-encoded so characters
		    			// such as + and @ survive the query string.
		    			URI uri = new URI("http://ws.tienda.example/ws.php?" +
		    					"function=infologin&email=" + Uri.encode(nombre.getText().toString()));
		       			url = uri.toURL();
		    		} catch (URISyntaxException e) {
		    			e.printStackTrace();
		    		} catch (MalformedURLException e1) {
		    			e1.printStackTrace();
		    		}
		        	
		        	// Captured now for AddTask's onPostExecute, which combines clau with the user
		        	// ID returned by the server.
		        	nom = nombre.getText().toString();
		        	clau = clave.getText().toString();
		        	
	        		AddTask task = new AddTask();
					task.execute();
				}
			}
		});
	    
	    bcrear_cuenta.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent t = new Intent();
				// Passes procedencia "main" to Crear_cuenta and closes the login dialog once the
				// new screen is started.
				t.putExtra("procedencia", "main");
				t.setComponent(new ComponentName(CalvatoActivity.this, 
						Crear_cuenta.class));
				startActivity(t);
				dlg.dismiss();
			}
		});
	    
	    recordar.setOnClickListener(new View.OnClickListener() {
			
			@Override
			
			public void onClick(View v) {
				// The login dialog is closed before the connectivity check, so it is gone even
				// when the reminder dialog cannot open.
				dlg.dismiss();
				
				if (!funcions.checkInternetConnection()){
					funcions.cridar_toast("no_internet");
				} else {
					dlg2 = new Dialog(CalvatoActivity.this);
					dlg2.requestWindowFeature(Window.FEATURE_NO_TITLE);
					dlg2.setContentView(R.layout.recordar_complet);
					
				    TextView tit = (TextView)dlg2.findViewById(R.id.text_titol_alert);
				    ImageView img = (ImageView)dlg2.findViewById(R.id.image_alert);
					
					img.setImageResource(R.drawable.icon_candado);
					tit.setTypeface(tf2);
					tit.setText(R.string.recordar_clave);
						
					dlg2.show();
					
					final Button enviar_rec = (Button)dlg2.findViewById(R.id.bacceder_rec);
					final TextView t_rec = (TextView)dlg2.findViewById(R.id.text_recordar);
					
					final EditText input = (EditText)dlg2.findViewById(R.id.nombre);
					
					t_rec.setTypeface(tf);
									
					enviar_rec.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							if (!funcions.checkInternetConnection()){
								funcions.cridar_toast("no_internet");
							} else if (input.getText().length() < 3) {
								funcions.cridar_toast("email_mal_format");
							} else {
								try {
					    			// Builds the rememberPass URL in the shared url field that
					    			// AddTask3 fetches.
					    			URI uri = new URI("http://ws.tienda.example/ws.php?" +
					    					"function=rememberPass&email=" + Uri.encode(input.getText().toString()));
					       			url = uri.toURL();
					       		
					    		} catch (URISyntaxException e) {
					    			funcions.cridar_toast("uri_error");
					    			e.printStackTrace();
					    		} catch (MalformedURLException e1) {
					    			funcions.cridar_toast("uri_error");
					    			e1.printStackTrace();
					    		}
								
								AddTask3 task = new AddTask3();
		   						task.execute();
							}
						}
					});
					
					input.setOnEditorActionListener(new TextView.OnEditorActionListener() {       
						public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {    
						boolean handled = false;
							
						    if (actionId == EditorInfo.IME_ACTION_SEND) { 
						        enviar_rec.performClick();
						        InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
						        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
							    handled = true;									        
						    }
						    return handled;
						}
					});	
				}
			}
		});  
	}
   	    
    /**
     * First login step: fetches the infologin reply for the email. doInBackground parses only the
     * first ROW into a new User; onPostExecute hashes the password and starts AddTask2 when the
     * email is known.
     */
    class AddTask extends AsyncTask<Void, Integer, Void>
    {
    	@Override
    	protected void onPreExecute()
    	{	
    		// Shows the spinner and disables all three dialog buttons so no second request starts
    		// while this one runs.
    		load.setVisibility(View.VISIBLE);
    		baceptar.setEnabled(false);
    		bcrear_cuenta.setEnabled(false);
    		recordar.setEnabled(false);

    	}
    	
    	@Override
    	protected Void doInBackground(Void... params)
    	{						
            //Comprovar conexio servidor.
        	String xml = funcions.getXML(url.toString());
        	
            	if (xml==null){
		   			validacio="no";		   								                
            	} else {            
	            	Document doc = funcions.XMLfromString(xml);
	            	
		    		if (doc==null){
	    				validacio="no";
	    			} else {
	            	
	            	validacio="si";	            
	            	
		    		NodeList nodeList = doc.getElementsByTagName("ROW");
		    		// user is recreated with an empty object_type, so a reply without that element
		    		// fails the infologin_correct check.
		    		user = new User();
	
					user.set_object_type("");
					
					if (nodeList.getLength()!=0){		    					
							Node ROW = nodeList.item(0);
								
							NodeList nodeList1 = ROW.getChildNodes();
							
							    for (int j = 0; j < nodeList1.getLength(); j++) {		           		                    
								Node item1 = nodeList1.item(j);
							
								String name = item1.getNodeName(); 	            	        	        
								
								if (name.equalsIgnoreCase("object_type")) {
								    if (!item1.hasChildNodes()){
								    	user.set_object_type("");			                       	        	
								    } else {
								    	user.set_object_type(item1.getFirstChild().getNodeValue());
								    }
								} else if (name.equalsIgnoreCase("name")) {
								    if (!item1.hasChildNodes()){
								    	user.set_name("");			                       	        
								    } else {
								    	user.set_name(item1.getFirstChild().getNodeValue());
								    }
								} else if (name.equalsIgnoreCase("ID")) {
								    if (!item1.hasChildNodes()){
								    	user.set_ID("");			                       	        
								    } else {
								    	user.set_ID(item1.getFirstChild().getNodeValue());
								    }
								}
							}
					 } else {
		 				// A reply with no ROW is treated the same as a failed fetch.
		 				validacio = "no";
					 }
	            } 
            }                      
        	return null;
    	}
		
    		protected void onProgressUpdate(Void unused){ 
    	  
    	  }
    	
    	@Override
    	protected void onPostExecute(Void result){	
    		
    		// Three outcomes: fetch failed gives xml_error, an unrecognised email gives
    		// mail_error, otherwise the login continues. Both failure paths hide the spinner and
    		// enable the buttons again.
    		if (validacio.equals("si")){
    			if (user.get_object_type().equals("infologin_correct")){
    				
    				//Comprovar clave.
    				String contra = user.get_ID() + clau;
    		
					// The server-side ID is prefixed to the plain password before hashing; e.g. ID
					// "7" with password "abc" hashes "7abc". getBytes uses the platform default
					// charset.
					byte defaultBytes[] = contra.getBytes();
					
					
			        try {
			            MessageDigest algorithm = MessageDigest.getInstance("MD5");
			            algorithm.reset();
			            algorithm.update(defaultBytes);
			            byte messageDigest[] = algorithm.digest();
		                
		                StringBuffer hexString = new StringBuffer();
		                // Each digest byte becomes two lowercase hex digits: 0xFF & -1 gives 255,
		                // written "ff", while 10 gives "a", padded to "0a". MD5's 16 bytes give a
		                // 32-character string.
		                for (int i=0;i<messageDigest.length;i++) {
		                    String hex=Integer.toHexString(0xFF & messageDigest[i]);
		                    if(hex.length()==1) hexString.append('0');
		                    hexString.append(hex);
		                }
		                String clave_encript = ""+hexString;
		                
		                //Provem si tenim identificador per rebre les notificacions
		                
    	            	final SharedPreferences prefs = 
    	    	  				getSharedPreferences("Shared", Context.MODE_PRIVATE);
    	            	
    	            	// When a saved registrationKey exists it is copied to Globals and sent as
    	            	// dT together with typeOS=2; otherwise the login URL carries only the
    	            	// email and hash.
    	            	String clau_id = prefs.getString("registrationKey", null);
    	            	
    	            	if (clau_id!=null){
    	            		Globals.setregistrationKey(clau_id);
    	            		
    	            		try {
    	            			URI uri2 = new URI("http://ws.tienda.example/ws.php?" +
    	            					"function=login&email=" + Uri.encode(nom) + "&ID=" +
    	            							Uri.encode(clave_encript) + "&dT=" 
    	        	                            + Uri.encode(Globals.getregistrationKey()) + "&typeOS=2");
    	               			url = uri2.toURL();
    	               		
    	            		} catch (URISyntaxException e) {
    	    	    			funcions.cridar_toast("uri_error");
    	    	    			e.printStackTrace();
    	    	    		} catch (MalformedURLException e1) {
    	    	    			funcions.cridar_toast("uri_error");
    	    	    			e1.printStackTrace();
    	    	    		}
    	            	} else {
    	        			try {
    	            			URI uri2 = new URI("http://ws.tienda.example/ws.php?" +
    	            					"function=login&email=" + Uri.encode(nom) + "&ID=" +
    	            							Uri.encode(clave_encript));
    	               			url = uri2.toURL();
    	               		
    	            		} catch (URISyntaxException e) {
    	    	    			e.printStackTrace();
    	    	    		} catch (MalformedURLException e1) {
    	    	    			e1.printStackTrace();
    	    	    		}
    	            	}
    	            	
    	            	// Mail and hashed password are set before AddTask2 runs; AddTask2 clears
    	            	// both again if the login fails.
    	            	Globals.setMail(nom);
    	            	Globals.setPassword(clave_encript);
    	            	
    			        AddTask2 task = new AddTask2();
						task.execute();
 
			        } catch (NoSuchAlgorithmException nsae) {
		          
			        }
    			} else {
					load.setVisibility(View.INVISIBLE);
    				funcions.cridar_toast("mail_error");
	          		
    				baceptar.setEnabled(true);
	          		bcrear_cuenta.setEnabled(true);
	          		recordar.setEnabled(true);
    			}
    		} else {
    			load.setVisibility(View.INVISIBLE);
	  			funcions.cridar_toast("xml_error");
	    			
	  			baceptar.setEnabled(true);
          		bcrear_cuenta.setEnabled(true);
          		recordar.setEnabled(true);
    		}	        
    	}
    }
    
    /**
     * Second login step: fetches the login URL built by AddTask and updates the same user object
     * from the first ROW. It never sets validacio to "si", so it relies on AddTask having left it
     * so.
     */
    class AddTask2 extends AsyncTask<Void, Integer, Void>
    {
    	@Override
    	protected void onPreExecute()
    	{	

    	}
    	
    	@Override
    	protected Void doInBackground(Void... params)
    	{	
	            	//Comprovar servidor y user info.
	        	String xml2 = funcions.getXML(url.toString());
	        	
	            	if (xml2==null){
			   			validacio="no";		   								                
	            	} else {            
		            	Document doc2 = funcions.XMLfromString(xml2);
		            	
			    		if (doc2==null){
		    				validacio="no";
		    			} else {
		            	
		    		    NodeList nodeList2 = doc2.getElementsByTagName("ROW");
		            							        		
						if (!(nodeList2.getLength()==0)){		    					
							// looping through all item nodes
							Node ROW2 = nodeList2.item(0);
								
							NodeList nodeList3 = ROW2.getChildNodes();
							
							    for (int j = 0; j < nodeList3.getLength(); j++) {		           		                    
								Node item1 = nodeList3.item(j);
							
								String name = item1.getNodeName(); 	            	        	        
								
								if (name.equalsIgnoreCase("object_type")) {
								    // A missing child text becomes "" here, so an empty element
								    // does not stop the parse.
								    user.set_object_type(item1.hasChildNodes() ? item1.getFirstChild().getNodeValue() : "");
								} else if (name.equalsIgnoreCase("name")) {
								    user.set_name(item1.hasChildNodes() ? item1.getFirstChild().getNodeValue() : "");
								} else if (name.equalsIgnoreCase("ID")) {
								    user.set_ID(item1.hasChildNodes() ? item1.getFirstChild().getNodeValue() : "");
								}
							}
	                     }
		            }
	            } 
	        	return null;
    	}
		
    		protected void onProgressUpdate(Void unused){ 
    	  
    	  }
    	
    	@Override
    	protected void onPostExecute(Void result){	
    		
    		// Only object_type "login_correct" counts as success; if the reply lacks that element,
    		// user still holds "infologin_correct" from AddTask and the login fails.
    		if (user.get_object_type().equals("login_correct")){

    				funcions.cridar_toast(user.get_name());

    				// Username and customer id are set before Save_preferences so they are
    				// persisted together with mail and hash.
    				Globals.setUsername(user.get_name());
    				Globals.setCustomer_ID(user.get_ID());
    			
   				 	Save_preferences();
   				 	    			
    				// Dismissing the login dialog also re-enables the account button through its
    				// dismiss listener.
    				dlg.dismiss();
					
    				Intent t = new Intent();
    				t.setComponent(new ComponentName(CalvatoActivity.this, 
    						MiCuenta.class));
    				 				
    				startActivity(t);
    				
    		} else {
    				
    				Globals.setMail(null);
				    Globals.setPassword(null);

    				load.setVisibility(View.INVISIBLE);
    				// A failed fetch shows xml_error; a parsed reply without login_correct shows
    				// clau_error.
    				funcions.cridar_toast(validacio.equals("no") ? "xml_error" : "clau_error");
    		 			
    				baceptar.setEnabled(true);
    				bcrear_cuenta.setEnabled(true);
    				recordar.setEnabled(true);
    		}
    	}
    }
       
    /**
     * Password-reminder request: shows a progress dialog, fetches the rememberPass reply and
     * reports the value of its result element.
     */
    class AddTask3 extends AsyncTask<Void, Integer, Void>
    {
    	@Override
    	protected void onPreExecute()
    	{	
			pd = new MyColorDialog.Builder(CalvatoActivity.this, R.style.RedAlertDialogTheme).setMessage(CalvatoActivity.this.getText(R.string.enviado)).create();
			pd.setCancelable(true);
			pd.setCanceledOnTouchOutside(false);
			
			// Cancelling the progress dialog, possible with back but not with an outside touch,
			// cancels the task and closes this whole activity.
			pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
					AddTask3.this.cancel(true);
					CalvatoActivity.this.finish();
				}
			});
				
			pd.show();
    	}
    	
    	@Override
    	protected Void doInBackground(Void... params)
    	{	
            //Comprobar servidor y pedir el recordatorio de la clave.
	       	String xml3 = funcions.getXML(url.toString());
	       	
	           	if (xml3==null){
	    			validacio="no";		   								                
	           	} else {            
	           		Document doc = funcions.XMLfromString(xml3);
	           	
	    	    	if (doc==null){
	    	    		validacio="no";
	    	    	} else {
	           	
	    	    	validacio="si";
	    	    	result = "";
	
	    		    NodeList nodeList = doc.getElementsByTagName("ROW");
		    				    		    
	      			if (!(nodeList.getLength()==0)){
	      				Node ROW = nodeList.item(0);
	                    
	                    NodeList nodeList1 = ROW.getChildNodes();
	                    
	                    for (int j = 0; j < nodeList1.getLength(); j++) {	           		                    
	                       	Node item1 = nodeList1.item(j);
	                        	           		                    
	                        String name = item1.getNodeName(); 	            	        	        
	                      
	                        // Only a result element is read; other children of the ROW are
	                        // ignored.
	                        if (name.equalsIgnoreCase("result")) {
	                        	result = item1.getFirstChild().getNodeValue();
	                        }	                        
	                    }
	        		} else {
	        			validacio="no";
	        				}
	        			}
	       			}				                		                
	        	return null;
    	}
	           	
    		protected void onProgressUpdate(Void unused){
    	  
    	  }
    	
    	@Override
    	protected void onPostExecute(Void vals){
    		
    		if (validacio.equals("si")){
    			// Result codes: "" gives xml_error, "0" gives email_no_existe, "2" gives
    			// recordar_ok and closes the reminder dialog; any other value shows no toast.
    			if (result.equals("")){
    				funcions.cridar_toast("xml_error");	  
    			} else if (result.equals("0")){
        				funcions.cridar_toast("email_no_existe");				
    			} else if (result.equals("2")){
        			funcions.cridar_toast("recordar_ok");
        			dlg2.dismiss();
    				
    			}
    		} else if (validacio.equals("no")){
    			funcions.cridar_toast("xml_error");	   		    					  
    		} else {
    			funcions.cridar_toast("no_element");
    		}
    		
    		// The progress dialog is dismissed on every outcome.
    		pd.dismiss();
    		
    	}
    }  	       
    
    /**
     * Opens the top catalogue level with parent_id "0" and ultima "no".
     */
    public void OnCatalogoClick(View v) {
		
		Intent t = new Intent();
		t.setComponent(new ComponentName(this, 
				Cat_nivell1.class));
		t.putExtra("parent_id", "0");	
		t.putExtra("ultima", "no");
		startActivity(t);
	}
    
    @Override
	public boolean onCreateOptionsMenu(Menu menu){
		super.onCreateOptionsMenu(menu);
		// Qwerty mode lets the item be chosen by its alphabetic shortcut.
		menu.setQwertyMode(true);
		
		// Single item with id 0; onPrepareOptionsMenu sets its real title, icon and shortcut each
		// time the menu opens.
		MenuItem mnu1 = menu.add(0, 0, 0, "I");
		{
			mnu1.setAlphabeticShortcut('i');
			mnu1.setIcon(R.drawable.menu_signin);
		}
		return true;
	}
    
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		//Handle item selection
		boolean handled = false;
		
		switch (item.getItemId())
		{
			// Item 0 toggles: logged out opens the login dialog with the account button disabled,
			// as identificarse does; logged in shows a toast and logs out.
			case 0:
				if (Globals.getUsername() == null) {
					final ImageButton bcuenta = (ImageButton)findViewById(R.id.bcuenta);
					bcuenta.setEnabled(false);
					OnLoguinClick(bcuenta);
				} else {
					funcions.cridar_toast("cerrar_sesion");
					cerrar_sesion();
				}
				
				handled = true;
				break;
		}
		return handled;		
	}

    @Override
   	public boolean onPrepareOptionsMenu(Menu menu){
    	MenuItem item = menu.findItem(0);

		// Shows the login entry with shortcut 'i' or the logout entry with shortcut 'd', depending
		// on whether Globals has a username.
		if (Globals.getUsername() == null) {
			item.setTitle(R.string.identificacion);	
			item.setAlphabeticShortcut('i');
			item.setIcon(R.drawable.icon_login);
		} else {		
			item.setTitle(R.string.desconectar);	
			item.setAlphabeticShortcut('d');
			item.setIcon(R.drawable.icon_no_login);
		}
		
		return super.onPrepareOptionsMenu(menu); 
	}
   
    @Override
    protected void onPause() {
	   	// Marks that the activity has been paused, which onResume uses to decide whether to
	   	// refresh.
	   	savedPosition = -1;
	   	
    	super.onPause();
	  }
    
    @Override
    public void onResume() {
       super.onResume();

       // Moves focus from the search box to the layout, so the search box is not focused when the
       // screen returns.
       buscador.clearFocus();
       
       mLinearLayout.requestFocus();
       
     	// Skipped on the first resume after onCreate, because savedPosition is still 0 and
     	// onCreate has already started processThread.
     	if(savedPosition == -1){
     		if (Globals.getUsername() != null){
     			updateMain(Globals.getUsername());
     		}
         
         SharedPreferences prefs = 
    				getSharedPreferences("Shared", Context.MODE_PRIVATE);
         
    	 String ultima_blog = prefs.getString("ultima_blog", "0");
      	 String ultima_offer = prefs.getString("ultima_offer", "0");
      	 String ultima_novedades = prefs.getString("ultima_novedades", "0");
      	 
      	 // Badges whose section was opened meanwhile have a stored "0" and are hidden; badges with
      	 // a non-zero count are left as they are.
      	 if (ultima_blog.equals("0")) {
           	final TextView n_blog = (TextView)findViewById(R.id.notif_blog);			
      		n_blog.setVisibility(View.GONE);
      	 }
      	 
      	 if (ultima_offer.equals("0")) {
           	final TextView n_oferta = (TextView)findViewById(R.id.notif_oferta);			
      		n_oferta.setVisibility(View.GONE);
      	 }
      	 
      	 if (ultima_novedades.equals("0")) {
           	final TextView n_novedades = (TextView)findViewById(R.id.notif_novedades);			
      		n_novedades.setVisibility(View.GONE);
      	 }
      	 
      	 String ultima_entrada = prefs.getString("ultima_entrada", null);
      	 // No timestamp means processThread never stored one, so there is nothing to compare.
      	 if (ultima_entrada == null) return;
   		
   		 Date fecha = null;
           		 
   		SimpleDateFormat formatoDelTexto = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss");
   		
   		  try {
   			fecha = formatoDelTexto.parse(ultima_entrada);
   		   } catch (ParseException e) {
   		    e.printStackTrace();
   		   }
       	           		 
           Date fechaActual = new Date();
        	
        	//Hora actual menys 15 minuts
        	Calendar c = Calendar.getInstance();
    		c.setTime(fechaActual);
    		// Compares the stored time with now minus 15 minutes. Example: stored 10:00:00 and now
    		// 10:20 gives 10:05, which is not earlier, so a refresh runs; at 10:10 it gives 09:55,
    		// so none runs.
    		c.add(Calendar.MINUTE, -15);
    		
    		fechaActual = c.getTime();
    		
    		// The last 8 characters are the time part; a stored midnight value, as written on a
    		// first run, never triggers a refresh here.
    		String subcadena = ultima_entrada.substring(ultima_entrada.length() - 8, ultima_entrada.length());
        	
        	if (fechaActual.compareTo(fecha) >= 0 && !subcadena.equals("00:00:00")){
        		processThread();
        	}
        	
     	}
     	
    }
}
