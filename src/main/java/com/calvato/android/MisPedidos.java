/*
 * Shows the signed-in customer's orders of one type, fetched as XML from a web service, and lets
 * the customer confirm an order or open its status, RMA and detail screens. onCreate builds a
 * getOrders URL from the global credentials and the "tipus" extra, then AddTask downloads and
 * parses it on a background thread into pedidos. Its onPostExecute copies each order's fields into
 * parallel arrays and hands them to ImageAdapter, which builds one row per order and wires its
 * buttons. Confirming an order rewrites url for confirmOrder and runs AddTask2, which reads only
 * the first ROW's object_type. Both tasks share url, validacio and pd, so url must be set before
 * execute() and pd belongs to whichever task started last.
 */
package com.calvato.android;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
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

public class MisPedidos extends Activity { 
	/**
	 * Request URL read by whichever task runs next; onCreate sets it to the getOrders request and
	 * the confirm button overwrites it with a confirmOrder request.
	 */
	private URL url;
	private Funcions_globals funcions;
	/**
	 * validacio carries the background result to onPostExecute: "si" when the XML parsed, "no"
	 * when download or parsing failed, and (from AddTask only) "no_items" when there were no ROW
	 * elements.
	 */
	private String tipus, validacio, object_type;
	/**
	 * Progress dialog shown by the running task; each task's onPreExecute replaces it, and onPause
	 * and onPostExecute dismiss it.
	 */
	private ProgressDialog pd;
	private Dialog dlg;
	/**
	 * Screen width in density-independent pixels, set once in onCreate; getView compares it with
	 * 600 and 720 to choose phone, 7-inch or large-tablet drawables.
	 */
	private float dpWidth;
	private ListView listView;
	/**
	 * Filled only by AddTask and never cleared; the refresh menu item starts a new activity
	 * instead, so each load begins with an empty list.
	 */
	private List<Pedido> pedidos;
	private AddTask task;
	private AddTask2 task2;
	
	public MisPedidos() {
		// The helper is created with this activity before onCreate runs; its methods are used
		// later for loading, parsing, toasts and session handling.
		funcions = new Funcions_globals(this);
		pedidos = new ArrayList<Pedido>();
	}
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The custom title feature must be requested before setContentView, otherwise the window
        // rejects the request.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE); 
        setContentView(R.layout.mis_pedidos);
        
        // The custom title layout can only be installed after setContentView, which is why this
        // follows the content view.
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,R.layout.titol_personalitzat);
        TextView tv = (TextView)findViewById(R.id.text_titol);
        Typeface tf = Typeface.createFromAsset(getApplicationContext().getAssets(),"fonts/Roboto-Regular.ttf");
		tv.setTypeface(tf);
		tv.setText(getText(R.string.mis_pedidos));
        
		/** Obtener Tracker. */
	    Tracker t = ((Globals) this.getApplication()).getTracker(Globals.TrackerName.APP_TRACKER);

	    /** Set screen name. */
	    t.setScreenName(this.getText(R.string.mis_pedidos).toString());
	    t.enableAdvertisingIdCollection(true);

	    /** Send a screen view. */
	    t.send(new HitBuilders.AppViewBuilder().build());
	    
	    /** Cargar variables globales si no se han cargado previamente. */
		if(Globals.getMail() == null || Globals.getMail().equals("")) {
			// Restores the global session values from stored preferences when no mail is held in
			// memory, so the URL below is not built from empty credentials.
			funcions.Load_preferences();
		}

		ImageView image_titulo = (ImageView)findViewById(R.id.image_titol);
		image_titulo.setImageResource(R.drawable.icon_title);
        
        // The launching intent must carry a "tipus" extra; getExtras() returns null when no extras
        // were sent.
        tipus = this.getIntent().getExtras().getString("tipus");
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        float dens = getResources().getDisplayMetrics().density;
        // Dividing physical pixels by density gives dp, e.g. 1080 px at density 3.0 gives 360 dp,
        // which selects the phone drawables in getView.
        dpWidth  = outMetrics.widthPixels / dens;
        
		/** Montar URL para enviar al servicio web. */
        try {
	    	// Mail and password are passed through Uri.encode because they may contain reserved
	    	// characters; the customer ID and tipus are concatenated as they are.
	    	URI uri = new URI("http://store.tienda.example/ws.php?" +
		        	"function=getOrders&" +
		        	"email=" + Uri.encode(Globals.getMail()) + "&" +
		        	"ID=" + Uri.encode(Globals.getPassword()) + "&" +
		        	"cID=" + Globals.getCustomer_ID() + "&" +
		        	"type=" + tipus);
	    	url = uri.toURL();
	    } catch (URISyntaxException e) {
	   		// A bad URI only shows a toast; execution still continues to start the task below.
	   		funcions.cridar_toast("uri_error");
	   		e.printStackTrace();
	    } catch (MalformedURLException e) {
	  		funcions.cridar_toast("uri_error");
	  	    e.printStackTrace();
	    }
		
        task = new AddTask();
        // Loading runs off the UI thread; the result is applied to the views in
        // AddTask.onPostExecute.
        task.execute();
    }
    
    @Override
    protected void onPause() {
       // If a load is still running when the screen leaves the foreground, the dialog is
       // dismissed, the task cancelled and the activity finished, so the screen closes rather than
       // being resumed without its list.
       if(task != null && task.getStatus() != AsyncTask.Status.FINISHED) { 
    	   pd.dismiss();
    	   task.cancel(true);
    	   this.finish();
       }
       // Same handling for a confirmation still in progress.
       if(task2 != null && task2.getStatus() != AsyncTask.Status.FINISHED) { 
    	   pd.dismiss();
    	   task2.cancel(true);
    	   this.finish();
       }
       super.onPause();
    }
    
    // Creación del menú de opciones	
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.setQwertyMode(true);
		// Inicio
		MenuItem mnu1;
		// Item IDs 0 and 1 must match the cases in onOptionsItemSelected.
		mnu1 = menu.add(0, 0, 0, getText(R.string.inicio));
		mnu1.setAlphabeticShortcut('i');
		mnu1.setIcon(R.drawable.icon_home);
		// Actualizar
		mnu1 = menu.add(0,1,1,getText(R.string.actualizar));
		mnu1.setAlphabeticShortcut('a');
		mnu1.setIcon(R.drawable.icon_actualizar);
		return true;
   
	}
	
	// Oberturas de les pantalles o links pels items de les opcions
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case 0:
				// Returns to the main activity; CLEAR_TOP with SINGLE_TOP removes the activities
				// above it and reuses an existing instance instead of stacking a new one.
				Intent startMain = new Intent(this, CalvatoActivity.class);
				startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(startMain);
				finish();
				return true;
			case 1:
				// Refresh starts a fresh instance of this screen with the same tipus and finishes
				// this one, so a new getOrders request runs into an empty pedidos list.
				Intent intent = new Intent();
           		intent.setComponent(new ComponentName(this,MisPedidos.class));
           		intent.putExtra("tipus", tipus);
    			startActivity(intent);
    			finish();
    			return true;
			default:
				return false;
		}
	}
    
    // Classe AddTask que hereda de AsyncTask<Params, Progress, Result> realiza procesos en segundo plano
 	// Params, son los parametros de ejecucion
	// Progress, se usa para mostrar progreso.
	// Result resultado de la tarea
	class AddTask extends AsyncTask<Void,Integer,Void>
	{
		
		// Se usa para indicar al usuario que se está realizando la tarea durante la ejecución de la primera llamada de
		// AsyncTask, posiblemente en el hilo UI
		protected void onPreExecute()
		{
			// Shows a cancellable loading dialog; pd is a shared field, so onPause and
			// onPostExecute dismiss whatever this created.
			pd = new MyColorDialog.Builder(MisPedidos.this, R.style.RedAlertDialogTheme).setMessage(getText(R.string.cargando)).create();
			pd.setCancelable(true);
			// Touching outside does not dismiss, but the back key does, which triggers the cancel
			// listener below.
			pd.setCanceledOnTouchOutside(false);
			pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
			    @Override
				public void onCancel(DialogInterface dialog) {
			    	// Cancelling the dialog cancels the download and closes the screen, since
			    	// there is nothing to show without it.
			    	AddTask.this.cancel(true);
			    	finish();
			    }
			});
	   	   	pd.show();
		}
		
		// Código en el que se hace el trabajo de la tarea en el hilo de procesamiento en segundo plano.
		// Los parametros pasados a esta premisa consisten en los parametros de la ejecución de AsyncTask.
		@Override
		protected Void doInBackground(Void... params) {
	        /** Obtenemos el XML */
	        String xml = funcions.getXML(url.toString());
	        // A null response means the download failed, reported to onPostExecute as "no".
	        if(xml == null) {
	        	validacio = "no"; 
	        } else {
		        /** Convertimos el XML a XML Document */     
		        Document doc = funcions.XMLfromString(xml);
		        // A response that cannot be parsed into a Document is treated like a failed
		        // download.
		        if(doc == null) {
		        	validacio = "no";
		        } else {
		        	// Set before the rows are checked; it is overwritten with "no_items" when the
		        	// response holds no ROW element.
		        	validacio = "si";
		        	/** Obtenemos el Nodelist de todos los nodos ROW. */
			        NodeList nodeList = doc.getElementsByTagName("ROW");
			        
			        if(nodeList.getLength() != 0) {
				        /** Recorremos la lista de nodos. */         	        
				        for(int pos = 0; pos < nodeList.getLength(); pos++){
				        	// One Pedido per ROW; child elements are matched by name ignoring
				        	// case, unknown names are skipped, and fields whose element is absent
				        	// are left as Pedido holds them by default.
				        	Pedido ped = new Pedido();
				        	/** Obtenemos el nodo ROW */
					        Node nod = nodeList.item(pos); 
					        /** Creamos nodeList en base al nodo */
					        NodeList nlu = nod.getChildNodes();   
					        for(int post = 0; post < nlu.getLength(); post++){
						        /** Obtenemos cada uno de los elementos del pedido. */
						       	Node nu = nlu.item(post);
						       	
						       	// Whitespace between elements arrives as text nodes named "#text",
						       	// which match no branch and are ignored.
						       	String nom_element = nu.getNodeName();
						       	
						       	if(nom_element.equalsIgnoreCase("object_type")) {
						       		// An empty element such as <total/> has no child, so the field
						       		// is set to "" instead of calling getFirstChild() on nothing.
						       		if(nu.hasChildNodes() == false) {
						       			ped.set_object_type("");
						       		} else {
						       			// Only the first child's value is kept, e.g.
						       			// <order_id>1234</order_id> stores "1234".
						       			ped.set_object_type(nu.getFirstChild().getNodeValue());
						       		}
						       	} else if(nom_element.equalsIgnoreCase("order_id")) {
						       		if(nu.hasChildNodes() == false) {
						       			ped.set_order_id("");
						       		} else {
						       			ped.set_order_id(nu.getFirstChild().getNodeValue());
						       		}
						       	} else if(nom_element.equalsIgnoreCase("date")) {
						       		if(nu.hasChildNodes() == false) {
						       			ped.set_date("");
						       		} else {
						       			ped.set_date(nu.getFirstChild().getNodeValue());
						       		}
						       	} else if(nom_element.equalsIgnoreCase("status")) {
						       		if(nu.hasChildNodes() == false) {
						       			ped.set_status("");
						       		} else {
						       			ped.set_status(nu.getFirstChild().getNodeValue());
						       		}
						       	} else if(nom_element.equalsIgnoreCase("send_to")) {
						       		if(nu.hasChildNodes() == false) {
						       			ped.set_send_to("");
						       		} else {
						       			ped.set_send_to(nu.getFirstChild().getNodeValue());
						       		}
						       	} else if(nom_element.equalsIgnoreCase("num_prods")) {
						       		if(nu.hasChildNodes() == false) {
						       			ped.set_num_prods("");
						       		} else {
						       			ped.set_num_prods(nu.getFirstChild().getNodeValue());
						       		}
						       	} else if(nom_element.equalsIgnoreCase("total")) {
						       		if(nu.hasChildNodes() == false) {
						       			ped.set_total("");
						       		} else {
						       			ped.set_total(nu.getFirstChild().getNodeValue());
						       		}
						       	} else if(nom_element.equalsIgnoreCase("invoice")) {
						       		if(nu.hasChildNodes() == false) {
						       			ped.set_invoice("");
						       		} else {
						       			ped.set_invoice(nu.getFirstChild().getNodeValue());
						       		}
						       	} else if(nom_element.equalsIgnoreCase("is_rma")) {
						       		if(nu.hasChildNodes() == false) {
						       			ped.set_is_rma("");
						       		} else {
						       			ped.set_is_rma(nu.getFirstChild().getNodeValue());
						       		}
						       	} else if(nom_element.equalsIgnoreCase("insert_rma")) {
						       		if(nu.hasChildNodes() == false) {
						       			ped.set_insert_rma("");
						       		} else {
						       			ped.set_insert_rma(nu.getFirstChild().getNodeValue());
						       		}
						       	} else if(nom_element.equalsIgnoreCase("is_reembols")) {
						       		if(nu.hasChildNodes() == false) {
						       			ped.set_is_reembols("");
						       		} else {
						       			ped.set_is_reembols(nu.getFirstChild().getNodeValue());
						       		}
						    	} else if(nom_element.equalsIgnoreCase("is_confirm")) {
						       		if(nu.hasChildNodes() == false) {
						       			ped.set_is_confirm("");
						       		} else {
						       			ped.set_is_confirm(nu.getFirstChild().getNodeValue());
						       		}
						       	}	 
					        }
					        // The order is added even if none of its elements matched, giving a
					        // row whose fields are all unset.
					        pedidos.add(ped);
				        }
			        } else {
				        	// An empty result is kept apart from a failure so onPostExecute can
				        	// show a "no orders" message and close.
				        	validacio = "no_items";
				    }
		        }
	        }
			return null;
		}

        protected void onProgressUpdate(Void unused) {
        }
   
		/**
		 * Este método es llamado después del método doInBackground(Params... params) y se encarga de recibir los datos obtenidos en este método.
		 */
		@Override
       	protected void onPostExecute(Void result) {
			/** Miramos a ver si va todo bien. */ 
			if(validacio.equals("si")) {
				// A "si" result always has at least one row, so get(0) exists; an "error_login"
				// object_type there means the server rejected the session credentials.
				if(pedidos.get(0).get_object_type().equals("error_login") == false) {
					// Parallel arrays: index pos in each array belongs to the same order, which
					// ImageAdapter relies on when it reads them by row position.
					String[] llista_id_pedido = new String[pedidos.size()];
					String[] llista_data_pedido = new String[pedidos.size()];
					String[] llista_num_prods = new String[pedidos.size()];
					String[] llista_status = new String[pedidos.size()];
					String[] llista_total = new String[pedidos.size()];
					String[] llista_sendto = new String[pedidos.size()];
					String[] llista_insert_rma = new String[pedidos.size()];
					String[] llista_is_rma = new String[pedidos.size()];
					String[] llista_is_reembols = new String[pedidos.size()];
					String[] llista_is_confirm = new String[pedidos.size()];
					for(int pos = 0; pos < pedidos.size(); pos++) {
						llista_id_pedido[pos] = pedidos.get(pos).get_order_id();
						llista_data_pedido[pos] = pedidos.get(pos).get_date();
						llista_num_prods[pos] = pedidos.get(pos).get_num_prods();
						llista_status[pos] = pedidos.get(pos).get_status();
						llista_total[pos] = pedidos.get(pos).get_total();
						llista_sendto[pos] = pedidos.get(pos).get_send_to();
						llista_insert_rma[pos] = pedidos.get(pos).get_insert_rma();
						llista_is_rma[pos] = pedidos.get(pos).get_is_rma();
						llista_is_reembols[pos] = pedidos.get(pos).get_is_reembols();
						llista_is_confirm[pos] = pedidos.get(pos).get_is_confirm();
					}
					listView = (ListView) findViewById(R.id.llistat_pedidos);
					// Passing view IDs and arrays lets the adapter look up each row's widgets in
					// the fila_pedidos layout.
					listView.setAdapter(new  ImageAdapter(MisPedidos.this,R.layout.fila_pedidos, R.id.text_id_pedido, 
							R.id.text_data_pedido, R.id.text_num_prods, R.id.text_status, R.id.text_total, R.id.text_sendto, R.id.image_estado,
							R.id.image_rma_doa, R.id.image_estado_rma, R.id.image_detalles_pedido, R.id.image_reembols, R.id.image_icon_estat,
							R.id.image_contra, R.id.text_pedido_contra, R.id.linear_contra, llista_id_pedido, llista_data_pedido, llista_num_prods,
							llista_status, llista_total, llista_sendto, llista_insert_rma, llista_is_rma, llista_is_reembols, llista_is_confirm));
				} else {
					// Clears the stored session and sends the user back to the main activity so
					// they can sign in again.
					funcions.CerrarSession();
					Intent intent = new Intent();
					intent.setComponent(new ComponentName(MisPedidos.this,CalvatoActivity.class));
					startActivity(intent);
					finish();
				}
			} else {
				// A failed download leaves the screen open with no list, where the refresh menu
				// item can retry; an empty result shows a toast and closes the screen.
				if(validacio.equals("no")) {
					funcions.cridar_toast("xml_error");
				} else {
					funcions.cridar_toast("no_pedidos");
					finish();
				}
			}
			// Dismissed last, after every branch, including the ones that already called finish().
			pd.dismiss();
	  	}
    }
    
    /**
     * Builds one row per order from the parallel arrays given by AddTask; the count comes from
     * llista_id_pedido, so all arrays must have at least that length.
     */
    public class ImageAdapter extends BaseAdapter {
        private Activity context;
        private int layoutId;
        private int text_id_pedido, text_data_pedido, text_num_prods, text_status, text_total, text_sendto, text_pedido_contra;
        private int image_estado, image_rma_doa, image_estado_rma, image_detalles_pedido, image_reembols, image_contra, image_icon_estat;
        private String[] llista_id_pedido, llista_data_pedido, llista_num_prods, llista_status, llista_total, llista_sendto, llista_insert_rma, llista_is_rma, llista_is_reembols, llista_is_confirm;
        private int linear_contra;
        
        ImageAdapter(Activity context, int layoutId, int text_id_pedido, int text_data_pedido, int text_num_prods, int text_status, int text_total,
        		int text_sendto, int image_estado, int image_rma_doa, int image_estado_rma, int image_detalles_pedido, int image_reembols,
        		int image_icon_estat, int image_contra, int text_pedido_contra, int linear_contra, String[] llista_id_pedido, String[] llista_data_pedido, String llista_num_prods[], String llista_status[],
        		String[] llista_total, String[] llista_sendto, String llista_insert_rma[], String llista_is_rma[], String llista_is_reembols[], String llista_is_confirm[]) {
            this.context=context;
            this.text_id_pedido=text_id_pedido;
            this.text_data_pedido=text_data_pedido;
            this.text_num_prods=text_num_prods;
            this.text_status=text_status;
            this.text_total=text_total;
            this.text_sendto=text_sendto;
            this.text_pedido_contra=text_pedido_contra;
            this.image_estado=image_estado;
            this.image_rma_doa=image_rma_doa;
            this.image_estado_rma=image_estado_rma;
            this.image_detalles_pedido=image_detalles_pedido;
            this.image_reembols=image_reembols;
            this.image_contra=image_contra;
            this.image_icon_estat=image_icon_estat;
            this.layoutId=layoutId;
            this.llista_id_pedido=llista_id_pedido;
            this.llista_data_pedido=llista_data_pedido;
            this.llista_num_prods=llista_num_prods;
            this.llista_status=llista_status;
            this.llista_total=llista_total;
            this.llista_sendto=llista_sendto;
            this.llista_insert_rma=llista_insert_rma;
            this.llista_is_rma=llista_is_rma;
            this.llista_is_reembols=llista_is_reembols;
            this.llista_is_confirm=llista_is_confirm;   
            this.linear_contra=linear_contra;
        }
     
        public int getCount() {
            return llista_id_pedido.length;
        }
         
        public Object getItem(int position) {
            // Returns the position itself rather than an order; row data is read from the arrays,
            // not through getItem.
            return position;
        }
         
        public long getItemId(int position) {
            return position;
        }
         
        /**
         * Inflates a new row on every call without reusing convertView, loads both fonts, fills
         * the labels and sets up the status icon and the four action buttons together with their
         * click handlers.
         */
        public View getView(final int pos, View convertView, ViewGroup parent) {

        	Typeface tf = Typeface.createFromAsset(MisPedidos.this.getApplicationContext().getAssets(),"fonts/Roboto-Regular.ttf");
    		Typeface tf2 = Typeface.createFromAsset(MisPedidos.this.getApplicationContext().getAssets(),"fonts/Roboto-Bold.ttf");
    		
        	LayoutInflater inflater = context.getLayoutInflater();
            View row = inflater.inflate(layoutId, null);
            TextView label_id_pedido = (TextView) row.findViewById(text_id_pedido);
            TextView label_data_pedido = (TextView) row.findViewById(text_data_pedido);
            TextView label_num_prods = (TextView) row.findViewById(text_num_prods);
            TextView label_status = (TextView) row.findViewById(text_status);
            TextView label_total = (TextView) row.findViewById(text_total);
            TextView label_sendto = (TextView) row.findViewById(text_sendto);
            ImageView img_estado = (ImageView) row.findViewById(image_estado);
            ImageView img_rma_doa = (ImageView) row.findViewById(image_rma_doa);
            ImageView img_estado_rma = (ImageView) row.findViewById(image_estado_rma);
            ImageView img_detalles_pedido = (ImageView) row.findViewById(image_detalles_pedido);
            Button img_reemb = (Button) row.findViewById(image_reembols);
            ImageView img_i_estat = (ImageView) row.findViewById(image_icon_estat);
            ImageView img_i_contra = (ImageView) row.findViewById(image_contra);
            LinearLayout l_contra = (LinearLayout) row.findViewById(linear_contra);
            
            label_id_pedido.setTypeface(tf2);
            label_status.setTypeface(tf2);
            label_data_pedido.setTypeface(tf);
            label_num_prods.setTypeface(tf);
            label_sendto.setTypeface(tf);
            label_total.setTypeface(tf);
            
            // Each label is a localized prefix, a space and the value; the total also gets a euro
            // sign, e.g. a prefix, then "12.50€".
            label_id_pedido.setText(getText(R.string.num_pedido) + " " + llista_id_pedido[pos]);
            label_data_pedido.setText(getText(R.string.data) + " " + llista_data_pedido[pos]);
            label_num_prods.setText(getText(R.string.num_productos) + " " + llista_num_prods[pos]);
            label_status.setText(getText(R.string.estado) + " " + llista_status[pos]);
            label_sendto.setText(getText(R.string.enviado_a) + " " + llista_sendto[pos]);
            label_total.setText(getText(R.string.importe_total) + " " + llista_total[pos] + "€");
            // The status icon is chosen by exact, case-sensitive comparison with the server's
            // status text; any other value, including "", shows the cancel icon.
            if(llista_status[pos].equals("Pendiente") == true) {
            	img_i_estat.setImageResource(R.drawable.common_status_pending);
            	
            } else if(llista_status[pos].equals("Procesando") == true) {
            	img_i_estat.setImageResource(R.drawable.common_status_processing);
            	
            } else if(llista_status[pos].equals("Enviado") == true) {
            	img_i_estat.setImageResource(R.drawable.common_status_sended);
            	
            } else {
            	img_i_estat.setImageResource(R.drawable.common_status_cancel);
            }
            
        	// Final copy of the row position so the click listeners below can read the arrays for
        	// this row.
        	final int posicio = pos;
        	// When is_reembols is "0" the confirmation block and its icon are removed from their
        	// parents, so that row takes no space for them.
        	if(llista_is_reembols[posicio].equals("0") == true) {
        		((ViewGroup) l_contra.getParent()).removeView(l_contra);   
        		((ViewGroup) img_i_contra.getParent()).removeView(img_i_contra);
            } else {
            	TextView label_pedido_contra = (TextView) row.findViewById(text_pedido_contra);
            	label_pedido_contra.setTypeface(tf2);
            	// is_confirm "1" marks an order already confirmed: green icon, "confirmed" text
            	// and black-on-default button look.
            	if(llista_is_confirm[posicio].equals("1") == true) {
                	img_i_contra.setImageResource(R.drawable.orders_icon_euro_ok);
                	img_reemb.setText(getText(R.string.confirmado));
                	img_reemb.setBackgroundResource(R.drawable.boto_app);
                	img_reemb.setTextColor(Color.parseColor("#000000"));
                } else { 
                	img_i_contra.setImageResource(R.drawable.orders_icon_euro_pending);
                }
                img_reemb.setTypeface(tf2);
                // The click first checks the network, then refuses if the order is already
                // confirmed, and only then opens the confirmation dialog.
                img_reemb.setOnClickListener(new View.OnClickListener() {
                      public void onClick(View v) {
                    	if(funcions.checkInternetConnection() == false) {
                   			funcions.cridar_toast("no_internet");
                   		} else {
                        	if(llista_is_confirm[posicio].equals("1") == true) {
                        		funcions.cridar_toast("comanda_ya_confirmada");
                        	} else {
	                       		// Stored in the shared dlg field so the accept and cancel handlers
	                       		// can dismiss it; a new dialog replaces it on each click.
	                       		dlg = new Dialog(MisPedidos.this);
	                       		/* sin titulo */
	                       		dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
	                       		dlg.setContentView(R.layout.confirmar_complet);
	                       		// Here tf2 is the regular font and tf the bold one, the reverse of
	                       		// the names in getView.
	                       		Typeface tf2 = Typeface.createFromAsset(MisPedidos.this.getApplicationContext().getAssets(),"fonts/Roboto-Regular.ttf");
	                       		Typeface tf = Typeface.createFromAsset(MisPedidos.this.getApplicationContext().getAssets(),"fonts/Roboto-Bold.ttf");
	                       		TextView tit = (TextView)dlg.findViewById(R.id.text_titol_alert);
	                       		ImageView image_alert = (ImageView)dlg.findViewById(R.id.image_alert);
	                       		image_alert.setImageResource(R.drawable.cat_manufacturer_icon_blanc);
	                       		tit.setTypeface(tf2);
	                       		tit.setText(R.string.confirmar_pedido);
	                       		// The dialog is shown before its widgets are looked up and styled.
	                       		dlg.show();
	                       		
	                       		TextView text = (TextView)dlg.findViewById(R.id.seguro_confirmar);
	                       		Button baceptar = (Button)dlg.findViewById(R.id.b_confirmar);
	                       		Button bcancelar = (Button)dlg.findViewById(R.id.b_cancelar);
	                       		baceptar.setTypeface(tf);
	                       		bcancelar.setTypeface(tf);
	                       		text.setTypeface(tf);
	                       		        	                
	                       		baceptar.setOnClickListener(new View.OnClickListener() {
	                       	  		public void onClick(View v) {
	                       	  			// The network is checked again, since it may have dropped
	                       	  			// while the dialog was open.
	                       	  			if(funcions.checkInternetConnection() == false) {
		                       	   			funcions.cridar_toast("no_internet");
		                       	   		} else {
		                       	   			try {
		                       	   				// Overwrites the shared url with a confirmOrder
		                       	   				// request for this row's order ID, which AddTask2
		                       	   				// then reads.
		                       	   				URI uri = new URI("http://store.tienda.example/ws.php?" +
		                       	   					"function=confirmOrder&" +
		                       	   					"email=" + Uri.encode(Globals.getMail()) + "&" +
		                       	   					"ID=" + Uri.encode(Globals.getPassword()) + "&" +
		                       	   					"cID=" + Globals.getCustomer_ID() + "&" +
		                       	   					"order_id=" + llista_id_pedido[posicio]);
		                       	   				url = uri.toURL();
		                       	   			} catch (URISyntaxException e) {
		                       	   				funcions.cridar_toast("uri_error");
		                       				    e.printStackTrace();
		                       	             } catch (MalformedURLException e) {
		                       	        		funcions.cridar_toast("uri_error");
		                       	             	e.printStackTrace();
		                       	             }
		                       	   			// The dialog closes before AddTask2 starts so that
		                       	   			// task's progress dialog is not hidden behind it.
		                       	   			dlg.dismiss();
		                       	   			task2 = new AddTask2();
		                       	   			task2.execute();
		                       	   		}
	                       	  		}
	                       	  	});       	
	                       		    
	                       	  	bcancelar.setOnClickListener(new View.OnClickListener() {
	                       	  		public void onClick(View v) {
	                       	  			// Cancelling only shows a toast and closes the dialog;
	                       	  			// nothing is sent.
	                       	  			funcions.cridar_toast("cancelar");
	                       	  			dlg.dismiss();
	                       	  		}
	                       	  	});
                        	}
                   		}
                      }
                });
            }
            
        	// Size buckets by dp width: 360 gives the phone drawable, 650 the 7-inch one, 800 or
        	// more the large tablet one.
        	if(dpWidth < 600) {
				img_estado.setImageResource(R.drawable.boto_status);
        	} else if(dpWidth < 720) {
				img_estado.setImageResource(R.drawable.boto_status_tablet7);
        	} else {
        		img_estado.setImageResource(R.drawable.boto_status_tablet);
        	}

        	img_estado.setOnClickListener(new View.OnClickListener() {
   	       		public void onClick(View v) {
   	       			if(funcions.checkInternetConnection() == false) {
                   		funcions.cridar_toast("no_internet");
                   	} else {
	   	       			Intent intent = new Intent();
	                   	// The status screen receives only the order ID and looks up the rest
	                   	// itself.
	                   	intent.setComponent(new ComponentName(MisPedidos.this,Estado_pedido.class));
	                   	intent.putExtra("order_id", llista_id_pedido[posicio]);
	                   	startActivity(intent);
                   	}
   	       		}
   	        });
        	
        	// An insert_rma of "0" shows the disabled icon, but the button still responds with an
        	// explanatory toast rather than being disabled.
        	if(llista_insert_rma[posicio].equals("0") == true) {
            	if(dpWidth < 600) {
					img_rma_doa.setImageResource(R.drawable.orders_icon_dev_off);
	        	} else if(dpWidth < 720) {
					img_rma_doa.setImageResource(R.drawable.orders_icon_dev_off_tablet7);
	        	} else {
	        		img_rma_doa.setImageResource(R.drawable.orders_icon_dev_off_tablet);
	        	}
            } else {
            	if(dpWidth < 600) {
					img_rma_doa.setImageResource(R.drawable.boto_rma_doa);
	        	} else if(dpWidth < 720) {
					img_rma_doa.setImageResource(R.drawable.boto_rma_doa_tablet7);
	        	} else {
	        		img_rma_doa.setImageResource(R.drawable.boto_rma_doa_tablet);
	        	}	
            }

        	img_rma_doa.setOnClickListener(new View.OnClickListener() {
        		public void onClick(View v) { 
        			if(funcions.checkInternetConnection() == false) {
                   		funcions.cridar_toast("no_internet");
                  	} else {
		        		if(llista_insert_rma[posicio].equals("0") == true) {
		        			funcions.cridar_toast("no_insert_rma");
		        		} else {
		        			Intent intent = new Intent();
			        		intent.setComponent(new ComponentName(MisPedidos.this,VistaWeb_incidencies.class));
			        		// The insertRMA URL is not fetched here; it is handed to
			        		// VistaWeb_incidencies along with a title, using the same credential
			        		// encoding as the other requests.
			        		String url_enviar = "http://store.tienda.example/ws.php?function=insertRMA&email=" + Uri.encode(Globals.getMail()) +
			        					"&ID=" + Uri.encode(Globals.getPassword()) +
			        					"&cID=" + Globals.getCustomer_ID() +
			        					"&oID=" + llista_id_pedido[posicio];
			        		intent.putExtra("url", url_enviar);
			        		intent.putExtra("title", MisPedidos.this.getText(R.string.insertar_rma));
	                    	startActivity(intent);
		        		}
                  	}
        		}
        	});
        	
        	// is_rma works like insert_rma: "0" shows the disabled icon and a click only shows a
        	// toast.
        	if(llista_is_rma[posicio].equals("0") == true) {
            	if(dpWidth < 600) {
					img_estado_rma.setImageResource(R.drawable.orders_icon_inci_off);
	        	} else if(dpWidth < 720) {
					img_estado_rma.setImageResource(R.drawable.orders_icon_inci_off_tablet7);
	        	} else {
	        		img_estado_rma.setImageResource(R.drawable.orders_icon_inci_off_tablet);
	        	}
            } else {
            	if(dpWidth < 600) {
					img_estado_rma.setImageResource(R.drawable.boto_inci);
	        	} else if(dpWidth < 720) {
					img_estado_rma.setImageResource(R.drawable.boto_inci_tablet7);
	        	} else {
	        		img_estado_rma.setImageResource(R.drawable.boto_inci_tablet);
	        	}
            }
        	img_estado_rma.setOnClickListener(new View.OnClickListener() {
        		public void onClick(View v) { 
        			if(funcions.checkInternetConnection() == false) {
                   		funcions.cridar_toast("no_internet");
                  	} else {
                  		if(llista_is_rma[posicio].equals("0") == true) {
		        			funcions.cridar_toast("no_rma");
		        		} else {
		        			Intent intent = new Intent();
		        			// Opens the RMA status screen for this order.
		        			intent.setComponent(new ComponentName(MisPedidos.this,Estado_RMA.class));
		        			intent.putExtra("order_id", llista_id_pedido[posicio]);
		        			startActivity(intent);
		        		}
                  	}
        		}
        	});
        	
        	// The details button has no disabled state; it is always shown in the size bucket for
        	// the screen.
        	if(dpWidth < 600) {
				img_detalles_pedido.setImageResource(R.drawable.boto_box);
        	} else if(dpWidth < 720) {
				img_detalles_pedido.setImageResource(R.drawable.boto_box_tablet7);
        	} else {
        		img_detalles_pedido.setImageResource(R.drawable.boto_box_tablet);
        	}
        	img_detalles_pedido.setOnClickListener(new View.OnClickListener() {
        		public void onClick(View v) { 
        			if(funcions.checkInternetConnection() == false) {
                   		funcions.cridar_toast("no_internet");
                  	} else {
        				Intent intent = new Intent();
        				// Opens the order detail screen, which receives only the order ID.
        				intent.setComponent(new ComponentName(MisPedidos.this,Detalles_pedido.class));
        				intent.putExtra("order_id", llista_id_pedido[posicio]);
        				startActivity(intent);
        			}
        		}
        	});
        	
            return row;
    	}
    }
    
    /**
     * Sends the confirmation request built by the confirm button and reports the server's answer;
     * it depends on url having been set just before execute().
     */
    class AddTask2 extends AsyncTask<Void,Integer,Void>
	{
		
		// Se usa para indicar al usuario que se está realizando la tarea durante la ejecución de la primera llamada de
		// AsyncTask, posiblemente en el hilo UI
		protected void onPreExecute()
		{
			// Replaces the shared pd with a "confirming" dialog; cancelling it cancels the request
			// and closes the screen.
			pd = new MyColorDialog.Builder(MisPedidos.this, R.style.RedAlertDialogTheme).setMessage(getText(R.string.confirmando)).create();
			pd.setCancelable(true);
			pd.setCanceledOnTouchOutside(false);
			pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
			    @Override
				public void onCancel(DialogInterface dialog) {
			    	AddTask2.this.cancel(true);
			    	finish();
			    }
			});
	   	   	pd.show();
		}
		
		// Código en el que se hace el trabajo de la tarea en el hilo de procesamiento en segundo plano.
		// Los parametros pasados a esta premisa consisten en los parametros de la ejecución de AsyncTask.
		@Override
		protected Void doInBackground(Void... params) {
	        /** Obtenemos el XML */
	        String xml = funcions.getXML(url.toString());
	        
	        // A download failure becomes "no", handled the same way as in AddTask.
	        if(xml == null) {
	        	validacio = "no"; 
	        } else {
		        /** Convertimos el XML a XML Document */     
		        Document doc = funcions.XMLfromString(xml);
		        
		        if(doc == null) {
		        	validacio = "no";
		        } else {
		        	validacio = "si";
		        	// Reset first so an object_type left from an earlier confirmation cannot carry
		        	// over when the response lacks that element.
		        	object_type = "";
			        /** Obtenemos el Nodelist de todos los nodos ROW. */
			        NodeList nodeList = doc.getElementsByTagName("ROW");
			        // Only the first ROW is examined, and only its object_type element; other
			        // elements are ignored.
			        if(nodeList.getLength() != 0) {
				        /** Obtenemos el primer nodo ROW */
				        Node nod = nodeList.item(0); 
				        /** Creamos nodeList en base al nodo */
				        NodeList nlu = nod.getChildNodes();   
				        for(int pos = 0; pos < nlu.getLength(); pos++){
				        	/** Obtenemos cada uno de los elementos de la respuesta. */
				        	Node nu = nlu.item(pos);
				        	
				        	String nom_element = nu.getNodeName();
				        	
				        	if(nom_element.equalsIgnoreCase("object_type")) {
				        		if(nu.hasChildNodes() == false) {
				        			object_type = "";
				        		} else {
				        			// The first child's text is kept, e.g.
				        			// <object_type>error</object_type> stores "error".
				        			object_type = nu.getFirstChild().getNodeValue();
				        		}
				        	}		
					    }
			        } else {
			        	// Here a response without rows counts as a failure, unlike AddTask, which
			        	// reports "no_items".
			        	validacio = "no";
			        }
		        }
	        }
			return null;
		}

        protected void onProgressUpdate(Void unused) {
        }
   
		/**
		 * Este método es llamado después del método doInBackground(Params... params) y se encarga de recibir los datos obtenidos en este método.
		 */
		@Override
       	protected void onPostExecute(Void result) {
			/** Miramos a ver si va todo bien. */ 
			if(validacio.equals("si")) {
				// This task looks for "error", unlike AddTask's "error_login"; either way the
				// session is closed and the user returns to the main activity.
				if(object_type.equals("error")) {
					funcions.CerrarSession();
					Intent intent = new Intent();
					intent.setComponent(new ComponentName(MisPedidos.this,CalvatoActivity.class));
					startActivity(intent);
					finish();
				} else {
					// Any other object_type, including "", counts as success; the screen closes,
					// so the updated confirmation state appears only when the list is opened
					// again.
					funcions.cridar_toast("pedido_confirmado");
					finish();
				}
			} else {
				if(validacio.equals("no")) {
					funcions.cridar_toast("xml_error");
				} else {
					funcions.cridar_toast("no_element");
				}
			}
			// As in AddTask, the progress dialog is dismissed after every branch.
			pd.dismiss();
	  	}
    }
}
