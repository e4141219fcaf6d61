/*
 * Displays one level of a product catalogue as a list built from XML returned by a web service.
 * onCreate reads the parent_id, nom_cat and ultima extras. It then builds the request URL, asking
 * for the manufacturers of the category when ultima is "si" and for its child categories
 * otherwise, and starts AddTask. The task parses each ROW element into a Category in the
 * background, filling the shared categories list and the validacio flag, and onPostExecute turns
 * them into an ImageAdapter and a click listener. A click opens another instance of this activity
 * one level down or the product list, so the levels stack up as activities.
 */
package com.calvato.android;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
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

public class Cat_nivell1 extends Activity {
	
	  Activity context;
	  private String parent;
	  /**
	   * Filled only by AddTask.doInBackground and read afterwards on the UI thread; adapter
	   * positions equal indexes here, which the click listener relies on.
	   */
	  private List<Category> categories = new ArrayList<Category>();
	  private String navegacio;
	  /**
	   * "si" when this level lists the manufacturers of the parent category, any other value when
	   * it lists child categories; it picks the URL, row layout, icons and click target, and must
	   * be present since it is compared without a null check.
	   */
	  private String ultima;
	  private AddTask task;
	  private URL url;
	  private ProgressDialog pd;
	  /**
	   * Outcome of the background parse: "si" only when the XML parsed and held at least one ROW,
	   * "no" otherwise; written in doInBackground and read in onPostExecute.
	   */
	  private String validacio;
	  private Funcions_globals funcions = new Funcions_globals(this);
	  
	  
	  @Override
	  public void onCreate(Bundle savedInstanceState) {
		  super.onCreate(savedInstanceState);
		  //Peticio de personalitzacio del titol
		  requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		  setContentView(R.layout.cataleg_cat_nivell1);
		  //Donem un valor als parametres
		  Bundle extras = getIntent().getExtras();
		  parent = extras.getString("parent_id");
		  navegacio = extras.getString("nom_cat");
		  ultima = extras.getString("ultima");
		  //Especificacio del titol
		  getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titol_personalitzat);
		  // Get tracker.
		  Tracker t = ((Globals) getApplication()).getTracker(Globals.TrackerName.APP_TRACKER);
	      // Set screen name.
	      t.setScreenName(getText(R.string.categoria).toString());
	      // Enable advertising id collection
	      t.enableAdvertisingIdCollection(true);
	      // Send a screen view.
	      t.send(new HitBuilders.AppViewBuilder().build());
		  //Canviem el titol
		  TextView tv = (TextView) findViewById(R.id.text_titol);
		  Typeface tf = Typeface.createFromAsset(getApplicationContext().getAssets(), "fonts/Roboto-Regular.ttf");
		  tv.setTypeface(tf);
		  // Long names are cut for the title bar: a 30-character name shows its first 23
		  // characters plus "...", 26 characters in all.
		  if (navegacio != null) {
			  if (navegacio.length() > 23) {
				  tv.setText(navegacio.substring(0, 23)+"...");
			  } else {
				  tv.setText(navegacio);
			  }			  
		  } else {
			  // No nom_cat marks the top level of the catalogue; ImageAdapter checks the same null
			  // to choose bold names and closed-folder icons.
			  tv.setText(R.string.catalogo);
		  }
		  //Canviem la imatge del titol
		  ((ImageView)findViewById(R.id.image_titol)).setImageResource(R.drawable.icon_title);
		  //Descarregar l'arxiu xml
			if (ultima.equals("si")) {
				try {
					// The multi-argument URI constructor percent-encodes characters that are
					// illegal in a query, so a parent id with spaces still yields a valid URL; &
					// and = are legal there and are not escaped.
					URI uri = new URI("http", "catalog.example", "/ws.php", 
							"function=getProductsManufacturers&category_id="+parent, null);
					// On either exception only a toast is shown and url keeps its previous value;
					// the task below is started regardless.
					url = uri.toURL();
				} catch (URISyntaxException e) {
					funcions.cridar_toast("uri_error");
					e.printStackTrace();
				} catch (MalformedURLException e) {
					funcions.cridar_toast("uri_error");
					e.printStackTrace();
				}
			} else {
				try {
					URI uri = new URI("http", "catalog.example", "/ws.php", 
							"function=getCategory&parent_id="+parent+"&android=1", null);
					url = uri.toURL();
				} catch (URISyntaxException e) {
					funcions.cridar_toast("uri_error");
					e.printStackTrace();
				} catch (MalformedURLException e) {
					funcions.cridar_toast("uri_error");
					e.printStackTrace();
				 }
			}			
			// Started last because doInBackground reads the url field set above; an AsyncTask runs
			// only once, so refreshing restarts the whole activity instead of re-executing it.
			task = new AddTask();
	        task.execute();   
	  }    

	  @Override
	  public boolean onCreateOptionsMenu(Menu menu) {
	    super.onCreateOptionsMenu(menu);
	    // Qwerty mode makes the alphabetic shortcuts 'i' and 'a' set below the active ones.
	    menu.setQwertyMode(true);
	  
	    // Item ids 0 and 1 are the case labels handled in onOptionsItemSelected.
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
	  public boolean onOptionsItemSelected(MenuItem item) {
	    // Handle item selection
	    switch (item.getItemId()) {
	    //Inicio
	    case 0:
	        Intent calvato = new Intent(this,CalvatoActivity.class);
	        // NEW_TASK with CLEAR_TOP and SINGLE_TOP brings the home screen forward and closes the
	        // levels opened above it. finish drops this level so Back does not return to it.
	        calvato.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
	    	startActivity(calvato);
	    	finish();
	      return true;
	    //Actualizar
	    case 1:
		    // Refresh starts a new instance with the same three extras and finishes this one, so a
		    // fresh AddTask downloads the level again.
		    Intent nuevo = new Intent();
		    nuevo.setComponent(new ComponentName(this, Cat_nivell1.class));
		    nuevo.putExtra("parent_id", parent);
		    nuevo.putExtra("ultima", ultima);
		    nuevo.putExtra("nom_cat", navegacio);
		    startActivity(nuevo);
		    finish();
	      return true;
	    default:
	      return false;
	    }
	  }
	  
	  //Cancelar el parseado y finalizar la activity en caso de navegar hacia otra activity
	  @Override
	  public void onPause() {   	  
		   // Only an unfinished task is cancelled, and leaving mid-load also finishes the
		   // activity, so Back returns to the previous level rather than a half-filled list; once
		   // the task has finished, pausing keeps the activity.
		   if (task != null && task.getStatus() != AsyncTask.Status.FINISHED) {
			   pd.dismiss();
			   task.cancel(true);	
		       finish();
		   }
		   super.onPause();
	  }
	  
	  //Alliberem l'adapter de la llista
	  @Override
	  public void onDestroy() {
		  // Detaching the adapter drops the list's reference to the row arrays before the activity
		  // is destroyed.
		  ListView llista = (ListView)findViewById(R.id.llista_catnivell1);
		  llista.setAdapter(null);
		  super.onDestroy();
	 }
	  
	  
	  /**
	   *	Metode que descarrega l'archiu XML i el mostra per pantalla
	   * 
	   */
	  class AddTask extends AsyncTask<Void, Integer, Void> {
		  //En fer el execute comença
		    @Override
		    protected void onPreExecute() {
		    	//Mostrem la progress dialog per mostrar l'avançament d'acció
			    pd = new MyColorDialog.Builder(Cat_nivell1.this, R.style.RedAlertDialogTheme).setMessage(getText(R.string.cargando)).create();
			    // Back cancels the dialog, which runs the listener below; touching outside does
			    // not.
			    pd.setCancelable(true);
			    pd.setCanceledOnTouchOutside(false);
			    pd.setOnCancelListener(new DialogInterface.OnCancelListener() {  
		            @Override  
		            public void onCancel(DialogInterface dialog) { 
		                // After cancel(true) AsyncTask skips onPostExecute, so the list is never
		                // built and the activity closes.
		                AddTask.this.cancel(true);  
		                finish();
		            }  
		        });
			    pd.show();
			    
		    }   
		//Execucio del parseado del xml, l'omplert dels objetes Category amb els valors i la seva insercio de objetcs en l'array list
		   @Override
		   protected Void doInBackground(Void... params) {		
		    	//Descarreguem l'xml des de la url
		    	String xml = funcions.getXML(url.toString());
		    	// A null download result and an unparsable document both end as "no", which
		    	// onPostExecute reports with the xml_error toast.
		    	if (xml == null) {
		    		validacio = "no";
		    	} else {
			    	Document doc = funcions.XMLfromString(xml);
			    	if (doc == null) {
			    		validacio = "no";
			    	} else {
				    	//Seleccionem el node principal
				    	NodeList nodes = doc.getElementsByTagName("ROW");
				    	// Set before the row count is checked; the else branch resets it to "no"
				    	// so an empty result is shown as an error instead of an empty list.
				    	validacio = "si";
				    	//Si existeixes les categories seguim amb el parse
				    	if (nodes.getLength() != 0) {
					    	for (int i = 0; i < nodes.getLength(); i++) {
					    		// Fields of a new Category start as null, so any tag missing from
					    		// a ROW stays null, which the click listener has to allow for (see
					    		// manufacturer_id).
					    		Category cat = new Category();         
					    		Node inicio = nodes.item(i);            
					    		NodeList details = inicio.getChildNodes();
					    		// All child nodes are visited, including whitespace text nodes;
					    		// their names such as "#text" match no tag below, so they are
					    		// skipped. Tag names match case-insensitively.
					    		for(int j = 0 ; j < details.getLength(); j++) {
					    			Node aux_node = details.item(j);
					    			String name = aux_node.getNodeName();                
					    			if(name.equalsIgnoreCase("object_type")) {
					    				// An empty element gives "", otherwise only the first
					    				// child's value is kept, so text split across several
					    				// child nodes keeps just its first part.
					    				if(!aux_node.hasChildNodes()) {
					    					cat.set_object_type("");
				    		            } else {
					    					cat.set_object_type(aux_node.getFirstChild().getNodeValue());
				    		            }
					    			}else if(name.equalsIgnoreCase("name")) {
					    				if(!aux_node.hasChildNodes()) {
					    					cat.set_name("");
				    		            } else {
					    					cat.set_name(aux_node.getFirstChild().getNodeValue());
				    		            }
					    			}else if(name.equalsIgnoreCase("category_id")) {
					    				if(!aux_node.hasChildNodes()) {
					    					cat.set_category_id("");
				    		            } else {
					    					cat.set_category_id(aux_node.getFirstChild().getNodeValue());
					    				}					    				
					    			}else if(name.equalsIgnoreCase("manufacturers_id")) {
					    				if (!aux_node.hasChildNodes()){
					    					cat.set_manufacturer_id("");
					    				} else {
					    					cat.set_manufacturer_id(aux_node.getFirstChild().getNodeValue());
					    				}
					    			}else if(name.equalsIgnoreCase("num_fabricants")) {
					    				if (!aux_node.hasChildNodes()){
					    					cat.set_num_fabricants("");
					    				} else {
					    					cat.set_num_fabricants(aux_node.getFirstChild().getNodeValue());
					    				}
					    			}else if(name.equalsIgnoreCase("parent_id")) {
					    				if(!aux_node.hasChildNodes()) {
					    					cat.set_parent_id("");
				    		            } else {
					    					cat.set_parent_id(aux_node.getFirstChild().getNodeValue());
					    				}					    			
					    			}else if (name.equalsIgnoreCase("num_prods")) {
					    				if (!aux_node.hasChildNodes()) {
					    					cat.set_num_prods("");
					    				} else {
					    					cat.set_num_prods(aux_node.getFirstChild().getNodeValue());
					    				}
					    			}
					    		}
					    		//Afegim la categoria dins l'array de les categories	
					    		categories.add(cat);
					    	}
				    	} else {				    		
				    		validacio = "no";
				    	}
			    	}
			    }  
			    return null;
		   }
		   
		    protected void onProgressUpdate(Void unused) {	     
		   
		    }

		    //En finalitzar el execute executa aquesta funció
		    @Override
		    protected void onPostExecute(final Void unused) {
		      // Runs on the UI thread after doInBackground has returned, so validacio and
		      // categories are complete here.
		      if (validacio.equals("si")) {
		      	//Transformem l'arraylist en array de objetcs en el seu interior
		      	String[] llista_noms_categories = new String[categories.size()];
		      	boolean[] llista_fletxa_categories = new boolean[categories.size()];
		      	String[] llista_num_prods = new String[categories.size()];
		      	for (int i=0; i<categories.size(); i++) {
		      		llista_noms_categories[i] = categories.get(i).get_name();
		    		llista_fletxa_categories[i] = true;
		    		llista_num_prods[i] = categories.get(i).get_num_prods();
		      	}
		      	
		      	ListView listView = (ListView) findViewById(R.id.llista_catnivell1);
		      	// The manufacturer level uses the fila_categoria_final row layout and other levels
		      	// fila_categoria; both must contain the same view ids.
		      	if (ultima.equals("si")) {
		      		ImageAdapter im = new ImageAdapter(Cat_nivell1.this, R.layout.fila_categoria_final, R.id.text1, R.id.quantitat_prod, 
			      			  R.id.image_carpeta, llista_noms_categories, llista_fletxa_categories,llista_num_prods);
		      		listView.setAdapter(im);	      		
		      	} else {
		      		ImageAdapter im = new ImageAdapter(Cat_nivell1.this, R.layout.fila_categoria, R.id.text1, R.id.quantitat_prod, 
		      			  			R.id.image_carpeta, llista_noms_categories, llista_fletxa_categories, llista_num_prods);
		      		listView.setAdapter(im);	      		
		      	}		      	 
		      	listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		  			public void onItemClick(AdapterView<?> a, View v,int position, long id) {
		  				//Només no es podra entrar a les categories o productes si no hi ha connexió
		  		        if (!funcions.checkInternetConnection()) {
		  		        	funcions.cridar_toast("no_internet");
		  		        } else {		  		        
		  		        	// This local parent shadows the activity field and becomes the
		  		        	// parent_id of the next screen.
		  		        	String parent = categories.get(position).get_category_id();
		  		        	String nom_cat = categories.get(position).get_name();
		  		        	String num_prods = categories.get(position).get_num_prods();
		  		        	String manufacturer_id = categories.get(position).get_manufacturer_id();
		  		        	String num_fabricants = categories.get(position).get_num_fabricants();
		  		        	//Si no hi ha cap producte en aquella categoria
		  		        	if (num_prods.equals("0")) {
		  		        		Intent nuevo = new Intent();
		  		        		nuevo.setComponent(new ComponentName(Cat_nivell1.this, Cat_nivell1.class));
		  		        		nuevo.putExtra("parent_id", parent);
		  		        		nuevo.putExtra("nom_cat", nom_cat);
		  		        		nuevo.putExtra("ultima", "no");
		  		        		startActivity(nuevo);	
		  		        	//Si estem al nivell de fabricants o nomes hi ha un fabricant anem al llistat de productes
		  		        	} else if (ultima.equals("si") || num_fabricants.equals("1")) {
		  		        		//Si no existeix manufacturer id es perque noomes existeix un fabricant
		  		        		if (manufacturer_id == null){
		  		        			// A row without a manufacturers_id tag leaves manufacturer_id
		  		        			// null; "0" is sent instead so the product list always
		  		        			// receives a value.
		  		        			manufacturer_id = "0";
		  		        		}		  		        		
		  		        		// Reached on the manufacturer level or when num_fabricants is "1":
		  		        		// e.g. num_prods "12" with num_fabricants "1" skips the
		  		        		// manufacturer level and opens the product list directly.
		  		        		// num_prods "0" is tested first, so such a row opens child
		  		        		// categories whatever its manufacturer count.
		  		        		Intent i = new Intent();
		 		         		i.setComponent(new ComponentName(Cat_nivell1.this, Llistat_prod.class));
		  		        		i.putExtra("parent_id", parent);
		  		        		// Fixed starting values for the remaining extras the product list
		  		        		// receives.
		  		        		i.putExtra("busqueda", "NO");
		  		        		i.putExtra("manufacturer", manufacturer_id);
		  		        		i.putExtra("ordenar", "1");
		  		        		i.putExtra("ordre", "a");
		  		        		i.putExtra("disponibilidad", "0");
		  		        		startActivity(i);
		  		        	//En el cas de tenir mes d'un fabricant mostrem el nivell de fabricants
		  		        	} else {
		  		        		// Any other num_fabricants, including "", opens another instance
		  		        		// of this activity with ultima "si" to list the category's
		  		        		// manufacturers.
		  		        		Intent nuevo = new Intent();
		  		        		nuevo.setComponent(new ComponentName(Cat_nivell1.this, Cat_nivell1.class));
		  		        		nuevo.putExtra("parent_id", parent);
		  		        		nuevo.putExtra("nom_cat", nom_cat);
		  		        		nuevo.putExtra("ultima", "si");
		  		        		startActivity(nuevo);	
		  		        	}
		  				}
		  			}
		  		});
	      } else {
	    	  //Si existeix algun error en l'xml mostrem l'avis
	    	  funcions.cridar_toast("xml_error");
	      }
	      //Tanquem la progress dialog
	      pd.dismiss();
	    }
	 }
	  /*
	   * Implementem el nostre propi ArrayAdapter amb la nostra informació per mostrar junts 
	   */
	 public class ImageAdapter extends ArrayAdapter {
		  /**
		   * Row data and the view ids to fill; the three arrays share indexes with the categories
		   * list.
		   */
		  Activity context = null;
		  String[] items = null;
		  boolean[] arrows = null;
		  int layoutId;
		  int textId;
		  String[] llista_num_prods = null;
		  int image_inicial;
		  int text_num_prods;
	      
	      ImageAdapter (Activity context, int layoutId, int textId, int text_num_prods,
	    		  int image_inicial, String[] items, boolean[] arrows, String[] llista_num_prods) {
	          // Passing items to the superclass makes the list show one row per name.
	          super(context, layoutId, items);
	          this.context = context;
	          this.items = items;
	          this.arrows = arrows;
	          this.layoutId = layoutId;
	          this.textId = textId;
	          this.text_num_prods = text_num_prods;
	          this.image_inicial = image_inicial;
	          this.llista_num_prods = llista_num_prods;
	      }
	      
	      /**
	       * Inflates a new row on every call and fills it from the arrays at pos, using the
	       * activity's navegacio and ultima to pick fonts and icons.
	       */
	      public View getView (final int pos, View convertView, ViewGroup parent) {
	          LayoutInflater inflater = context.getLayoutInflater();
	          View row = inflater.inflate(layoutId, null);
	          TextView label = (TextView)row.findViewById(textId);
	          TextView label2 = (TextView)row.findViewById(text_num_prods);
	          ImageView icon_carpeta = (ImageView)row.findViewById(image_inicial);
	          Typeface tf1 = Typeface.createFromAsset(getApplicationContext().getAssets(), "fonts/Roboto-Bold.ttf");
	          label2.setTypeface(tf1);
	          // Font i marge del nom segons si estem al primer nivell
	          if (navegacio == null) {
	        	  Typeface tf = Typeface.createFromAsset(getApplicationContext().getAssets(), "fonts/Roboto-Bold.ttf");
		          label.setTypeface(tf);
	          } else {
	        	  Typeface tf = Typeface.createFromAsset(getApplicationContext().getAssets(), "fonts/Roboto-Regular.ttf");
		          label.setTypeface(tf);
		          final float scale = getResources().getDisplayMetrics().density;
		          // Converts 12 dp to pixels, rounding to nearest: density 2.0 gives 24.5, cast to
		          // 24 px; density 1.5 gives 18.5, cast to 18 px.
		          int padding_in_px = (int)(12 * scale + 0.5f);
		          label.setPadding(0, padding_in_px, 0, 0);
	          };
	          row.setBackgroundResource(R.drawable.fila_categories_centre);
	          // On the manufacturer level position 0 gets its own drawable and later rows the
	          // manufacturer icon; other levels use a closed folder at the top and an open one
	          // below it.
	          if (ultima.equals("si")) {
	        	  if (pos == 0) {
	        		  icon_carpeta.setImageResource(R.drawable.tots_productes);
	        	  } else {
	        		  icon_carpeta.setImageResource(R.drawable.cat_manufacturer_icon);
	        	  }
	          } else if (navegacio == null) {
	        	  	icon_carpeta.setImageResource(R.drawable.cat_folder_close);
	          } else {
	        	  	icon_carpeta.setImageResource(R.drawable.cat_folder_open);
	          }	          
	          //Pongo el nombre de la categoria con un maximo de 36 caracteres
	          if (items[pos].length() > 36) {
	        	  label.setText(items[pos].substring(0, 36)+".");
	          } else {
	        	  label.setText(items[pos]);
	          }
	          //Pongo el numero de productos si es un fabricante, y la primera fila en negrita
	          if (!llista_num_prods[pos].equals("0") && ultima.equals("si")) {
	        	  if (pos == 0) {
	        		  Typeface tf = Typeface.createFromAsset(getApplicationContext().getAssets(), "fonts/Roboto-Bold.ttf");
	  		          label.setTypeface(tf);
	        	  }  
	        	  label2.setText(llista_num_prods[pos]); 	          
	          } else {
	              ((ViewGroup) label2.getParent()).removeView(label2);
	          }
	         return row;
	     }
	 }
}
