/*
 * Shows the signed-in customer's account screen: a welcome line, four menu entries and four order
 * counters filled from a web service. onCreate styles the custom title, logs a screen view, builds
 * the request URL from the stored credentials and starts AddTask. The four entries stay disabled
 * until that task finishes. AddTask reads the first ROW of the returned XML on a background thread
 * into the object_type, validacio and orders_* fields. onPostExecute then reads those fields on
 * the UI thread and either fills the counters, shows an error toast, or closes the session and
 * returns to CalvatoActivity; counters whose text is not "0" become tappable and open MisPedidos
 * with a tipus extra.
 */
package com.calvato.android;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MiCuenta extends Activity
{	
	/**
	 * Helper bound to this activity; every connectivity check, toast, XML fetch, parse and session
	 * close in this screen goes through it.
	 */
	private Funcions_globals funcions=new Funcions_globals(this);
	/**
	 * Built in onCreate, with or without the registration key, and read by AddTask.doInBackground;
	 * it stays null if building the URI throws.
	 */
	private URL 		url;
	/**
	 * Set by doInBackground to "" once the XML parses, then to the ROW's object_type text; only
	 * the value "login_correct" makes onPostExecute show the counters.
	 */
	private String 		object_type=null;
	/**
	 * Either "si" (XML parsed) or "no" (no response, unparsable XML, or no ROW element);
	 * onPostExecute uses "no" to choose the error toast over ending the session.
	 */
	private String 		validacio;
	/**
	 * Order counts kept as text from the matching ROW child; an element that is present but empty
	 * yields "0", while an absent one leaves the field null.
	 */
	private String 		orders_env=null;
	private String      orders_proc=null;
	private String      orders_cancel=null;
	private String      orders_pend=null;
	private String 		suscription=null;
	private ProgressDialog pd;
	 
    @Override
	/** Se llama una vez se crea el activity....*/
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.mi_cuenta);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titol_personalitzat);
		TextView tv = (TextView) findViewById(R.id.text_titol);
		Typeface tf =Typeface.createFromAsset(getApplicationContext().getAssets(), "fonts/Roboto-Regular.ttf");
		Typeface tf2 =Typeface.createFromAsset(getApplicationContext().getAssets(), "fonts/Roboto-Bold.ttf");
        tv.setTypeface(tf);
        String s = (String) getText(R.string.mi_cuenta);
		tv.setText(s.toUpperCase());
 		
		///// ANALYTICS //////
		
		Tracker t = ((Globals) getApplication()).getTracker(Globals.TrackerName.APP_TRACKER);
		t.setScreenName(getText(R.string.mi_cuenta).toString());
		t.enableAdvertisingIdCollection(true);
		t.send(new HitBuilders.AppViewBuilder().build());
		 
		ImageView image_dret=(ImageView)findViewById(R.id.image_titol);
		image_dret.setImageResource(R.drawable.icon_title);
		
		 
	    // Opening this screen resets the global notification text and count, and onResume does the
	    // same on every return.
	    Globals.set_notificacions("");
	    Globals.set_num_notificacions(0);
	        Intent intent_notificacio;
	   	     Bundle extras=getIntent().getExtras();
			
	   	     // Any extras at all are treated as a notification launch, and the notificacio string
	   	     // is shown as a long toast.
	   	     if (extras!=null)
	   	     // mirem si ve de la notificacio !!!
	   	    	 {
	   	    		intent_notificacio=getIntent();
	   	    		  String mis=  intent_notificacio.getExtras().getString("notificacio");
	   	    	 	  Toast.makeText(getApplicationContext(), mis, Toast.LENGTH_LONG).show();
	  	    	}
	   	     
	   	  // Reloads stored credentials when Globals has no mail, so the welcome text and the
	   	  // request URL below have values to use.
	   	  if (Globals.getMail()==null || Globals.getMail().equals(""))
	   	  	funcions.Load_preferences();
		
	   	 TextView text_mi_cuenta=(TextView)findViewById(R.id.text_mi_cuenta);
	   	 text_mi_cuenta.setText(getText(R.string.bienvenido)+" "+Globals.getUsername());
	   	 text_mi_cuenta.setTypeface(tf2);
	   	 
	   	 TextView text_opciones=(TextView)findViewById(R.id.text_opciones);
	   	 TextView text_mis_datos=(TextView)findViewById(R.id.text_mis_datos);
	   	 TextView text_pedidos=(TextView)findViewById(R.id.text_pedidos);
	   	 TextView text_sus=(TextView)findViewById(R.id.text_sus);
	   	 TextView text_clave=(TextView)findViewById(R.id.text_clave);
	   	 
	   	 text_opciones.setTypeface(tf2);
	   	 text_mis_datos.setTypeface(tf2);
	   	 text_pedidos.setTypeface(tf2);
	   	 text_sus.setTypeface(tf2);
	   	 text_clave.setTypeface(tf2);
	   	
	   	 LinearLayout b_datos =(LinearLayout)findViewById(R.id.linear_datos);
	   	 // Disabled until AddTask.onPostExecute enables it, so the entry delivers no clicks while
	   	 // the account request is still running.
	   	 b_datos.setEnabled(false);
	   	 b_datos.setOnClickListener(new OnClickListener() {
			
 			public void onClick(View v) 
 			{
 				// On click, each entry checks connectivity first and shows a no_internet toast
 				// instead of opening the next screen.
 				if (!funcions.checkInternetConnection())
 					funcions.cridar_toast("no_internet");
 				else
 				{
		 			Intent intent= new Intent();
		 			intent.setComponent(new ComponentName(MiCuenta.this, MisDatos.class));
					startActivity(intent);
 				}
			}
		});
	   	 
	   	 
	   	 LinearLayout b_pedidos =(LinearLayout)findViewById(R.id.linear_pedidos);
	   	 b_pedidos.setEnabled(false);
	   	 b_pedidos.setOnClickListener(new OnClickListener() {
			
 			public void onClick(View v) {
 			
 				if (!funcions.checkInternetConnection())
 					funcions.cridar_toast("no_internet");
 				else
 				{
		 			Intent intent= new Intent();
		 			intent.setComponent(new ComponentName(MiCuenta.this, MisPedidos.class));
		 			// tipus "0" is used only by this general orders entry; the status counters set
		 			// up in onPostExecute pass "1", "2", "3" and "5".
		 			intent.putExtra("tipus", "0");
					startActivity(intent);
 				}
			}
		});
	 
	   	 LinearLayout b_suscripciones =(LinearLayout)findViewById(R.id.linear_suscripciones);
	   	 b_suscripciones.setEnabled(false);
	   	 b_suscripciones.setOnClickListener(new OnClickListener(){

			public void onClick(View v)
			{
				if (!funcions.checkInternetConnection())
					funcions.cridar_toast("no_internet");
				else
				{
					Intent intent= new Intent();
					intent.setComponent(new ComponentName(MiCuenta.this, MisSuscripciones.class));
					startActivity(intent);
				}
			}
	   	 });
	   	 
	   	 
	   	 LinearLayout b_clave =(LinearLayout)findViewById(R.id.linear_clave);
	   	 b_clave.setEnabled(false);
	   	 b_clave.setOnClickListener(new OnClickListener() {
			
 			public void onClick(View v) {
 			
 				if (!funcions.checkInternetConnection())
 					funcions.cridar_toast("no_internet");
 				else
 				{
		 			Intent intent= new Intent();
		 			intent.setComponent(new ComponentName(MiCuenta.this, Cambiar_clave.class));
		 	   	 	startActivity(intent);
 				}
			}
		});
	   		   
	   	 // Mirem si tenim el tema del GCM..!
	  	 SharedPreferences SP = getSharedPreferences("Shared", Activity.MODE_PRIVATE);
			
							 String regId = SP.getString("registrationKey", null);
							
							 // tenim regID ???
	   	   	 
							 
		   	   	 if (regId != null)
		   	   	 {
		   	   		Globals.setregistrationKey(regId);
		   	   		try
		                {
		                     URI uri = 
		                    new URI("https://shop.example/ws.php?"
		                    	+"function=infoaccount&email="+Uri.encode(Globals.getMail())+"&ID="+Uri.encode(Globals.getPassword())+"&cID="+Globals.getCustomer_ID()+"&dT="+Globals.getregistrationKey()+"&typeOS=2");
		                      url = uri.toURL(); 
		                     
		                }

		                catch(URISyntaxException e) { 
		                	// On a bad URI the user gets a uri_error toast, and url keeps its
		                	// previous value, which is null on first creation.
		                	funcions.cridar_toast("uri_error");
		                	e.printStackTrace();}
		                catch (MalformedURLException e) {
		                	funcions.cridar_toast("uri_error");
		                	e.printStackTrace();}
		   	   		
		   	   	 }
		   	   	 else
		   	   	 {   	 
			     	try
		            {
			     		URI uri = new URI("https://shop.example/ws.php?"
		                    	+"function=infoaccount&email="+Uri.encode(Globals.getMail())+"&ID="+Uri.encode(Globals.getPassword())+"&cID="+Globals.getCustomer_ID());
			     		url = uri.toURL(); 
		            }
			     	catch(URISyntaxException e) { 
						 funcions.cridar_toast("uri_error");
						e.printStackTrace();}
		            catch (MalformedURLException e) {
		            	funcions.cridar_toast("uri_error");
		            	e.printStackTrace();}
		        
		   	   	 }
		 	   	  // The request runs off the UI thread, and its results come back through
		 	   	  // onPostExecute.
		 	   	  AddTask task = new AddTask();
		         task.execute();
	}
    
    @Override
    public void onResume()
    {
    	// Every resume clears the global notification count and cancels all of this app's
    	// notifications, so returning here leaves none of them showing.
    	super.onResume();
    	Globals.set_notificacions("");
    	Globals.set_num_notificacions(0);
        NotificationManager mNotificationManager = (NotificationManager)
      		  getSystemService(Context.NOTIFICATION_SERVICE);
     	mNotificationManager.cancelAll();
     }
    
//------------------------------ OPTIONS MENU--------------------------------------------------------------
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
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
	public boolean onOptionsItemSelected(MenuItem item) {
	    boolean result = true;

	    
	    switch (item.getItemId()) {
	        case 0:
	    	 
	   	   		 // Home: CLEAR_TOP with SINGLE_TOP reuses an existing CalvatoActivity below this
	   	   		 // one instead of stacking a new copy, and then this screen finishes.
	   	   		 Intent intent= new Intent(MiCuenta.this,CalvatoActivity.class);
	               intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
	   		 	   startActivity(intent);
	   		 	   MiCuenta.this.finish();
	        	
	        
 	         break;
	        case 1:
	        	// Refresh starts a fresh MiCuenta and finishes this one, so onCreate reruns and
	        	// the account request is sent again.
	        	Intent intent2= new Intent();
	   			intent2.setComponent(new ComponentName(MiCuenta.this, MiCuenta.class));
	   		 	startActivity(intent2);
	   		 	MiCuenta.this.finish();

 	         break;
	        default:
	            // Unknown ids return false so that the framework can handle them.
	            result = false;
	            break;
	        
	        }
	    return result;
	    }
//---------------------------------------------------------------------------------------------------------------------------------------------------------	
//----------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
	class AddTask extends AsyncTask<Void, Integer, Void> 
	{
	        @Override
	    protected void onPreExecute() {
	            
	    	
	    	
		}
	    @Override
	    protected Void doInBackground(Void... params) {
	    	// When getXML returns null, nothing is parsed and validacio becomes "no".
	    	String temp=funcions.getXML(url.toString());
	  	  if (temp==null)
	  		  validacio="no";
	  			  else
	  			  {
	  			 Document doc=funcions.XMLfromString(temp);
	  			 if (doc==null)
	  				 validacio="no";
	  			 else 
	  			 {
	  				validacio="si"; 
	  				// Reset to "" so that a ROW without an object_type child still fails the
	  				// login_correct check in onPostExecute.
	  				object_type="";
	 				 NodeList nodes = doc.getElementsByTagName("ROW");
	 			 	 
	  				 // Only the first ROW is read. With no ROW at all, the response counts as
	  				 // invalid even though it parsed.
	  				 if (nodes.getLength()!=0)
					 {
	 					  Node node = nodes.item(0);
	 					  
	 					  NodeList child = node.getChildNodes();
	 					 
	 				
	 					  
	 					 // Children are matched by name without regard to case. Other children,
	 					 // such as whitespace text nodes, are skipped, and a repeated name keeps
	 					 // its last value.
	 					 for (int j=0; j < child.getLength(); j++) 
	 		             {
	 	                 Node n2 = child.item(j);
	 	                 
	 	                 String to=n2.getNodeName();
	 	                
	 	                 // For each field, an empty element gives a default rather than null: ""
	 	                 // for object_type and "0" for the order counts, e.g. <orders_cancel/>
	 	                 // shows 0.
	 	                 if (to.equalsIgnoreCase("object_type"))
	 	                	if (!n2.hasChildNodes())
	 	                		object_type="";
	 	                	else
	 	                		object_type=n2.getFirstChild().getNodeValue();
	 	                else 
	 	                if (to.equalsIgnoreCase("orders_cancel"))
	 	                	if (!n2.hasChildNodes())
	 	                		orders_cancel="0";
	 	                	else
	 	                		orders_cancel=n2.getFirstChild().getNodeValue();
	 	                else 
	 		 	            if (to.equalsIgnoreCase("orders_pend"))
	 	 	                	if (!n2.hasChildNodes())
	 	 	                		orders_pend="0";
	 	 	                	else
	 	 	                		orders_pend=n2.getFirstChild().getNodeValue();
	 	                
	 	 	               else 
	 		 	            if (to.equalsIgnoreCase("orders_proc"))
	 	 	                	if (!n2.hasChildNodes())
	 	 	                		orders_proc="0";
	 	 	                	else
	 	 	                		orders_proc=n2.getFirstChild().getNodeValue();
	 	                
	 	 	               else 
		 		 	            if (to.equalsIgnoreCase("orders_env"))
		 	 	                	if (!n2.hasChildNodes())
		 	 	                		orders_env="0";
		 	 	                	else
		 	 	                		orders_env=n2.getFirstChild().getNodeValue();
		 	                
		 	 	                }
	 		        	
	 	             }
	  				 else
					 {
					 validacio="no";
					 
					 
					 }
	  			 
	  			 }
	  		  }
	    	return null;
	    	
		}

		
	    protected void onProgressUpdate(Void unused) {
	    	
		}

		@Override
	    protected void onPostExecute(Void unused) 
		{
		
			
			// The rows are looked up again here because the views found in onCreate were local
			// variables there.
			LinearLayout b_datos =(LinearLayout)findViewById(R.id.linear_datos);
		   	LinearLayout b_pedidos =(LinearLayout)findViewById(R.id.linear_pedidos);
			LinearLayout b_suscripciones =(LinearLayout)findViewById(R.id.linear_suscripciones);
			LinearLayout b_clave =(LinearLayout)findViewById(R.id.linear_clave);
			
			
			final LinearLayout b_pendiente =(LinearLayout)findViewById(R.id.linear_pendiente);
			final LinearLayout b_procesando =(LinearLayout)findViewById(R.id.linear_procesando);
			final LinearLayout b_enviado =(LinearLayout)findViewById(R.id.linear_enviado);
			final LinearLayout b_cancelado =(LinearLayout)findViewById(R.id.linear_cancelado);
			
			
			ProgressBar load1 =(ProgressBar)findViewById(R.id.load1);
			ProgressBar load2 =(ProgressBar)findViewById(R.id.load2);
			ProgressBar load3 =(ProgressBar)findViewById(R.id.load3);
			ProgressBar load4 =(ProgressBar)findViewById(R.id.load4);
			
			// Whatever the outcome, the progress bars hide, the counter views show, and the four
			// entries become clickable.
			load1.setVisibility(ProgressBar.GONE);
			load2.setVisibility(ProgressBar.GONE);
			load3.setVisibility(ProgressBar.GONE);
			load4.setVisibility(ProgressBar.GONE);
			
			final Mytextview t_pend=(Mytextview)findViewById(R.id.t_pendiente_valor);
			final Mytextview t_proc=(Mytextview)findViewById(R.id.t_procesando_valor);
			final Mytextview t_env=(Mytextview)findViewById(R.id.t_enviados_valor);
			final Mytextview t_cancel=(Mytextview)findViewById(R.id.t_cancelados_valor);
			
			t_pend.setVisibility(View.VISIBLE);
			t_proc.setVisibility(View.VISIBLE);
			t_env.setVisibility(View.VISIBLE);
			t_cancel.setVisibility(View.VISIBLE);
			
			
			b_datos.setEnabled(true);
		   	 b_pedidos.setEnabled(true);
		   	 b_suscripciones.setEnabled(true);
		   	 b_clave.setEnabled(true);
		   	 
	  		  // Three outcomes are possible. login_correct shows the counts; a failed fetch or
	  		  // parse (validacio "no") only shows a toast; parsed XML with any other object_type
	  		  // closes the session and returns to CalvatoActivity.
	  		  if ("login_correct".equals(object_type))
					{
	  			t_pend.setText(orders_pend);
				t_proc.setText(orders_proc);
				t_env.setText(orders_env);
				t_cancel.setText(orders_cancel);
				
					}
					else if (validacio.equals("no"))
						funcions.cridar_toast("xml_error");
					else
					{
 						funcions.CerrarSession();
	 					Intent intent= new Intent();
			   		 	intent.setComponent(new ComponentName(MiCuenta.this, CalvatoActivity.class));
			   		 	startActivity(intent);
			   		 	MiCuenta.this.finish();
					}
	  		  
	  		  
	  		  
	  		// Each status row gets a click listener only when its counter text is not "0". For
	  		// example, orders_pend "3" lets the pending row open MisPedidos with tipus "1", while
	  		// "0" leaves the row without a listener.
	  		if (!t_pend.getText().equals("0"))
	  		{ 
	  		
	  				b_pendiente.setOnClickListener(new OnClickListener() {
	  					
	  		 			public void onClick(View v) {
	  		 			
	  		 				if (!funcions.checkInternetConnection())
	  	 						funcions.cridar_toast("no_internet");
	  		 				else
	  		 				{
	  				 			Intent intent= new Intent();
	  				 			intent.setComponent(new ComponentName(MiCuenta.this, MisPedidos.class));
	  				 			intent.putExtra("tipus", "1");
	  								startActivity(intent);
	  		 				}
	  					}
	  				});
	  		};
	  		  
	  		  
	  		// The processing row follows the same rule and opens MisPedidos with tipus "2".
	  		if (!t_proc.getText().equals("0"))
	  		{ 
	  		
	  				b_procesando.setOnClickListener(new OnClickListener() {
	  					
	  		 			public void onClick(View v) {
	  		 			
	  		 				if (!funcions.checkInternetConnection())
	  		 					funcions.cridar_toast("no_internet");
	  		 				else
	  		 				{
	  				 			Intent intent= new Intent();
	  				 			intent.setComponent(new ComponentName(MiCuenta.this, MisPedidos.class));
	  				 			intent.putExtra("tipus", "2");
	  								startActivity(intent);
	  		 					}
	  					}
	  				});
	  		};
	  		
	  		// The orders_env row opens MisPedidos with tipus "3" when its counter is not "0".
	  		if (!t_env.getText().equals("0"))
	  		{ 
	  		
	  				b_enviado.setOnClickListener(new OnClickListener() {
	  					
	  		 			public void onClick(View v) {
	  		 			
	  		 				if (!funcions.checkInternetConnection())
	  		 					funcions.cridar_toast("no_internet");
	  		 				else
	  		 				{
	  				 			Intent intent= new Intent();
	  				 			intent.setComponent(new ComponentName(MiCuenta.this, MisPedidos.class));
	  				 			intent.putExtra("tipus", "3");
	  								startActivity(intent);
	  		 				}
	  					}
	  				});
	  		};
	  		  
	  		// The cancelled row uses tipus "5"; no row in this screen passes "4".
	  		if (!t_cancel.getText().equals("0"))
	 		{ 
	 		
	 				b_cancelado.setOnClickListener(new OnClickListener() {
	 					
	 		 			public void onClick(View v) {
	 		 			
	 		 				if (!funcions.checkInternetConnection())
	 		 					funcions.cridar_toast("no_internet");
	 		 				else
	 		 				{
	 				 			Intent intent= new Intent();
	 				 			intent.setComponent(new ComponentName(MiCuenta.this, MisPedidos.class));
	 				 			intent.putExtra("tipus", "5");
	 								startActivity(intent);
	 		 				}
	 					}
	 				});
	 		};
	 		
	}
	}
}
