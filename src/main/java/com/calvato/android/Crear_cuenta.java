/*
 * Shows a registration form, checks that every field has at least three characters and that both
 * email entries match, then sends the data to a web service in a background task and reacts to its
 * XML reply. The save handler builds the request into the url field and starts AddTask;
 * doInBackground reads that field and fills validacio, object_type and cID, which onPostExecute
 * then reads on the UI thread. On success the user details go into Globals and the shared
 * preferences. The activity then opens either a checkout web view or the account screen, chosen by
 * the "procedencia" extra it was started with. The password is sent as a hex MD5 digest of two
 * random lowercase letters prepended to it, followed by a colon and those letters.
 */
package com.calvato.android;

import android.app.Activity;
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
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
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
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Crear_cuenta extends Activity{
/**
 * Set to "si" when the reply parsed and had a ROW element, "no" otherwise; written in
 * doInBackground and read in onPostExecute.
 */
private String validacio;
/**
 * Created in onPreExecute; both onPostExecute and onPause dismiss it, so it must exist before
 * either runs with a live task.
 */
private ProgressDialog pd;
private Funcions_globals funcions = new Funcions_globals(this);
private String procedencia; //Ens indica d'on venim
/**
 * Stays null until the first save, which lets onPause tell whether a request was ever started.
 */
private AddTask task = null;
/**
 * Written by the save handler just before AddTask starts; doInBackground reads it on the worker
 * thread.
 */
private URL url; //Utilitzem la API del web service per connectarnos i que ens retorni un XML
/**
 * Text of the reply's object_type element, compared in onPostExecute with the server's
 * duplicate-email message.
 */
private String object_type;
/**
 * Holds only the hex digest, without the colon and random letters, and is later stored as the
 * password in Globals and preferences.
 */
private String pas;
private String correu;
private String nombre;
private String cID;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature must come before setContentView, and setFeatureInt after it, or the
		// custom title layout is not applied.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.crear_cuenta);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titol_personalitzat_boto_vermell);
		TextView tv  =  (TextView) findViewById(R.id.text_titol);
		Typeface tf =  Typeface.createFromAsset(getApplicationContext().getAssets(), "fonts/Roboto-Regular.ttf");
		tv.setTypeface(tf);
		tv.setText(getText(R.string.crear_cuenta));
		
		//analytics
		Tracker t = ((Globals) this.getApplication()).getTracker(Globals.TrackerName.APP_TRACKER);
		t.setScreenName(getText(R.string.crear_cuenta).toString());
		t.enableAdvertisingIdCollection(true);
		t.send(new HitBuilders.AppViewBuilder().build());
		
		ImageView imtit = (ImageView) findViewById(R.id.image_titol);
		imtit.setImageResource(R.drawable.icon_title);
		final Button b_update = (Button) findViewById(R.id.boto_titol);
		Typeface tf1 =  Typeface.createFromAsset(getApplicationContext().getAssets(), "fonts/Roboto-Bold.ttf");
		b_update.setTypeface(tf1);
		b_update.setText(getText(R.string.guardar2));
		
		// getExtras() needs the starting intent to carry extras; the value decides where a
		// successful signup leads and is passed on again when the menu reloads this screen.
		procedencia = getIntent().getExtras().getString("procedencia");
		
		TextView text1 = (TextView) findViewById(R.id.text_rellenar);
		TextView text2 = (TextView) findViewById(R.id.text_rellenar2);
		text1.setTypeface(tf1);
		text2.setTypeface(tf);
		
		final EditText edittext_nom = (EditText) findViewById(R.id.edittext_nom);
		final EditText edittext_apellidos = (EditText) findViewById(R.id.edittext_apellidos);
		final EditText edittext_direccion = (EditText) findViewById(R.id.edittext_direccion);
		final EditText edittext_codigo_postal = (EditText) findViewById(R.id.edittext_codigo_postal);
		final EditText edittext_ciudad = (EditText) findViewById(R.id.edittext_ciudad);
		final EditText edittext_estado = (EditText) findViewById(R.id.edittext_estado);
		final EditText edittext_telefono = (EditText) findViewById(R.id.edittext_telefono);
		final EditText edittext_mail = (EditText) findViewById(R.id.edittext_mail);
		final EditText edittext_rep_mail = (EditText) findViewById(R.id.edittext_rep_mail);
		final EditText edittext_clave = (EditText) findViewById(R.id.edittext_clave);
		TextView text_nom = (TextView) findViewById(R.id.text_nom);
		TextView text_apellidos = (TextView) findViewById(R.id.text_apellido);
		TextView text_direccion = (TextView) findViewById(R.id.text_direccion);
		TextView text_codigo_postal = (TextView) findViewById(R.id.text_codigo_postal);
		TextView text_ciudad = (TextView) findViewById(R.id.text_ciudad);
		TextView text_estado = (TextView) findViewById(R.id.text_estado);
		TextView text_telefono = (TextView) findViewById(R.id.text_telefono);
		TextView text_mail = (TextView) findViewById(R.id.text_email);
		TextView text_rep_mail = (TextView) findViewById(R.id.text_rep_mail);
		TextView text_clave = (TextView) findViewById(R.id.text_clave);
		
		edittext_nom.setTypeface(tf1);
		edittext_apellidos.setTypeface(tf1);
		edittext_direccion.setTypeface(tf1);
		edittext_codigo_postal.setTypeface(tf1);
		edittext_ciudad.setTypeface(tf1);
		edittext_estado.setTypeface(tf1);
		edittext_telefono.setTypeface(tf1);
		edittext_mail.setTypeface(tf1);
		edittext_rep_mail.setTypeface(tf1);
		edittext_clave.setTypeface(tf1);
		text_nom.setTypeface(tf1);
		text_apellidos.setTypeface(tf1);
		text_direccion.setTypeface(tf1);
		text_codigo_postal.setTypeface(tf1);
		text_ciudad.setTypeface(tf1);
		text_estado.setTypeface(tf1);
		text_telefono.setTypeface(tf1);
		text_mail.setTypeface(tf1);
		text_rep_mail.setTypeface(tf1);
		text_clave.setTypeface(tf1);
		
		
		////Poder guardar des del teclat directament
		edittext_clave.setOnEditorActionListener(new TextView.OnEditorActionListener() {
	        // Pressing the keyboard's send action on the password field runs the same handler as
	        // the save button and hides the keyboard; true consumes the action, while any other
	        // action returns false so default handling continues.
	        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {	
	            if (actionId == EditorInfo.IME_ACTION_SEND) {
	            	b_update.performClick();
	            	InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
	            	imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
	                return true;
	            }
	            return false;
	        }
	    });   
		/////////////////
		
		///////FUNCIÓ BOTÓ GUARDAR//////
		b_update.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Without a connection only a toast is shown and none of the fields are read or
				// checked.
				if ((funcions.checkInternetConnection())==false){
					funcions.cridar_toast("no_internet");
				}else{
					// "si" marks a failed check; only "no" lets the request go ahead.
					String global_error = "no";
					String nom = edittext_nom.getText().toString();
					String apellidos = edittext_apellidos.getText().toString();
					String direccion = edittext_direccion.getText().toString();
					String cp = edittext_codigo_postal.getText().toString();
					String ciudad = edittext_ciudad.getText().toString();
					String estado = edittext_estado.getText().toString();
					String telefono = edittext_telefono.getText().toString();
					String mail = edittext_mail.getText().toString();
					String rep_mail = edittext_rep_mail.getText().toString();
					String clave = edittext_clave.getText().toString();
					
					// The checks stop at the first failing field: with a name of "Al" (2
					// characters) the length toast appears, the name field gets focus and no later
					// field is checked.
					if (nom.length() < 3) { //afegim aquesta condició per que amb 3 ja és correcte
						global_error = "si";
						funcions.cridar_toast("error_longitud"); //el 3 es el mínim que ha de tenir
						edittext_nom.requestFocus();
					} else if (apellidos.length() < 3) { //afegim aquesta condició per que amb 3 ja és correcte
						global_error = "si";
						funcions.cridar_toast("error_longitud"); //el 3 es el mínim que ha de tenir
						edittext_apellidos.requestFocus();
					} else if (direccion.length() < 3) { //afegim aquesta condició per que amb 3 ja és correcte
						global_error = "si";
						funcions.cridar_toast("error_longitud"); //el 3 es el mínim que ha de tenir
						edittext_direccion.requestFocus();
					} else if (cp.length() < 3) { //afegim aquesta condició per que amb 3 ja és correcte
						global_error = "si";
						funcions.cridar_toast("error_longitud"); //el 3 es el mínim que ha de tenir
						edittext_codigo_postal.requestFocus();
					} else if (ciudad.length() < 3) { //afegim aquesta condició per que amb 3 ja és correcte
						global_error = "si";
						funcions.cridar_toast("error_longitud"); //el 3 es el mínim que ha de tenir
						edittext_ciudad.requestFocus();
					} else if (estado.length() < 3) { //afegim aquesta condició per que amb 3 ja és correcte
						global_error = "si";
						funcions.cridar_toast("error_longitud"); //el 3 es el mínim que ha de tenir
						edittext_estado.requestFocus();
					} else if (telefono.length() < 3) { //afegim aquesta condició per que amb 3 ja és correcte
						global_error = "si";
						funcions.cridar_toast("error_longitud"); //el 3 es el mínim que ha de tenir
						edittext_telefono.requestFocus();
					} else if (mail.length() < 3) { //afegim aquesta condició per que amb 3 ja és correcte
						global_error = "si";
						funcions.cridar_toast("error_longitud"); //el 3 es el mínim que ha de tenir
						edittext_mail.requestFocus();
					} else if (rep_mail.length() < 3) { //afegim aquesta condició per que amb 3 ja és correcte
						global_error = "si";
						funcions.cridar_toast("error_longitud"); //el 3 es el mínim que ha de tenir
						edittext_rep_mail.requestFocus();
					} else if (clave.length() < 3) {
						global_error = "si";
						funcions.cridar_toast("error_longitud");
						edittext_clave.requestFocus();
					} else if (!mail.equals(rep_mail)){
						global_error = "si";
						funcions.cridar_toast("correo_error");
						edittext_mail.requestFocus();
					}
					if (global_error.equals("si")){
						//Que hi hagi hagut un error amb el checkeig dels paràmetres de l'activitat
					}else{
					//Encriptem clave -- 
						char[] elementos = {'a','b','c','d','e','f','g','h','i','j','k','l','m','n','o','p','q','r','s','t','u','v','w','x','y','z'}; 
						// Two letters drawn with SecureRandom from 26 give 676 possible prefixes.
						char[] aleatori = new char[2];
						SecureRandom random = new SecureRandom();
						for (int i = 0; i<2; i++){
							int el = random.nextInt(elementos.length);
							aleatori[i] = elementos[el];
						}
						String pass = new String (aleatori);
						// The prefix goes in front of the typed password, and getBytes uses the
						// platform default charset.
						byte[] defaultBytes = (pass+clave).getBytes();
							String clau_encript = "";
							 try{
							        MessageDigest algorithm = MessageDigest.getInstance("MD5");
							        algorithm.reset();
							        algorithm.update(defaultBytes);
							        byte messageDigest[] = algorithm.digest();
							        StringBuffer hexString = new StringBuffer();


							    // Each of the 16 digest bytes becomes two hex digits: 0xFF & turns
							    // byte -1 into 255, written "ff", and byte 10 gives "a", padded to
							    // "0a", so the result is 32 characters.
							    for (int m=0;m<messageDigest.length;m++) {
							      String hex=Integer.toHexString(0xFF & messageDigest[m]);
							      if(hex.length()==1)
							        hexString.append('0');
							      hexString.append(hex);
							    } 
							    clau_encript = ""+hexString;

							  }catch(NoSuchAlgorithmException nsae){
							    nsae.printStackTrace();
							  }
						// With prefix "qk" and password "abc", clave becomes the digest of "qkabc"
						// followed by ":qk", so the server gets both the digest and the prefix.
						clave = clau_encript + ":" + pass;
				
						pas = clau_encript;
						correu = mail;
						nombre = nom;
						////////
						SharedPreferences regid = getSharedPreferences("Shared", Context.MODE_PRIVATE);
						// The key is read from the same "Shared" file that Save_preferences
						// writes; null means none is saved, so the request is sent without the dT
						// and typeOS parameters.
						String registrationKey = regid.getString("registrationKey", null);
						if (registrationKey == null){
							//Si no tenim el regid guardat
							try {
								// Each form value goes through Uri.encode so spaces or "&" in the
								// input cannot split the query; both email entries are sent.
								URI uri = new URI("https://shop.example/ws.php?function=newUser&name=" + Uri.encode(nom) + "&surname="+ Uri.encode(apellidos) +"&address="+ Uri.encode(direccion) +"&cp="+ Uri.encode(cp)+ "&city=" + Uri.encode(ciudad)+ "&state=" + Uri.encode(estado)+ "&phone="+ Uri.encode(telefono)+ "&email=" + Uri.encode(mail)+ "&email2=" + Uri.encode(rep_mail)+"&id="+ Uri.encode(clave));
								url = uri.toURL();
							} catch (URISyntaxException e) {
								funcions.cridar_toast("uri_error"); //Pillem la funció de Funcions_globals
								e.printStackTrace();
							} catch (MalformedURLException e) {
								funcions.cridar_toast("uri_error"); //Pillem la funció de Funcions_globals
								e.printStackTrace();
							}
						}else{
							//Tenim el regid guardat
							Globals.setregistrationKey(registrationKey);
							try {
								URI uri = new URI("https://shop.example/ws.php?function=newUser&name=" + Uri.encode(nom) + "&surname="+ Uri.encode(apellidos) +"&address="+ Uri.encode(direccion) +"&cp="+ Uri.encode(cp)+ "&city=" + Uri.encode(ciudad)+ "&state=" + Uri.encode(estado)+ "&phone="+ Uri.encode(telefono)+ "&email=" + Uri.encode(mail)+ "&email2=" + Uri.encode(rep_mail)+"&id="+ Uri.encode(clave) + "&dT="+ Globals.getregistrationKey()+ "&typeOS=2");
								url = uri.toURL();
							} catch (URISyntaxException e) {
								funcions.cridar_toast("uri_error"); //Pillem la funció de Funcions_globals
								e.printStackTrace();
							} catch (MalformedURLException e) {
								funcions.cridar_toast("uri_error"); //Pillem la funció de Funcions_globals
								e.printStackTrace();
							}
							}
						// A new task is created on every save because an AsyncTask instance can be
						// executed only once.
						task = new AddTask(); //Cridem a l'ASync per fer la consulta al web service
						task.execute();
						
					}
				}
			}
		});
	}
	
	/**
	 * Sends the request built in url, parses the XML reply off the UI thread, then acts on the
	 * result, with a progress dialog shown for the whole run.
	 */
	class AddTask extends AsyncTask<Void, Integer, Void>{
		protected void onPreExecute() {
			// The dialog can be dismissed with back, which cancels the task and closes the form.
			pd = new MyColorDialog.Builder(Crear_cuenta.this,R.style.RedAlertDialogTheme).setMessage(getText(R.string.creando_cuenta)).create();
			pd.setCancelable(true);
			// Touching outside the dialog does not cancel it, so only back can end the wait early.
			pd.setCanceledOnTouchOutside(false);
			pd.setOnCancelListener(new DialogInterface.OnCancelListener(){
				public void onCancel(DialogInterface dialog) {
					AddTask.this.cancel(true);
					finish();
				}
			});
			pd.show();
		}
		
		@Override
		protected Void doInBackground(Void... arg0) {
			// getXML's result is checked for null, which is treated as a failed request.
			String xml = funcions.getXML(url.toString());
			if (xml == null) {
				validacio = "no";
			}else{
				Document doc = funcions.XMLfromString(xml);
				if (doc == null) {
					validacio = "no";
				}else{
				validacio = "si";
				
				// Reset on every request so an earlier reply's text cannot be reused; cID is not
				// reset here.
				object_type = "";
				
				NodeList nodes = doc.getElementsByTagName("ROW");
				// A reply without any ROW element counts as a failure, the same as no reply.
				if (nodes.getLength() == 0){
					validacio = "no";
				}else{
					// Only the first ROW is read; its child elements are matched by name ignoring
					// case.
					Node ROW= nodes.item(0); //Node ROW
				    NodeList elements = ROW.getChildNodes();
				    for (int j = 0; j< elements.getLength(); j++){
				    	Node element = elements.item(j);
				    	String nom = element.getNodeName();
				    	if (nom.equalsIgnoreCase("object_type")){
				    		// An empty element yields "" so later equals calls never see a null
				    		// from getNodeValue.
				    		if (!element.hasChildNodes()){
				    			object_type = "";
				    		}else{
				    			object_type = element.getFirstChild().getNodeValue();
				    		}
				    	}else if (nom.equalsIgnoreCase("cID")){
				    		if (!element.hasChildNodes()){
				    			cID = "";
				    		}else{
				    			cID = element.getFirstChild().getNodeValue();
				    		}
				    	}
				    }
				}
				}
			}
			return null;
		}

		protected void onProgressUpdate(Void unused) {
			
		}
		
		@Override
		protected void onPostExecute(Void result){
			// Runs on the UI thread after doInBackground, so views, toasts and Globals can be
			// touched here.
			if (validacio.equals("si")){
				// An exact match with this server message means the email is already registered;
				// the form stays open with focus on the email field.
				if (object_type.equals("El e-mail introducido ya esta registrado. Por favor, introduzca otro o logueese.")){
					funcions.cridar_toast("mail_repetido"); //el mail ja existeix l'usuari ha d'escollir-ne un altre
					final EditText edittext_mail = (EditText) findViewById(R.id.edittext_mail);
					edittext_mail.requestFocus();
				}else{
				// Globals is filled before Save_preferences because that method reads its values
				// back from Globals.
				Globals.setCustomer_ID(cID);
				Globals.setMail(correu);
				Globals.setPassword(pas);
				Globals.setUsername(nombre);
				Save_preferences();
				//Ara que les dades d'usuari estan carregades, mirem d'on venim, si venim del carrito
				//Hem de fer checkoutStart, si venim de mi cuenta, carreguem la pàgina de MiCuenta
				funcions.cridar_toast("cuenta_creada");
				// "carrito" leads to checkout; any other value opens the account screen.
				if (procedencia.equals("carrito")){
					
					Display display = getWindowManager().getDefaultDisplay();
					DisplayMetrics outMetrics = new DisplayMetrics ();
					display.getMetrics(outMetrics);
					// Width in dp is pixels divided by density: 1080 px at density 3.0 gives 360
					// dp, below 600, so the phone URL is used; 1600 px at 2.0 gives 800 dp and
					// adds tablet=1.
					float density = getResources().getDisplayMetrics().density;
					float dpWidth = outMetrics.widthPixels / density;
					String url_enviar;
					if (dpWidth < 600){
						// Email and password digest are encoded, while the customer ID and cart
						// values are appended exactly as returned.
						url_enviar = "https://shop.example/ws.php?function=checkoutStartAndroid&email="+Uri.encode(Globals.getMail())+"&ID="+Uri.encode(Globals.getPassword())+"&cID="+Globals.getCustomer_ID()+"&prods="+Carrito.get_productes()+"&ship="+Carrito.get_transport()+"&pay="+Carrito.get_pagament();
					}else{
						url_enviar = "https://shop.example/ws.php?function=checkoutStartAndroid&email="+Uri.encode(Globals.getMail())+"&ID="+Uri.encode(Globals.getPassword())+"&cID="+Globals.getCustomer_ID()+"&prods="+Carrito.get_productes()+"&ship="+Carrito.get_transport()+"&pay="+Carrito.get_pagament()+"&tablet=1";
					}		
					Intent intent = new Intent();
					intent.putExtra("url", url_enviar); //Enviem l'url a la segënt activitat
					intent.putExtra("title",Crear_cuenta.this.getText(R.string.checkout));
					intent.setComponent(new ComponentName (Crear_cuenta.this, VistaWeb_checkout.class));
					startActivity(intent);
					// Finishing removes the form from the back stack, so back from checkout does
					// not return to it.
					finish();
				}else{
					Intent intent = new Intent();
					intent.setComponent(new ComponentName (Crear_cuenta.this, MiCuenta.class));
					startActivity(intent);
					finish();
				}
				}
			}else if (validacio.equals("no")){
				funcions.cridar_toast("xml_error"); //Error greu al tractament del XML
			}else{
				funcions.cridar_toast("no_element"); //No s'ha trobat l'error en el XML, les dades no són correctes
			}
			// The dialog stays visible until the result has been handled.
			pd.dismiss();
		}

	}
	/**
	 * Writes the four user values to the "Shared" preferences file; commit writes synchronously on
	 * the UI thread.
	 */
	private void Save_preferences() { //Guardem les preferencies per si sortim/tornem a entrar
		SharedPreferences pref = getSharedPreferences("Shared", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putString("Usuari",Globals.getUsername()); //Usuari
		editor.putString("Clau",Globals.getPassword()); //Password
		editor.putString("Customer_ID",Globals.getCustomer_ID()); //Customer_ID
		editor.putString("Mail", Globals.getMail());
		editor.commit();
	}
	@Override
	protected void onPause(){
		// Leaving the screen during a request dismisses the dialog, cancels the task and closes
		// the form, so the user must start over.
		if (task != null){ //Si l'activitat s'atura abans de que hagi acabat, sortim de l'activitat
			if (task.getStatus() != AsyncTask.Status.FINISHED) {	
				pd.dismiss();
				task.cancel(true);
				finish();
			}
		}
		super.onPause();
	}

	 @Override
     public boolean onCreateOptionsMenu(Menu menu) {
         super.onCreateOptionsMenu(menu);
         // Qwerty mode makes the alphabetic shortcuts 'i' and 'a' the active ones.
         menu.setQwertyMode(true);
         // Item IDs 0 and 1 are the values switched on in onOptionsItemSelected.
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
         switch (item.getItemId()) {
         case 0:
        	 	// CLEAR_TOP with SINGLE_TOP brings back an existing main activity and removes the
        	 	// activities above it instead of stacking a new copy.
        	 	Intent inte = new Intent(this,CalvatoActivity.class); //Activitat principal
				inte.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(inte);
				finish();
             return true;
             
         case 1:
        	 Intent intent = new Intent();
  			// Restarts this same screen with the same "procedencia" extra, which gives an empty
  			// form, then closes the current one.
  			intent.setComponent(new ComponentName (Crear_cuenta.this, Crear_cuenta.class));
  			intent.putExtra("procedencia", procedencia);
  			startActivity(intent);
  			finish();
             return true;
         }

         // Any other item ID is left to default handling.
         return false;
     }
	
}
