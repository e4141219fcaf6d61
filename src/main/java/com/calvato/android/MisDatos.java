/*
 * Shows and edits the logged-in customer's stored data on a form. onCreate builds a
 * getCustomerInfo URL from the credentials in Globals and starts AddTask, which downloads the XML
 * in the background and turns each ROW element into a User. AddTask then fills the EditTexts from
 * the first User and wires the title-bar button. That button builds a saveCustomerInfo URL from
 * the edited fields and starts AddTask2, which reads only the first ROW's object_type. Both tasks
 * share the url, validacio and pd fields, so url must be assigned before a task runs. A returned
 * object_type of "error" closes the session and goes back to the main activity.
 */
package com.calvato.android;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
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

public class MisDatos extends Activity {
	/**
	 * Holds the fetch URL after onCreate and is replaced by the save URL when the update button is
	 * pressed; each task reads it from its background thread.
	 */
	private URL url;
	
	/**
	 * Filled by AddTask with one User per ROW; only index 0 is ever shown on screen.
	 */
	private List<User> usuaris = new ArrayList<User>();
	/**
	 * Outcome of the last background parse: "si", "no" or "no_items", written in doInBackground
	 * and read in onPostExecute.
	 */
	private String validacio;
	private String object_type;
	private Funcions_globals funcions = new Funcions_globals(this);
	
	/**
	 * Each task's onPreExecute replaces this dialog, so onPause and onPostExecute always dismiss
	 * the one belonging to the most recent task.
	 */
	private ProgressDialog pd;
	
	/**
	 * Both tasks are kept in fields so onPause and the dialogs' cancel listeners can cancel them.
	 */
	private AddTask task;
	private AddTask2 task2;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE); //Fem servir un titol personalitzat original
        setContentView(R.layout.mis_datos); //Definim el contingut de la finestra com un layout de l'XML (R.layout.mis_datos)
        
        // requestWindowFeature must come before setContentView, and the custom title layout can
        // only be set after it, so these three calls keep this order.
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titol_personalitzat_boto_vermell);

        TextView tv = (TextView) findViewById(R.id.text_titol);
        Typeface tf = Typeface.createFromAsset(getApplicationContext().getAssets(), "fonts/Roboto-Regular.ttf");
        tv.setTypeface(tf);
        tv.setText(getText(R.string.mis_datos));
        
        ImageView iv = (ImageView) findViewById(R.id.image_titol);
        iv.setImageResource(R.drawable.icon_title);
  
        //Agafem les preferences
        if (Globals.getMail() == null || Globals.getMail().equals("")){//Si el mail no ha estat definit o es buit
        	// Loads the stored credentials so the mail and password used in the URL below are
        	// present.
        	funcions.Load_preferences();//Cridem la funcio per carregar les preferences
        }
        
        // Obtenim el tracker d'aquesta aplicacio.
        Tracker t = ((Globals)getApplication()).getTracker(Globals.TrackerName.APP_TRACKER);

        //Utilitzem el tracker per indicar que hem entrat en una nova pantalla
        t.setScreenName(getText(R.string.mis_datos).toString());
        //Activem la recollida de l'identificador de publicitat
        t.enableAdvertisingIdCollection(true);
        //Enviem la vista que s'ha vist amb el tracker
        t.send(new HitBuilders.AppViewBuilder().build());
        
        // No listener is set here; the button only acts once AddTask has loaded the data and
        // attached one in onPostExecute.
        Button b_update = (Button) findViewById(R.id.boto_titol);
		Typeface tf3 = Typeface.createFromAsset(getApplicationContext().getAssets(), "fonts/Roboto-Bold.ttf");
		b_update.setTypeface(tf3);
		b_update.setText(getText(R.string.actualizar));
		
		TextView text1 = (TextView) findViewById(R.id.text_rellenar);
    	TextView text2 = (TextView) findViewById(R.id.text_rellenar2);
    	text1.setTypeface(tf3);
    	text2.setTypeface(tf);
    	
    	TextView text_nom = (TextView) findViewById(R.id.text_nom);
    	TextView text_apellidos = (TextView) findViewById(R.id.text_apellido);
    	TextView text_direccion = (TextView) findViewById(R.id.text_direccion);
    	TextView text_codigo_postal = (TextView) findViewById(R.id.text_codigo_postal);
    	TextView text_ciudad = (TextView) findViewById(R.id.text_ciudad);
    	TextView text_estado = (TextView) findViewById(R.id.text_estado);
    	TextView text_telefono = (TextView) findViewById(R.id.text_telefono);
    	text_nom.setTypeface(tf3);
    	text_apellidos.setTypeface(tf3);
    	text_direccion.setTypeface(tf3);
    	text_codigo_postal.setTypeface(tf3);
    	text_ciudad.setTypeface(tf3);
    	text_estado.setTypeface(tf3);
    	text_telefono.setTypeface(tf3);
        
		try {
			// Mail and password are percent-encoded so characters such as '@' or '&' cannot break
			// the query; the customer ID is appended as it is.
			URI uri = new URI("https://shop.example/ws.php?function=getCustomerInfo&email="+Uri.encode(Globals.getMail())+"&ID="+Uri.encode(Globals.getPassword())+"&cID="+Globals.getCustomer_ID());
	        url = uri.toURL();
		} catch (URISyntaxException e) {
			funcions.cridar_toast("uri_error");
			e.printStackTrace();
		} catch (MalformedURLException e) {
			funcions.cridar_toast("uri_error");
			e.printStackTrace();
		}
        
        // Cridem la classe asincrona per connectar-nos i descarregar les dades
        task = new AddTask();
        // Runs after url has been assigned, since doInBackground reads that field.
        task.execute();	
	}
	
	@Override
	protected void onPause() {
		// Leaving the screen mid-request dismisses the dialog, cancels the task and finishes the
		// activity, so returning rebuilds it from onCreate rather than resuming a half-loaded
		// form.
		if (task != null && task.getStatus() != AsyncTask.Status.FINISHED) {
			pd.dismiss();
			task.cancel(true);
			finish();
		}
		if (task2 != null && task2.getStatus() != AsyncTask.Status.FINISHED) {
			pd.dismiss();
			task2.cancel(true);
			finish();
		}		
		super.onPause();
    }
	
	//Creem el menu una sola vegada, la primera vegada que es faci servir
    // definim les opcions que volem que surtin i assignem shortcuts i icones
	@Override	
    public boolean onCreateOptionsMenu(Menu menu){
		super.onCreateOptionsMenu(menu);
		
		// Makes the alphabetic shortcuts ('i', 'a') the ones used for keyboard selection.
		menu.setQwertyMode(true);
		
		// Item ids 0 and 1 are the values onOptionsItemSelected switches on.
		MenuItem mnu1 = menu.add(0, 0, 0, getText(R.string.inicio));
		mnu1.setAlphabeticShortcut('i');
		mnu1.setIcon(R.drawable.icon_home);
		MenuItem mnu2 = menu.add(0, 1, 1, getText(R.string.actualizar));
		mnu2.setAlphabeticShortcut('a');
		mnu2.setIcon(R.drawable.icon_actualizar);
		
		return true;
	}
	
	// Assignem les accions al clicar una opcio del menu	
	@Override	
    public boolean onOptionsItemSelected(MenuItem item){
		
		boolean resposta = false;
		Intent intent;
		
		// Comprovem quin element del menu ha estat clicat
		switch (item.getItemId()){
			case 0: //Tornar al UI principal
				intent = new Intent(MisDatos.this, CalvatoActivity.class);
				// CLEAR_TOP with SINGLE_TOP reuses an existing CalvatoActivity and removes the
				// activities above it instead of stacking a new copy.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);
				finish();
	            resposta = true;
	            break;
			case 1: //Recarregar la pantalla
				intent = new Intent();
				// Reloading starts a fresh MisDatos and finishes this one, so onCreate runs again
				// and re-downloads the data.
				intent.setComponent(new ComponentName(MisDatos.this, MisDatos.class));
				startActivity(intent);
				finish();
				resposta = true;
				break;
		}
	    // Unknown ids return false so the framework can handle them.
	    return resposta;
	}
	
	// La classe asincrona que farem servir per connectar amb el servidor
	class AddTask extends AsyncTask<Void,Integer,Void> {

		//Abans del servei
		protected void onPreExecute(){
			// Cancelable only via back, not by touching outside, so an accidental tap does not
			// abort the load.
			pd = new MyColorDialog.Builder(MisDatos.this, R.style.RedAlertDialogTheme).setMessage(getText(R.string.cargando)).create();
            pd.setCancelable(true);
            pd.setCanceledOnTouchOutside(false);
            /*Si es cancela el dialog, s'interromp la operacio i es tanca la finestra*/
            pd.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialogInterface) {
					// Cancelling with interruption means onPostExecute will not run; the screen is
					// closed instead of being left empty.
					task.cancel(true);
					finish();
				}
            });
            pd.show();
		}

	    //Realitzem les operacions en segon pla
		@Override
		protected Void doInBackground(Void... arg0) {

			// getXML returning null signals a failed download and is reported as "no".
			String xml = funcions.getXML(url.toString());

    		if (xml == null){//Si no s'ha pogut agafar l'xml
    			validacio = "no";
    		}else{
    			Document doc = funcions.XMLfromString(xml);
    			
    			if (doc == null){//Si no s'ha pogut passar l'xml a document
    				validacio = "no";
    			}else{		
    				// Set before the rows are counted; an XML document without ROW elements
    				// overwrites it with "no_items".
    				validacio = "si";
    				
			        // Collects ROW elements at any depth of the document.
			        NodeList nodeList = doc.getElementsByTagName("ROW");			        
			        if (nodeList.getLength() != 0){
				        for (int i = 0; i < nodeList.getLength(); i++) {
							User usu = new User();
							
						    Node firstNode = nodeList.item(i);
						    
						    NodeList subNodeList = firstNode.getChildNodes();
						    // Child nodes include whitespace text nodes, whose name "#text"
						    // matches no branch and is skipped.
						    for (int j = 0; j < subNodeList.getLength(); j++) {
						    	Node firstSubNode = subNodeList.item(j);
						    	
						    	String node_name = firstSubNode.getNodeName();
						    	if (node_name.equalsIgnoreCase("object_type")){
						    		// An element with no content, such as <city/>, yields ""
						    		// rather than leaving the field unset; otherwise the text of
						    		// its first child is taken.
						    		if (firstSubNode.hasChildNodes() == false){
						    			usu.set_object_type("");
						    		}else{
						    			usu.set_object_type(firstSubNode.getFirstChild().getNodeValue());
						    		}
						    	}else if (node_name.equalsIgnoreCase("name")){
						    		if (firstSubNode.hasChildNodes() == false){
						    			usu.set_name("");
						    		}else{
						    			usu.set_name(firstSubNode.getFirstChild().getNodeValue());
						    		}
						    	}else if (node_name.equalsIgnoreCase("surname")){
						    		if (firstSubNode.hasChildNodes() == false){
						    			usu.set_surname("");
						    		}else{
						    			usu.set_surname(firstSubNode.getFirstChild().getNodeValue());
						    		}
						    	}else if (node_name.equalsIgnoreCase("address")){
						    		if (firstSubNode.hasChildNodes() == false){
						    			usu.set_address("");
						    		}else{
						    			usu.set_address(firstSubNode.getFirstChild().getNodeValue());
						    		}
						    	}else if (node_name.equalsIgnoreCase("postal_code")){
						    		if (firstSubNode.hasChildNodes() == false){
						    			usu.set_postal_code("");
						    		}else{
						    			usu.set_postal_code(firstSubNode.getFirstChild().getNodeValue());
						    		}
						    	}else if (node_name.equalsIgnoreCase("city")){
						    		if (firstSubNode.hasChildNodes() == false){
						    			usu.set_city("");
						    		}else{
						    			usu.set_city(firstSubNode.getFirstChild().getNodeValue());
						    		}
						    	}else if (node_name.equalsIgnoreCase("state")){
						    		if (firstSubNode.hasChildNodes() == false){
						    			usu.set_state("");
						    		}else{
						    			usu.set_state(firstSubNode.getFirstChild().getNodeValue());
						    		}
						    	}else if (node_name.equalsIgnoreCase("phone")){
						    		if (firstSubNode.hasChildNodes() == false){
						    			usu.set_phone("");
						    		}else{
						    			usu.set_phone(firstSubNode.getFirstChild().getNodeValue());
						    		}
						    	}
						    }
						    // A User is added for every ROW, even when none of its children is
						    // recognised.
						    usuaris.add(usu);
						}
			        }else{
			        	validacio = "no_items";
			        }
    			}
    		}
			return null;
			
		}
		
		protected void onProgressUpdate(Void... i) {
			
		}
		
		//Just despres del servei
	    protected void onPostExecute(Void unused){	    	
	    	// With "si" the list holds at least one User, because an empty ROW list would have set
	    	// "no_items", so get(0) has an element.
	    	if (validacio.equals("si")){
	    		// The server reports an expired or invalid session through object_type "error" in
	    		// the first row.
	    		if (usuaris.get(0).get_object_type().equals("error")){//Si l'XML ens indica que estem deconnectats
					funcions.CerrarSession();
					//Cridem la pantalla principal de nou per obrir la del login
					Intent intent = new Intent();
					intent.setComponent(new ComponentName(MisDatos.this, CalvatoActivity.class));
					startActivity(intent);
					finish();
	    		}else{
	    		
		    		Typeface tf3 = Typeface.createFromAsset(getApplicationContext().getAssets(), "fonts/Roboto-Bold.ttf");
					final EditText edittext_nom = (EditText) findViewById(R.id.edittext_nom);
					final EditText edittext_apellidos = (EditText) findViewById(R.id.edittext_apellidos);
					final EditText edittext_direccion = (EditText) findViewById(R.id.edittext_direccion);
					final EditText edittext_codigo_postal = (EditText) findViewById(R.id.edittext_codigo_postal);
					final EditText edittext_ciudad = (EditText) findViewById(R.id.edittext_ciudad);
					final EditText edittext_estado = (EditText) findViewById(R.id.edittext_estado);
					final EditText edittext_telefono = (EditText) findViewById(R.id.edittext_telefono);
					Button b_update = (Button) findViewById(R.id.boto_titol);
		        	
		        	edittext_nom.setTypeface(tf3);
		        	edittext_apellidos.setTypeface(tf3);
		        	edittext_direccion.setTypeface(tf3);
		        	edittext_codigo_postal.setTypeface(tf3);
		        	edittext_ciudad.setTypeface(tf3);
		        	edittext_estado.setTypeface(tf3);
		        	edittext_telefono.setTypeface(tf3);
		        	
		        	// Only the first row's values are shown, even if the server returned several
		        	// rows.
		        	edittext_nom.setText(usuaris.get(0).get_name());
		        	edittext_apellidos.setText(usuaris.get(0).get_surname());
		        	edittext_direccion.setText(usuaris.get(0).get_address());
		        	edittext_codigo_postal.setText(usuaris.get(0).get_postal_code());
		        	edittext_ciudad.setText(usuaris.get(0).get_city());
		        	edittext_estado.setText(usuaris.get(0).get_state());
		        	edittext_telefono.setText(usuaris.get(0).get_phone());
					
		        	// The EditTexts are final so the listener can read whatever the user has typed
		        	// when the button is pressed.
		        	b_update.setOnClickListener(new View.OnClickListener(){
		        		@Override
		        		public void onClick(View arg0) {
		        			
		        			// Without a connection only a toast is shown and no request is sent.
		        			if (funcions.checkInternetConnection() == false){
		        				funcions.cridar_toast("no_internet");
		        			}else{
			        			String nom = edittext_nom.getText().toString();
			        			String apellidos = edittext_apellidos.getText().toString();
			        			String direccion = edittext_direccion.getText().toString();
			        			String cp = edittext_codigo_postal.getText().toString();
			        			String ciudad = edittext_ciudad.getText().toString();
			        			String estado = edittext_estado.getText().toString();
			        			String telefono = edittext_telefono.getText().toString();
			        			
		        				try {
		        					// Every edited field is percent-encoded, so an address like "A
		        					// & B" travels as "A%20%26%20B" and cannot split into extra
		        					// parameters.
		        					URI uri = new URI("https://shop.example/ws.php?function=saveCustomerInfo&email="+Uri.encode(Globals.getMail())+"&ID="+Uri.encode(Globals.getPassword())+"&cID="+Globals.getCustomer_ID()+"&name="+Uri.encode(nom)+"&surname="+Uri.encode(apellidos)+"&address="+Uri.encode(direccion)+"&cp="+Uri.encode(cp)+"&city="+Uri.encode(ciudad)+"&state="+Uri.encode(estado)+"&phone="+Uri.encode(telefono));
		        			        url = uri.toURL();
		        				} catch (URISyntaxException e) {
		        					funcions.cridar_toast("uri_error");
		        					e.printStackTrace();
		        				} catch (MalformedURLException e) {
		        					funcions.cridar_toast("uri_error");
		        					e.printStackTrace();
		        				}
		        				
		        				// Cridem la classe asincrona per connectar-nos i enviar les dades
		        		        task2 = new AddTask2();
		        		        task2.execute();	
		        			}   			
		        		}
		        	});
	    		}
    		}else if (validacio.equals("no")){
    			funcions.cridar_toast("xml_error");
    		}else{
    			// Reached for "no_items", when the download parsed but held no ROW.
    			funcions.cridar_toast("no_element");
    		}
	    	// Runs on every outcome; after finish() it still closes the dialog before the activity
	    	// goes.
	    	pd.dismiss();
	    }
	}	
	
	// La classe asincrona que farem servir per connectar amb el servidor
	class AddTask2 extends AsyncTask<Void,Integer,Void> {

		//Abans del servei
		protected void onPreExecute(){
			// Same cancel behaviour as the loading dialog, with a different message.
			pd = new MyColorDialog.Builder(MisDatos.this, R.style.RedAlertDialogTheme).setMessage(getText(R.string.actualizando_datos)).create();
            pd.setCancelable(true);
            pd.setCanceledOnTouchOutside(false);
            /*Si es cancela el dialog, s'interromp la operacio i es tanca la finestra*/
            pd.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialogInterface) {
					task2.cancel(true);
					finish();
				}
            });
            pd.show();
		}
		
	    //Realitzem les operacions en segon pla
		@Override
		protected Void doInBackground(Void... arg0) {
								
			// Uses the save URL built in the button listener.
			String xml = funcions.getXML(url.toString());
			
			if (xml == null){
				validacio = "no";
			}else{
				Document doc = funcions.XMLfromString(xml);

				if (doc == null){//Si no s'ha pogut passar l'xml a document
					validacio = "no";
				}else{
					validacio = "si";
					
					// Reset so a response without an object_type element compares as a non-error
					// and is treated as saved.
					object_type = "";
			        NodeList nodeList = doc.getElementsByTagName("ROW");
			        if (nodeList.getLength() != 0){
			        		    			        	
					    // Only the first ROW is inspected, and only its object_type child.
					    Node firstNode = nodeList.item(0);
					    
					    NodeList subNodeList = firstNode.getChildNodes();
					    for (int j = 0; j < subNodeList.getLength(); j++) {
					    	Node firstSubNode = subNodeList.item(j);
					    	
					    	String node_name = firstSubNode.getNodeName();
					    	if (node_name.equalsIgnoreCase("object_type")){
					    		if (firstSubNode.hasChildNodes() == false){
					    			object_type = "";
					    		}else{
					    			object_type = firstSubNode.getFirstChild().getNodeValue();
					    		}
					    	}
					    }
	
			        }else{
			        	// An empty response here is reported as an XML error rather than
			        	// "no_items".
			        	validacio = "no";
			        }
				}
			}
			return null;
			
		}
		
		protected void onProgressUpdate(Void... i) {
			
		}
		
		//Just despres del servei
	    protected void onPostExecute(Void unused){		    	
	    	if (validacio.equals("si")){
	    		// A session error closes the session and returns to the main activity for a new
	    		// login, as in AddTask.
	    		if (object_type.equals("error")){
					funcions.CerrarSession();
					//Cridem la pantalla principal de nou per obrir la del login
					Intent intent = new Intent();
					intent.setComponent(new ComponentName(MisDatos.this, CalvatoActivity.class));										
					startActivity(intent);
					finish();
	    		}else{
	    			funcions.cridar_toast("datos_actualizados");
	    			// On success the form closes and the previous screen is shown again.
	    			finish();
	    		}
    		}else if (validacio.equals("no")){
    			funcions.cridar_toast("xml_error");
    		}else{
    			funcions.cridar_toast("no_element");
    		}
	    	// Dismissed after any outcome, including the branches that finish the activity.
	    	pd.dismiss();
	    }
	}	
}
