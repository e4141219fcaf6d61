/*
 * Shows the details of one order. onCreate builds a web-service request from the stored
 * credentials and the order_id extra, and AddTask downloads the XML on a background thread, turns
 * each ROW element into a Pedido_estado in the shared pedidos list, and sets validacio.
 * onPostExecute reads validacio and then either closes the session, shows an error toast, or walks
 * the list in order. In that walk, title rows choose which of five prepared sections (products,
 * shipping method, shipping address, billing address, payment) gets the rows after them. onPause
 * cancels an unfinished load and closes the screen.
 */
package com.calvato.android;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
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

public class Detalles_pedido extends Activity {

	/**
	 * Kept so onPause can check its status and cancel it while the download is still running.
	 */
	private AddTask task;
	/**
	 * Result code that doInBackground writes and onPostExecute reads: "si" when rows were parsed,
	 * "no" when download or parsing failed, "no_items" when the XML had no ROW elements.
	 */
	private String validacio;
	private String order_id;
	private Funcions_globals funcions = new Funcions_globals(this);
	private ProgressDialog pd;
	/**
	 * Built once in onCreate; it stays null if building the URI fails, but the task is started
	 * either way.
	 */
	private URL url;
	
	/**
	 * Filled by doInBackground in document order and read by onPostExecute; that order decides
	 * which section each row lands in.
	 */
	private List<Pedido_estado> pedidos = new ArrayList<Pedido_estado>();
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    // The custom title feature has to be requested before setContentView, and the title layout
	    // can only be set after it.
	    requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
	    setContentView(R.layout.detalles_pedido);
	    getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titol_personalitzat);
	    
		TextView tv = (TextView) findViewById(R.id.text_titol);
		Typeface tf = Typeface.createFromAsset(getApplicationContext().getAssets(), "fonts/Roboto-Regular.ttf");
		tv.setTypeface(tf);
		tv.setText(getText(R.string.detalles_pedido));
		// The request URL below reads the mail from Globals, so saved preferences are loaded first
		// when no mail is in memory yet.
		if(Globals.getMail()==null || Globals.getMail().equals("")) funcions.Load_preferences();
		
	    ImageView iv = (ImageView) findViewById(R.id.image_titol);
		    iv.setImageResource(R.drawable.icon_title);

		// Obtain the shared Tracker instance.
	    Globals application = (Globals) getApplication();
	    Tracker t = application.getTracker(Globals.TrackerName.APP_TRACKER);
		t.setScreenName(getText(R.string.detalles_pedido).toString());
		t.enableAdvertisingIdCollection(true);
		t.send(new HitBuilders.AppViewBuilder().build());
		
		//get order_id from previous intent
		order_id = getIntent().getExtras().getString("order_id");
	    
		try {
            // The mail and password are URL-encoded so that characters such as '@', '&' or '+'
            // cannot break the query string. The customer ID and order_id are added as they are.
            URI uri = new URI("https://store.shop.example/ws.php?" +
                    "function=getOrderInfo&email=" + Uri.encode(Globals.getMail()) + "&ID=" + Uri.encode(Globals.getPassword()) + "&cID=" + Globals.getCustomer_ID() +"&order_id=" + order_id);
					url = uri.toURL();
        } catch (URISyntaxException e) {
        	funcions.cridar_toast("uri_error");
            e.printStackTrace();
        } catch (MalformedURLException e) {
        	funcions.cridar_toast("uri_error");
			e.printStackTrace();
		}
		
		// execute runs onPreExecute on the UI thread before it returns, so pd is already set by
		// the time onPause can run.
		task = new AddTask();
        task.execute();
    }
	
	/** Called when activity paused */
	@Override
	protected void onPause(){
		// Leaving the screen during a load dismisses the dialog, cancels the task and finishes the
		// activity, so onPostExecute never runs against a screen that is gone. Once the task has
		// finished, pausing does nothing extra.
		if(task!=null && task.getStatus()!=AsyncTask.Status.FINISHED){
			pd.dismiss();
			task.cancel(true);
			finish();
		}
		super.onPause();
	}
	
	/** Create menu. */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    super.onCreateOptionsMenu(menu);
	    // Qwerty mode makes the alphabetic shortcuts 'i' and 'a' below the active ones.
	    menu.setQwertyMode(true);

	    MenuItem mnu1 = menu.add(0, 0, 0, this.getText(R.string.inicio));
	        mnu1.setAlphabeticShortcut('i');
	        mnu1.setIcon(R.drawable.icon_home);
	    MenuItem mnu2 = menu.add(0, 1, 1, this.getText(R.string.actualizar));
	        mnu2.setAlphabeticShortcut('a');
	        mnu2.setIcon(R.drawable.icon_actualizar);

	    return true;
	}

	/* Handles item selections */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	    case 0:
	    	// Iniciar activity principal
			Intent startMain = new Intent(this, CalvatoActivity.class);
			// CLEAR_TOP with SINGLE_TOP brings an existing main activity to the front and removes
			// the activities above it, instead of stacking a new copy.
			startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			// Empezar nueva activity
			startActivity(startMain);
	    	finish();
	    	return true;
	    case 1:
	    	//recargar activity
	        Intent intent = new Intent();
	        intent.setComponent(new ComponentName(this, Detalles_pedido.class));
	        intent.putExtra("order_id",order_id);
	        startActivity(intent);
	        Detalles_pedido.this.finish();
	        return true;
	    }
	    return false;
	}
	
	/**
	 * Loads and shows the order. The work is split so that network and XML parsing run in
	 * doInBackground, and all view work runs in onPreExecute and onPostExecute on the UI thread.
	 */
	class AddTask extends AsyncTask<Void, Integer, Void>{
		
		@Override
	    protected void onPreExecute(){
			pd = new MyColorDialog.Builder(Detalles_pedido.this, R.style.RedAlertDialogTheme)
    		.setMessage(getText(R.string.cargando))
    		.create();
	        // Back cancels the dialog, but a touch outside it does not. Cancelling stops the task
	        // and closes the activity.
	        pd.setCancelable(true);
	        pd.setCanceledOnTouchOutside(false);
	        pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
	    	    @Override
	    	    public void onCancel(DialogInterface dialog) {
	    	        AddTask.this.cancel(true);
	    	        Detalles_pedido.this.finish();
	    	    }
	    	});
	        pd.show();
	    }
		
	    @Override
	    protected Void doInBackground(Void... params){
	        // A null result from the download is treated as a failure and ends up as the
	        // "xml_error" toast.
	        String xml = funcions.getXML(url.toString());
	        if(xml == null) validacio = "no";
	        	else{
	        		Document doc = funcions.XMLfromString(xml);
	        		if(doc == null) validacio = "no";
	        		else{
	        			// Set to "si" before the rows are checked; an empty ROW list later
	        			// overwrites it with "no_items".
	        			validacio = "si";
	        			NodeList nodeList = doc.getElementsByTagName("ROW");
	        			if(nodeList.getLength() != 0){
	        				for(int i = 0; i < nodeList.getLength(); i++){
	        					Pedido_estado ped = new Pedido_estado();
	        					Node node = nodeList.item(i);
	        					NodeList childNList = node.getChildNodes();
	        					// Child names are matched ignoring case. Unknown children,
	        					// including whitespace text nodes, are skipped. An empty element
	        					// becomes "", otherwise only the first child's text is kept.
	        					for (int j = 0; j < childNList.getLength(); j++) {
	        						Node child = childNList.item(j);
	        						String nodeName = child.getNodeName();
	        						if(nodeName.equalsIgnoreCase("object_type")){
	        							if(!child.hasChildNodes()){ped.set_object_type("");}
	        							else ped.set_object_type(child.getFirstChild().getNodeValue());
	        						} else if(nodeName.equalsIgnoreCase("text")){
	        							if(!child.hasChildNodes()){ped.set_text("");}
	        							else ped.set_text(child.getFirstChild().getNodeValue());
	        						} else if(nodeName.equalsIgnoreCase("is_title")){
	        							if(!child.hasChildNodes()){ped.set_is_title("");}
	        							else ped.set_is_title(child.getFirstChild().getNodeValue());
	        						} else if(nodeName.equalsIgnoreCase("value")){
	        							if(!child.hasChildNodes()){ped.set_value("");}
	        							else ped.set_value(child.getFirstChild().getNodeValue());
	        						} else if(nodeName.equalsIgnoreCase("is_subtotal")){
	        							if(!child.hasChildNodes()){ped.set_is_subtotal("");}
	        							else ped.set_is_subtotal(child.getFirstChild().getNodeValue());
	        						} else if(nodeName.equalsIgnoreCase("is_bold_value")){
	        							if(!child.hasChildNodes()){ped.set_is_bold_value("");}
	        							else ped.set_is_bold_value(child.getFirstChild().getNodeValue());
	        						}
	        					}
	        					pedidos.add(ped);
	        				}
	        			} else validacio = "no_items";
	        		}
	        	}
	        return null;
	    }

	    protected void onProgressUpdate(Void unused) {        
	    }

	    @Override
	    protected void onPostExecute(Void result) {
	    	// A "si" result always comes with at least one parsed row, because an empty ROW list
	    	// sets "no_items", so get(0) has an element to read.
	    	if(validacio.equals("si")){
	    		// If the first row has an object_type, the response is taken as a sign to end the
	    		// session: it is closed and the main activity is opened instead of the details.
	    		if(pedidos.get(0).get_object_type()!=null) {
	    			funcions.CerrarSession();
	    			Intent intent = new Intent();
  				  	intent.setComponent( new ComponentName( Detalles_pedido.this, CalvatoActivity.class));
  				  	startActivity(intent);
  				  	Detalles_pedido.this.finish();
	    		} else {
	    			// Current section, 0 until a matching title row is seen. Rows that arrive
	    			// while it is 0 match no switch case and are not added to any container.
	    			int seccio = 0;
	    			List<LinearLayout> linears = new ArrayList<LinearLayout>();
	    			LinearLayout l1 = (LinearLayout) findViewById(R.id.linear_cont_prods);
	    			LinearLayout l2 = (LinearLayout) findViewById(R.id.linear_cont_envio);
	    			LinearLayout l3 = (LinearLayout) findViewById(R.id.linear_cont_direccio);
	    			LinearLayout l4 = (LinearLayout) findViewById(R.id.linear_cont_factura);
	    			LinearLayout l5 = (LinearLayout) findViewById(R.id.linear_cont_pagament);
	    			
	    			// One TextView per row, indexed like pedidos, so textes[i] always belongs to
	    			// row i.
	    			TextView textes[] = new TextView[pedidos.size()];
	    			for(int i=0;i<pedidos.size();i++){

	    				//initialize fonts
	    				Typeface tf = Typeface.createFromAsset(getApplicationContext().getAssets(), "fonts/Roboto-Regular.ttf");
	    				Typeface tf2 = Typeface.createFromAsset(getApplicationContext().getAssets(), "fonts/Roboto-Bold.ttf");
	    				
	    				//get info from arraylist
	    				String text = pedidos.get(i).get_text();
    					String is_title = pedidos.get(i).get_is_title();
    					String value = pedidos.get(i).get_value();
    					String is_subtotal = pedidos.get(i).get_is_subtotal();
    					String is_bold_value = pedidos.get(i).get_is_bold_value();
    					
	    				textes[i] = new TextView(Detalles_pedido.this);
	    				textes[i].setTextColor(Color.parseColor("#333333"));
	    				textes[i].setTypeface(tf);
	    				textes[i].setTextSize(14);
	    					
	    				//parameters for adding to views
	    				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		                LinearLayout.LayoutParams params;
		                params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
	        			params.gravity=Gravity.LEFT;
	                	params.weight=1;
	                LinearLayout.LayoutParams params2;
		                params2 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
	                    params2.gravity=Gravity.RIGHT;
	                
	                //actions for checking if section is product, shipping, invoice, billing... and show it
	                if(is_title.equals("1")){
	                	if(text.equals(getText(R.string.productos))){
	                		LinearLayout lin_prods = (LinearLayout) findViewById(R.id.linear_tit_prods);
	       					LinearLayout lin_cont_prods = (LinearLayout) findViewById(R.id.linear_cont_prods);
	       					TextView tv = (TextView) findViewById(R.id.text_prods);
	       					tv.setTypeface(tf2);
	       					lin_prods.setVisibility(View.VISIBLE);
	       					lin_cont_prods.setVisibility(View.VISIBLE);
	       					seccio = 1;
	       				}
	       				if(text.equals(getText(R.string.forma_envio))){
	       					LinearLayout lin_env = (LinearLayout) findViewById(R.id.linear_tit_envio);
	       					LinearLayout lin_cont_env = (LinearLayout) findViewById(R.id.linear_cont_envio);
	       					TextView tv = (TextView) findViewById(R.id.text_envio);
	       					tv.setTypeface(tf2);
	       					lin_env.setVisibility(View.VISIBLE);
	       					lin_cont_env.setVisibility(View.VISIBLE);
	       					seccio = 2;
	       				}
	       				if(text.equals(getText(R.string.direccion_envio))){
	       					LinearLayout lin_dir = (LinearLayout) findViewById(R.id.linear_tit_direccio);
	       					LinearLayout lin_cont_dir = (LinearLayout) findViewById(R.id.linear_cont_direccio);
	       					TextView tv = (TextView) findViewById(R.id.text_dir);
	       					tv.setTypeface(tf2);
	       					lin_dir.setVisibility(View.VISIBLE);
	       					lin_cont_dir.setVisibility(View.VISIBLE);
	       					seccio = 3;
	       				}
	       				if(text.equals(getText(R.string.direccion_fact))){
	       					LinearLayout lin_fac = (LinearLayout) findViewById(R.id.linear_tit_factura);
	       					LinearLayout lin_cont_fac = (LinearLayout) findViewById(R.id.linear_cont_factura);
	       					TextView tv = (TextView) findViewById(R.id.text_factura);
	       					tv.setTypeface(tf2);
	       					lin_fac.setVisibility(View.VISIBLE);
	       					lin_cont_fac.setVisibility(View.VISIBLE);
	       					seccio = 4;
	       				}
	       				if(text.equals(getText(R.string.forma_pago))){
	       					LinearLayout lin_pag = (LinearLayout) findViewById(R.id.linear_tit_pagament);
	       					LinearLayout lin_cont_pag = (LinearLayout) findViewById(R.id.linear_cont_pagament);
	       					TextView tv = (TextView) findViewById(R.id.text_titol_forma_pago);
	       					tv.setTypeface(tf2);
	       					lin_pag.setVisibility(View.VISIBLE);
	       					lin_cont_pag.setVisibility(View.VISIBLE);
	       					seccio = 5;
	       				}
	                } else{
	                	if(!value.equals("")){
	                		// Labels longer than 28 characters are cut to fit beside the value: a
	                		// 35-character label becomes its first 28 characters plus "...", 31 in
	                		// all.
	                		if(text.length()>28){
	                			text = text.substring(0, 28);
	                			text = text + "...";
	                		}
	                		// A row with a value becomes a horizontal line. The label sits on the
	                		// left with weight 1 and takes the spare width, and the value sits on
	                		// the right at its natural width.
	                		LinearLayout l = new LinearLayout(Detalles_pedido.this);
		                	LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		                    l.setOrientation(LinearLayout.HORIZONTAL);
		                    linears.add(l);
		                    switch(seccio){
	                        case 1:
	                        	l1.addView(linears.get(linears.size()-1),lp1);
	                        	break;
	                        case 2:
	                        	l2.addView(linears.get(linears.size()-1),lp1);
	                        	break;
	                        case 3:
	                        	l3.addView(linears.get(linears.size()-1),lp1);
	                        	break;
	                        case 4:
	                        	l4.addView(linears.get(linears.size()-1),lp1);
	                        	break;
	                        case 5:
	                        	l5.addView(linears.get(linears.size()-1),lp1);
	                        	break;
	                        }
	                        
	                        //if it is subtotal or total, add space on the right
	                        if(is_subtotal.equals("1")) {
	                        	// Subtotal and total labels are right-aligned and bold, with 20 px
	                        	// of right padding that separates them from the value.
	                        	textes[i].setGravity(Gravity.RIGHT);
	                        	textes[i].setTypeface(null,Typeface.BOLD);
	                        	textes[i].setPadding(0,0,20,0);
	                        }
	                        textes[i].setLayoutParams(params);
	                        linears.get(linears.size()-1).addView(textes[i], params);
	                        
	                        TextView text2 = new TextView(Detalles_pedido.this);
	              		    text2.setLayoutParams(params2);
	        				text2.setTextColor(Color.parseColor("#333333"));
	        				text2.setTypeface(tf);
	        				text2.setTextSize(14);
	              			linears.get(linears.size()-1).addView(text2);
	             
	              			text2.setText(value);
	              			//if bold, add bold style
                            if(is_bold_value.equals("1")) text2.setTypeface(null, Typeface.BOLD);
	                	} else {
	                		// A row without a value is a plain line of text across the full width
	                		// of the current section.
	                		switch(seccio){
	                        	case 1:
	                        		l1.addView(textes[i], lp);
	                        		break;
	                        	case 2:
	                        		l2.addView(textes[i], lp);
	                        		break;
	                        	case 3:
	                        		l3.addView(textes[i], lp);
	                        		break;
	                        	case 4:
	                        		l4.addView(textes[i], lp);
	                        		break;
	                        	case 5:
	                        		l5.addView(textes[i], lp);
	                        		break;
	                        	}
	                	}
	                		
	                }
	               		// The text is set after the view has been placed, and it may be shortened.
	               		// Title rows get their text too, even though their view is not shown.
	               		textes[i].setText(text);
	               		is_bold_value.equals("1");
	    			}
	    		}
	    	} else if(validacio.equals("no")){
	        		// "no" means the download or the XML parsing failed. Any other result that is
	        		// not "si" can only be "no_items", which shows the no-elements toast.
	        		funcions.cridar_toast("xml_error");
	    		} else{
	    			funcions.cridar_toast("no_element");
	    		}
	        	// The dialog is dismissed on every path, including the one where the session is
	        	// closed and the activity has already been finished.
	        	pd.dismiss();
	    }
	}
}
