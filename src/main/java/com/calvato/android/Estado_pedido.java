/*
 * Shows the status of one order: onCreate builds a web-service query URL from the stored
 * credentials and the "order_id" extra, then starts AddTask. AddTask downloads the XML in the
 * background and turns each ROW element into a Pedido. It reports the outcome through the shared
 * fields validacio and pedidos, which onPostExecute reads on the UI thread. onPostExecute then
 * logs out, fills the ListView through ImageAdapter, or shows a toast. The url field must be
 * assigned before the task runs, which is why the task is started last in onCreate.
 */
package com.calvato.android;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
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
import android.widget.BaseAdapter;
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

public class Estado_pedido extends Activity {
	
	/**
	 * Kept so onPause can see whether the load is still running and cancel it.
	 */
	private AddTask task;
	/**
	 * Created in onPreExecute and dismissed either in onPostExecute or in onPause.
	 */
	private ProgressDialog pd;
	private Funcions_globals funcions = new Funcions_globals(this);
    private URL url;
    /**
     * Outcome of the background load: "si" when a document was parsed and has at least one ROW,
     * "no" when download or parsing failed, "no_items" when the document has no ROW.
     */
    private String validacio;
    /**
     * Filled on the background thread with one entry per ROW, in document order, and read only
     * after the task has finished.
     */
    private List<Pedido> pedidos = new ArrayList<Pedido>();
    /**
     * Kept so the refresh menu item can relaunch this screen for the same order.
     */
    private String order_id;

	public void onCreate(Bundle saveInstanceState){
		super.onCreate(saveInstanceState);
		this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.estado_pedido);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titol_personalitzat);
        TextView tv = (TextView) findViewById(R.id.text_titol);
        Typeface tf = Typeface.createFromAsset(this.getApplicationContext().getAssets(), "fonts/Roboto-Regular.ttf");
        tv.setTypeface(tf);
        tv.setText(this.getText(R.string.estado_pedido));
        
        ImageView image_tit = (ImageView) findViewById(R.id.image_titol);
		image_tit.setImageResource(R.drawable.icon_title);
	    
		//Tracker general GoogleAnalytics
	    Tracker t = ((Globals) this.getApplication()).getTracker(Globals.TrackerName.APP_TRACKER);
        t.setScreenName(this.getText(R.string.estado_pedido).toString());
        t.enableAdvertisingIdCollection(true);
        t.send(new HitBuilders.AppViewBuilder().build());

        // Stored preferences are loaded only when no mail is in memory, so that the query below
        // has the account values it needs.
        if (Globals.getMail() == null || Globals.getMail().equals("")){
			funcions.Load_preferences();
		}

        // The launching intent must carry extras; if it has none, getExtras returns null and this
        // line throws.
        order_id = this.getIntent().getExtras().getString("order_id");
		
		//URL pedidos
        try {  
      	  // Email and the ID value are passed through Uri.encode; the customer ID and order_id are
      	  // appended as they are.
      	  URI uri = new URI("https://tienda.example/ws.php?function=getOrderStatus&email=" + Uri.encode(Globals.getMail()) + "&ID=" +
      	  	Uri.encode(Globals.getPassword()) + "&cID=" + Globals.getCustomer_ID() + "&order_id=" + order_id);
      	  url = uri.toURL();
      	}catch (URISyntaxException use){
	     	funcions.cridar_toast("uri_error");
			use.printStackTrace();
	    }catch (MalformedURLException mue) {
	    	funcions.cridar_toast("uri_error");
	    	mue.printStackTrace();
	    }
		// Started only after the url field has been set, because doInBackground reads it.
		task = new AddTask();
		task.execute(new Void[0]);	
	}
	
	class AddTask extends AsyncTask<Void,Integer,Void>{
       
	    protected void onPreExecute(){
	        // The dialog can be dismissed with the back key but not by touching outside it.
	        pd = new MyColorDialog.Builder(Estado_pedido.this, R.style.RedAlertDialogTheme).setMessage(getText(R.string.cargando)).create();
	        pd.setCancelable(true);
	        pd.setCanceledOnTouchOutside(false);
	        pd.setOnCancelListener(new DialogInterface.OnCancelListener(){
	            public void onCancel(DialogInterface dialog) {
	                // Cancelling the dialog stops the task and closes the screen, so no
	                // half-loaded list is shown.
	                cancel(true);
	                Estado_pedido.this.finish();
	            }
	        });
	        pd.show();
	    }
	 
	    protected Void doInBackground(Void...params){
        //Call xml pedidos
        	String xml = funcions.getXML(url.toString());
			
	    	// A null result from getXML is treated as a download failure.
	    	if (xml == null){
	    		validacio = "no";
	    	}
	    	else{
	    		//parse xml pedidos
	    		Document doc = funcions.XMLfromString(xml);
	    		if (doc == null){
	    			validacio = "no";
	    		}
	    		else{
	    			// Set before counting rows and overwritten below when there are none, so "si"
	    			// always means pedidos has at least one entry.
	    			validacio = "si";
	    			NodeList nodelist_ROW = doc.getElementsByTagName("ROW");
		            if (nodelist_ROW.getLength() != 0){
			            for (int i = 0; i < nodelist_ROW.getLength(); i++){
			            	Pedido ped = new Pedido();
			            	Node row_temp = nodelist_ROW.item(i);
			            	// Children are matched by tag name, ignoring case; unmatched nodes
			            	// such as whitespace text are skipped. An element with no children
			            	// stores "", otherwise its first child's value, e.g.
			            	// <status>Enviado</status> gives "Enviado".
			            	NodeList hijos_ROW = row_temp.getChildNodes();
			            	for (int j = 0; j < hijos_ROW.getLength(); j++){
			            		Node pe = hijos_ROW.item(j);
			            		String columna = pe.getNodeName();
		            			if (columna.equalsIgnoreCase("object_type")){
		            				if (!pe.hasChildNodes()){
		            					ped.set_object_type("");
		            				}
		            				else{
		            					ped.set_object_type(pe.getFirstChild().getNodeValue());
		            				}
		            			}
		            			else if (columna.equalsIgnoreCase("order_id")){
		            				if (!pe.hasChildNodes()){
		            					ped.set_order_id("");
		            				}
		            				else{
		            					ped.set_order_id(pe.getFirstChild().getNodeValue());
		            				}
		            			}
		            			else if (columna.equalsIgnoreCase("date")){
		            				if (!pe.hasChildNodes()){
		            					ped.set_date("");
		            				}
		            				else{
		            					ped.set_date(pe.getFirstChild().getNodeValue());
		            				}
		            			}
		            			else if (columna.equalsIgnoreCase("status")){
		            				if (!pe.hasChildNodes()){
		            					ped.set_status("");
		            				}
		            				else{
		            					ped.set_status(pe.getFirstChild().getNodeValue());
		            				}
		            			}
		            			else if (columna.equalsIgnoreCase("comment")){
		            				if (!pe.hasChildNodes()){
		            					ped.set_comment("");
		            				}
		            				else{
		            					ped.set_comment(pe.getFirstChild().getNodeValue());
		            				}
		            			}
		            			else if (columna.equalsIgnoreCase("url_tracking")){
		            				if (!pe.hasChildNodes()){
		            					ped.set_url_tracking("");
		            				}
		            				else{
		            					ped.set_url_tracking(pe.getFirstChild().getNodeValue());
		            				}
		            			}
		            			else if (columna.equalsIgnoreCase("telefon")){
		            				if (!pe.hasChildNodes()){
		            					ped.set_telefon("");
		            				}
		            				else{
		            					ped.set_telefon(pe.getFirstChild().getNodeValue());
		            				}
		            			}
		            		}
			            	//Añadir al list
			            	pedidos.add(ped);
			            }
		            }
		            else{
		            	validacio = "no_items";
		            }
	    		}
	    	}
	    	// Nothing is returned; results travel to onPostExecute through validacio and pedidos.
	    	return null;
	    }
	 
	    protected void onProgressUpdate(Void...valor){
	 
	    }
	 
	    protected void onPostExecute(Void result){
	    	if (validacio.equals("si")){
	    		// Safe to read index 0 because "si" implies at least one row. An object_type of
	    		// "error_login" on that first row closes the session and returns to the main
	    		// activity instead of listing orders.
	    		if (pedidos.get(0).get_object_type().equals("error_login")){
	 	        	funcions.CerrarSession();
	 				//Cridem a l'activity principal
	 				Intent intent = new Intent();
	 				intent.setComponent(new ComponentName(Estado_pedido.this, CalvatoActivity.class));
	 				startActivity(intent);
	 				finish();
		    	}
	 	        else{
	        		// Each field is copied into its own array at the same index, so index i of all
	        		// six arrays describes the same order.
	        		String[]llista_id_pedido = new String[pedidos.size()];
		    		String[]llista_data_pedido = new String[pedidos.size()];
		    		String[]llista_status = new String[pedidos.size()];
		    		String[]llista_comment = new String[pedidos.size()];
		    		String[]llista_url_tracking = new String[pedidos.size()];
		    		String[]llista_telefon = new String[pedidos.size()];
	    			for (int i = 0;i < pedidos.size();i++){
	            		llista_id_pedido[i] = pedidos.get(i).get_order_id();
	            		llista_data_pedido[i] = pedidos.get(i).get_date();
	            		llista_status[i] = pedidos.get(i).get_status();
	            		llista_comment[i] = pedidos.get(i).get_comment();
	            		llista_url_tracking[i] = pedidos.get(i).get_url_tracking();
	            		llista_telefon[i] = pedidos.get(i).get_telefon();
	            	}
	        		ListView listView = (ListView)findViewById(R.id.llistat_estado_pedido);
	                listView.setAdapter(new ImageAdapter(Estado_pedido.this, R.layout.fila_estado_pedido, R.id.linearLayout_seguiment,
	                		R.id.image_consultar_seguimiento, R.id.image_llamar_seguimiento, R.id.text_id_pedido, R.id.text_data_pedido,
	                		R.id.text_status, R.id.text_comments, R.id.image_icon_estat, R.id.text_seguiment, R.id.text_trucar,
	                		llista_id_pedido, llista_data_pedido, llista_status, llista_comment, llista_url_tracking, llista_telefon));
	 	        }
	    	}
	    	else if (validacio.equals("no")){
	    		funcions.cridar_toast("xml_error");
	    	}
	    	else{
	    		funcions.cridar_toast("no_element");
	    	}
	    	// Dismissed after every outcome, including the logout branch.
	    	pd.dismiss();
	    }
	}
	
	 protected void onPause() {
		// If the screen is paused while loading, the dialog is dismissed, the task is cancelled
		// and the activity finishes, so returning later does not show a stale dialog.
		if (task != null && task.getStatus() != AsyncTask.Status.FINISHED) {
			pd.dismiss();
			task.cancel(true); 
			finish();
		}
	    super.onPause();
	 }
	 
	 /*Opciones menú
	   Aquest menu serà el que apareixerá al polsar el botó menú del mòbil */
	  
	 @Override
	 public boolean onCreateOptionsMenu(Menu menu) {
	     super.onCreateOptionsMenu(menu);
	     // Lets the letter shortcuts 'i' and 'a' below trigger the items from a hardware keyboard.
	     menu.setQwertyMode(true);
	            
	     // Item ids 0 and 1 are the values onOptionsItemSelected switches on.
	     MenuItem mnu1 =menu.add(0, 0, 0, getText(R.string.inicio));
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
	 
	 //Ací s'executaran les accions recollides (click) del menú
		  
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		  boolean pulsado = true;
	   	  switch (item.getItemId()){
	         //Inicio
			  case 0:
			   		Intent startMain = new Intent(this, CalvatoActivity.class);
			        // CLEAR_TOP with SINGLE_TOP brings an existing main activity to the front and
			        // removes the screens above it, instead of stacking a new copy.
			        startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			        startActivity(startMain);
			        finish();
			   		break;
			   		
			 //Actualización página
			  case 1:
				   	// Refresh is done by starting a fresh instance with the same order_id and
				   	// finishing this one, which repeats the whole query and load.
				   	Intent intent = new Intent();
					intent.setComponent(new ComponentName(Estado_pedido.this, Estado_pedido.class));
					intent.putExtra("order_id", order_id);
					startActivity(intent);
					finish();
					break;
			   		
	   	      default:
	   	    	 // Returning false for any other item lets the system handle it.
	   	    	 pulsado = false;
	   	   }
	   	  return pulsado;
	 }
	 
	  /**
	   * Binds the six parallel arrays to list rows; the row layout and every view id inside it are
	   * passed to the constructor, not looked up by name.
	   */
	  public class ImageAdapter extends BaseAdapter{
			Activity context;
			int image_consultar_seguimiento; 
			int image_llamar_seguimiento;
			int text_id_pedido;
			int text_data_pedido;
			int text_status;
			int text_comment;
			int text_seguiment;
			int text_trucar;
			int image_icon_estat;
			int layoutId;
			int layout_seguiment;
			private String[]llista_id_pedido;
			private String[]llista_data_pedido;
			private String[]llista_status;
			private String[]llista_comment;
			private String[]llista_url_tracking;
			private String[]llista_telefon;

		 	ImageAdapter(Activity context, int layoutId, int layout_seguiment, int image_consultar_seguimiento, int image_llamar_seguimiento, int text_id_pedido,
		 			int text_data_pedido, int text_status, int text_comment, int image_icon_estat, int text_seguiment, int text_trucar, String[]llista_id_pedido,
		 			String[]llista_data_pedido, String[]llista_status, String[]llista_comment, String[]llista_url_tracking, String[]llista_telefon) {
		 		this.context=context; 
		 		this.text_id_pedido=text_id_pedido;
		 		this.text_data_pedido=text_data_pedido;
		 		this.text_status=text_status;
		 		this.text_comment=text_comment;
		 		this.text_trucar=text_trucar;
		 		this.text_seguiment=text_seguiment;
		 		this.layoutId=layoutId;
		 		this.layout_seguiment=layout_seguiment;
		 		this.llista_id_pedido=llista_id_pedido;
		 		this.llista_data_pedido=llista_data_pedido;
		 		this.llista_status=llista_status;
		 		this.llista_comment=llista_comment;
		 		this.llista_url_tracking=llista_url_tracking;
		 		this.llista_telefon=llista_telefon;
		 		this.image_icon_estat=image_icon_estat;
		 		this.image_consultar_seguimiento=image_consultar_seguimiento;
		 		this.image_llamar_seguimiento=image_llamar_seguimiento;
		 	} 
			 
		    @Override
		    public int getCount(){
		    	// Row count comes from the id array; all six arrays are built with the same
		    	// length.
		    	return llista_id_pedido.length;
		    }
		    
		    @Override
		    public Object getItem(int position){
		    	// There is no item object; the position itself is returned.
		    	return position; 
		    }
		    
		    @Override
		    public long getItemId(int position){
		    	return position; 
		    }
		    
		    @Override
		    public View getView(final int pos, View convertView, ViewGroup parent){		        
		        // Each call inflates a new row and loads both typefaces again.
		        Typeface tf = Typeface.createFromAsset(Estado_pedido.this.getApplicationContext().getAssets(), "fonts/Roboto-Regular.ttf");
		        Typeface tf2 = Typeface.createFromAsset(getApplicationContext().getAssets(), "fonts/Roboto-Bold.ttf");
		        LayoutInflater inflater=context.getLayoutInflater();
		        View row=inflater.inflate(layoutId, null);
				final TextView label_id_pedido=(TextView)row.findViewById(text_id_pedido);	
				final TextView label_data_pedido=(TextView)row.findViewById(text_data_pedido);
				final TextView label_status=(TextView)row.findViewById(text_status);
				final TextView label_comment=(TextView)row.findViewById(text_comment);
				TextView label_text_seguiment=(TextView)row.findViewById(text_seguiment);
				TextView label_text_trucar=(TextView)row.findViewById(text_trucar);
				final ImageView img_i_estat=(ImageView)row.findViewById(image_icon_estat);
				final ImageView img_consultar=(ImageView)row.findViewById(image_consultar_seguimiento);
				final ImageView img_llamar=(ImageView)row.findViewById(image_llamar_seguimiento);
				label_id_pedido.setTypeface(tf2);
				label_status.setTypeface(tf2);
				label_data_pedido.setTypeface(tf);
				label_comment.setTypeface(tf);
				label_text_seguiment.setTypeface(tf2);
				label_text_trucar.setTypeface(tf2);
				// Only the exact strings "Pendiente", "Procesando" and "Enviado" get their own
				// icons; any other status, including "", gets the cancelled icon.
				if (llista_status[pos].equals("Pendiente")){
					img_i_estat.setImageResource(R.drawable.common_status_pending);
				}
				else if (llista_status[pos].equals("Procesando")){
					img_i_estat.setImageResource(R.drawable.common_status_processing);
				}
				else if (llista_status[pos].equals("Enviado")){
					img_i_estat.setImageResource(R.drawable.common_status_sended);
				}
				else{
					img_i_estat.setImageResource(R.drawable.common_status_cancel);
				}
				
				LinearLayout l_seg = (LinearLayout) row.findViewById(layout_seguiment);
				// The tracking and call buttons are shown only when the order has a non-empty
				// tracking URL; otherwise GONE hides them so they take no space.
				if (llista_url_tracking[pos] != null && !llista_url_tracking[pos].equals("")){
					l_seg.setVisibility(View.VISIBLE);
					img_consultar.setImageResource(R.drawable.boto_seguimiento);
			        img_llamar.setImageResource(R.drawable.boto_llamar);
			        // Final copy of the position for the click listeners below.
			        final int posicio = pos;
				    img_consultar.setOnClickListener(new View.OnClickListener() { 
				            @Override
				            public void onClick(View v) {
				            	// Both buttons check for a network connection before acting and
				            	// show a toast when there is none.
				            	if (!funcions.checkInternetConnection()) {
				    	    		funcions.cridar_toast("no_internet");
				    	    	}
				            	else{
				            		Intent intent = new Intent();
									intent.setComponent(new ComponentName(Estado_pedido.this, VistaWeb.class));
									// VistaWeb receives the tracking URL and the page title as
									// extras.
									intent.putExtra("url", llista_url_tracking[posicio]);
									intent.putExtra("title", getText(R.string.seguimiento));
									startActivity(intent);
				            	}
				            }
				    });
				    
				    img_llamar.setOnClickListener(new View.OnClickListener() { 
			            @Override
			            public void onClick(View v) {
		    	    		if (!funcions.checkInternetConnection()) {
		    	    			funcions.cridar_toast("no_internet");
		    	    		}
		    	    		else{
		    	    			// A call is placed only when the order has a phone number and the
		    	    			// device reports telephony; each failed check shows its own toast.
		    	    			if (llista_telefon[posicio] != null && !llista_telefon[posicio].equals("")){
			    	    			if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
										Intent callIntent = new Intent(Intent.ACTION_CALL);
										callIntent.setData(Uri.parse("tel:" + llista_telefon[posicio]));
										startActivity(callIntent);
			    	    			}
			    	    			else{
			    	    				funcions.cridar_toast("no_telefon");
			    	    			}
		    	    			}
		    	    			else{
		    	    				funcions.cridar_toast("no_telefon_seguiment");
		    	    			}
							}
			            }
			    	});;
				}
				else{
					l_seg.setVisibility(View.GONE);
				}
		        // The order id and status are shown after localized labels; date and comment are
		        // shown as received.
		        label_id_pedido.setText(getText(R.string.num_pedido) + " " + llista_id_pedido[pos]);
		        label_data_pedido.setText(llista_data_pedido[pos]);
		        label_status.setText(getText(R.string.estado) + " " + llista_status[pos]);
		        label_comment.setText(llista_comment[pos]);
		        return row;
		    }
	}
}
