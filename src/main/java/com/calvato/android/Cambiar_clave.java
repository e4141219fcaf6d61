/*
 * Screen that lets the signed-in user change their password in two web-service round trips. The
 * button handler checks the three fields, builds a lookup URL from the stored e-mail and starts
 * AddTask. On the UI thread, AddTask hashes the account ID joined with the typed current password
 * and compares that hash with the stored Globals password. On a match it salts and hashes the new
 * password and starts AddTask2, which saves the new hash to Globals and shared preferences when
 * the reply's object_type is "ok". The tasks share state through fields: url carries each request,
 * validacio the parse outcome, and pd the one progress dialog opened by AddTask and dismissed by
 * whichever step ends the flow.
 */
package com.calvato.android;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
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

public class Cambiar_clave extends Activity{
	
	/**
	 * Both task references are kept so onPause can cancel whichever one is still running.
	 */
	private AddTask task;
	private AddTask2 task2;
	/**
	 * Assigned by the click handler for the lookup, then overwritten in AddTask.onPostExecute for
	 * the change request; each task reads it in doInBackground, so it must be set before execute.
	 */
	private URL url;
	private User user;
	private User user2;
	/**
	 * Written to "si" or "no" on the background thread and read by the tasks' onPostExecute.
	 */
	private String validacio;
	private ProgressDialog pd;
	private String pas_actual;
	/**
	 * Holds the typed new password at first; AddTask later replaces it with the salted hex hash,
	 * and AddTask2 stores that hash.
	 */
	private String nova;
	/**
	 * Ends up as "hash:salt", which is the form sent to the server.
	 */
	private String clave_nova;
	private Funcions_globals funcions = new Funcions_globals(this);

	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		
		//pedimos un titulo personalizado para el activity
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        
        //cargamos el layout
        setContentView(R.layout.cambiar_clave);
        
        //usamos el layout diseñado para el titulo
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titol_personalitzat_boto_vermell);
        
        TextView text_titol = (TextView) findViewById(R.id.text_titol);
        Typeface myTf = Typeface.createFromAsset(getApplicationContext().getAssets(),"fonts/Roboto-Regular.ttf");
        text_titol.setTypeface(myTf);
        text_titol.setText(getText(R.string.cambiar_clave));
        
        //cargamos el icono
        ImageView image_titol = (ImageView) findViewById(R.id.image_titol);
        image_titol.setImageResource(R.drawable.icon_title);

		//registrar la visita a esta pantalla en Analytics
        Tracker t = ((Globals) getApplication()).getTracker(Globals.TrackerName.APP_TRACKER);
		t.setScreenName(getText(R.string.cambiar_clave).toString());
        t.enableAdvertisingIdCollection(true);
		t.send(new HitBuilders.AppViewBuilder().build());
        
        //cargar preferencias de usuario si no lo están
        if (Globals.getMail()==null || Globals.getMail().equals(""))
        {
        	// Preferences are loaded only when the cached mail is null or empty, because the
        	// lookup URL below is built from Globals.getMail().
        	funcions.Load_preferences();
        }
        
        // The update button sits in the custom title bar and is final so the editor listener can
        // trigger it.
        final Button b_update = (Button) findViewById(R.id.boto_titol);
        
        Typeface myTf2 = Typeface.createFromAsset(getApplicationContext().getAssets(),"fonts/Roboto-Bold.ttf");
        b_update.setTypeface(myTf2);
        b_update.setText(getText(R.string.cambiar));
        
      //cargar el layout correspondiente
        final EditText edit_clave = (EditText) findViewById(R.id.edittext_actual);
        final EditText edit_nueva = (EditText) findViewById(R.id.edittext_nueva);
        final EditText edit_rep_nueva = (EditText) findViewById(R.id.edittext_rep_nueva);
        
        TextView t_actual = (TextView) findViewById(R.id.text_actual);
        TextView t_nueva = (TextView) findViewById(R.id.text_nueva);
        TextView t_rep_nueva = (TextView) findViewById(R.id.text_rep_nueva);
        
        edit_clave.setTypeface(myTf2);
        edit_nueva.setTypeface(myTf2);
        edit_rep_nueva.setTypeface(myTf2);
        
        t_actual.setTypeface(myTf2);
        t_nueva.setTypeface(myTf2);
        t_rep_nueva.setTypeface(myTf2);
        
        TextView text1 = (TextView) findViewById(R.id.text_rellenar);
        TextView text2 = (TextView) findViewById(R.id.text_rellenar2);
        
        text1.setTypeface(myTf2);
        text2.setTypeface(myTf);
        
        //cuando se pulse enviar y se esté ubicado en la ultima casilla, equivalente a pulsar el botón
        edit_rep_nueva.setOnEditorActionListener(new TextView.OnEditorActionListener() {
	        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
	           boolean handled = false;
	           // Only the send action is consumed; any other action returns false and gets the
	           // default handling.
	           if (actionId == EditorInfo.IME_ACTION_SEND) {
	        	   // Runs exactly the same validation and request path as tapping the button.
	        	   b_update.performClick();
	   			
	        	   //ocultar el teclado nada más pinchar en el botón
	        	   InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
	        	   inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
	   		
	        	   handled = true;
	           }
	           return handled;
	        }
	     });
        
        //lo que pasa al pinchar en el botón de actualizar
        b_update.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				
				// When there is no connection, only a toast is shown and no field is read.
				if (!funcions.checkInternetConnection())
			    {
					funcions.cridar_toast("no_internet");
			    }
				else
				{
			        String global_error = "no";
			        
				    pas_actual = edit_clave.getText().toString();
				    nova = edit_nueva.getText().toString();
				    String rep_nova = edit_rep_nueva.getText().toString();
				    
				    // The checks run in field order and stop at the first failure, so only one
				    // toast appears and focus moves to that field; e.g. a current password "ab"
				    // (length 2) fails here even if the new fields also differ.
				    if (pas_actual.length()<3)
				    {
				    	global_error = "si";
				    	funcions.cridar_toast("error_longitud");
				    	edit_clave.requestFocus();
				    }
				    else
				    {
				    	if (nova.length()<3)
					    {
					    	global_error = "si";
					    	funcions.cridar_toast("error_longitud");
					    	edit_nueva.requestFocus();
					    }
					    else
					    {
					    	if (rep_nova.length()<3)
						    {
					    		global_error = "si";
						    	funcions.cridar_toast("error_longitud");
						    	edit_rep_nueva.requestFocus();
						    }
						    else
						    {
						    	// The match is checked only once all three fields have at least 3
						    	// characters, and focus goes back to the first new-password field.
						    	if (nova.equals(rep_nova)==false)
							    {
							    	global_error = "si";
							    	funcions.cridar_toast("clave_error");
							    	edit_nueva.requestFocus();
							    }
						    }
					    }
				    }
				    
				    if (!global_error.equals("si"))
				    {
				    	try
						{
						    // The lookup sends only the e-mail, passed through Uri.encode so that
						    // characters such as '@' or '+' are percent-escaped in the query
						    // string.
						    URI uri = new URI("http://store.shop.example/ws.php?" +
						    	    "function=infologin&email=" + Uri.encode(Globals.getMail()));
						    
						    url = uri.toURL();
						}
						catch (URISyntaxException e)
						{
						    e.printStackTrace();
						}
						catch (MalformedURLException e)
						{
						    e.printStackTrace();
						}
				    	
				    	// A new AddTask is created on each click because an AsyncTask instance can
				    	// be executed only once.
				    	task = new AddTask();
						task.execute(new Void[0]);
				    }
		        }
			}
		});
	}
	
	protected void onPause() {
		if (task!=null)
		{
			// Leaving the screen while a request is running closes the dialog, cancels the task
			// and finishes the activity, so the change is abandoned. pd is already set here, since
			// AddTask creates it before either task runs.
			if (task.getStatus()!=AsyncTask.Status.FINISHED)
			{
				pd.dismiss();
				task.cancel(true);
				finish();
			}
		}
		if (task2!=null)
		{
			if (task2.getStatus()!=AsyncTask.Status.FINISHED)
			{
				pd.dismiss();
				task2.cancel(true);
				finish();
			}
		}		
		super.onPause();
	}
	
	public boolean onCreateOptionsMenu(Menu menu) {   
        super.onCreateOptionsMenu(menu);
        // The qwerty mode makes the alphabetic shortcuts 'i' and 'a' select the items.
        menu.setQwertyMode(true);
        // el segon argument es l'ID que ha de tenir per als events del switch 
        MenuItem mnu1 = menu.add(0, 0, 0, getText(R.string.inicio)); 
        mnu1.setAlphabeticShortcut('i');
        mnu1.setIcon(R.drawable.icon_home);
        MenuItem mnu2 = menu.add(0, 1, 1, getText(R.string.actualizar)); 
        mnu2.setAlphabeticShortcut('a');
        mnu2.setIcon(R.drawable.icon_actualizar);     
        return true; 
	}
        	
    public boolean onOptionsItemSelected(MenuItem item) {  
        boolean bOpcionSeleccionada = true; 
        // Item 0 goes to the home screen and item 1 reopens this screen with an empty form.
        switch (item.getItemId()) { 
            case 0: 
            	{
            		Intent i = new Intent(this, CalvatoActivity.class);
        			// CLEAR_TOP together with SINGLE_TOP reuses an existing CalvatoActivity and
        			// removes the activities stacked above it.
        			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        			startActivity(i);
        			finish();
            	}
                break; 
            case 1: 
            	{
            		Intent intent = new Intent();
					intent.setComponent(new ComponentName(this, Cambiar_clave.class)); 
	        		startActivity(intent);
	        		finish();
            	}
                break;  
            default: 
                bOpcionSeleccionada = false; 
                break; 
        } 
        return bOpcionSeleccionada; 
    }
    
    class AddTask extends AsyncTask<Void, Integer, Void>
	{
		@Override
		protected void onPreExecute()
		{	        				
	        //Mostrar diálogo de progreso
			pd = new MyColorDialog.Builder(
                    Cambiar_clave.this, R.style.RedAlertDialogTheme)
                    .setMessage(getText(R.string.cargando))
                    .create();
			// Back cancels the dialog but a touch outside does not; cancelling stops the task and
			// closes the screen.
			pd.setCancelable(true);
			pd.setCanceledOnTouchOutside(false);
			pd.setOnCancelListener(new DialogInterface.OnCancelListener() 
			{		    	
		        @Override
		    	public void onCancel(DialogInterface dialog) 
		        {
		        	AddTask.this.cancel(true);
		    		finish();
		        }
		    });
			pd.show();
		}

		protected Void doInBackground(Void... params)
		{
			// Runs off the UI thread; a null response or an unparsable document leaves validacio
			// as "no".
			String xml = funcions.getXML(url.toString());
			
			if (xml==null)
			{
				validacio = "no";
			}
			else
			{
				Document doc2 = funcions.XMLfromString(xml);
				if (doc2==null)
				{
					validacio = "no";
				}
				else
				{
					// Set to "si" before the rows are inspected, and set back to "no" below when
					// there is no ROW.
					validacio = "si";
					//obtener la lista de nodos con tag ROW
					NodeList nodes2 = doc2.getElementsByTagName("ROW");
					
					user = new User();
					
					// object_type is preset to "" so the equals check in onPostExecute has a value
					// when ROW lacks that tag.
					user.set_object_type("");
					
					// Only the first ROW is read, and only its object_type, name and ID children;
					// an empty element such as <name/> is stored as "".
					if (nodes2.getLength()!=0)
					{
				        //obtener el elemento
						Node node2 = nodes2.item(0);

						//obtener los hijos de ROW
						NodeList child2 = node2.getChildNodes();

						//recorrer los hijos de ROW
						for (int i = 0; i < child2.getLength(); i++)
						{
							//obtener el nodo de la iteración
							Node child3 = child2.item(i);
						
							String child_name = child3.getNodeName();
							
							//comprobar de que tag se trata
							if (child_name.equalsIgnoreCase("object_type"))
							{
								if (!child3.hasChildNodes())
								{
									user.set_object_type("");
								}
								else
								{
									user.set_object_type(child3.getFirstChild().getNodeValue());
								}
							}
							else if (child_name.equalsIgnoreCase("name"))
							{
								if (!child3.hasChildNodes())
								{
									user.set_name("");
								}
								else
								{
									user.set_name(child3.getFirstChild().getNodeValue());
								}
							}
							else if (child_name.equalsIgnoreCase("ID"))
							{
								if (!child3.hasChildNodes())
								{
									user.set_ID("");
								}
								else
								{
									user.set_ID(child3.getFirstChild().getNodeValue());
								}
							}
						}
					}
					else
					{
						validacio = "no";
					}
				}
			}
	        
	        return null;
		}
		
		protected void onProgressUpdate(Void item)
		{
			
		}

		protected void onPostExecute(Void item)
		{
			if (validacio.equals("si"))
			{	
				// "infologin_correct" is the reply that means the server found the account for
				// this e-mail.
				if (user.get_object_type().equals("infologin_correct"))
				{
					// The hashed input is the account ID followed by the typed password; e.g. ID
					// "42" and password "abc" give "42abc".
					String cifra = user.get_ID() + pas_actual;
					
					// getBytes uses the platform default charset, so the hash depends on that
					// encoding for non-ASCII passwords.
					byte[] defaultBytes = cifra.getBytes();
				    try
					{
				        MessageDigest algorithm = MessageDigest.getInstance("MD5");
				        algorithm.reset();
				        algorithm.update(defaultBytes);
				        byte messageDigest[] = algorithm.digest();

				            StringBuffer hexString = new StringBuffer();
				        // Each byte is masked to the range 0..255 and written as hex with a
				        // leading zero when needed (0x0A becomes "0a"), so the 16-byte MD5 always
				        // gives 32 lowercase hex characters.
				        for (int i=0;i<messageDigest.length;i++) {
				            String hex=Integer.toHexString(0xFF & messageDigest[i]);
				            if(hex.length()==1) // could use a for loop, but we're only dealing with a single byte
				                hexString.append('0');
				            hexString.append(hex);
				        }
				        
				        String clau_encript = hexString + ""; 
				        
				        // The stored password is held in this same hex form, so this is a plain
				        // string comparison.
				        if (clau_encript.equals(Globals.getPassword()))
				        {
				        	// The salt is two lowercase letters drawn with SecureRandom, giving
				        	// 26*26 = 676 possible values.
				        	char[] elementos = new char[]{'a','b','c','d','e','f','g','h','i','j','k','l','m','n','o','p','q','r','s','t','u','v','w','x','y','z'};
							char[] aleatori = new char[2];
							int el;
							SecureRandom random = new SecureRandom();
							
							for (int i=0; i<2; i++)
							{
								el = random.nextInt(elementos.length);
								aleatori[i] = elementos[el];
							}
							
							String pass2 = new String(aleatori);
				        	
				        	// The salt is put in front of the new password; e.g. salt "qx" and
				        	// password "abc" give "qxabc" to hash.
				        	clave_nova = pass2 + nova;
				        	
				        	defaultBytes = clave_nova.getBytes();
				        	clau_encript = "";
						    try
							{
						        MessageDigest algorithm2 = MessageDigest.getInstance("MD5");
						        algorithm2.reset();
						        algorithm2.update(defaultBytes);
						        byte messageDigest2[] = algorithm2.digest();

						            StringBuffer hexString2 = new StringBuffer();
						        for (int i=0;i<messageDigest2.length;i++) {
						            String hex2=Integer.toHexString(0xFF & messageDigest2[i]);
						            if(hex2.length()==1) // could use a for loop, but we're only dealing with a single byte
						                hexString2.append('0');
						            hexString2.append(hex2);
						        }
						        clau_encript = hexString2 + ""; 

							}
							catch(NoSuchAlgorithmException nsae)
							{
						        nsae.printStackTrace();
							}
				        			        	
				        	// Sent as "hash:salt", and nova now holds only the hash, so the hash
				        	// is what gets stored later and not the plain text.
				        	clave_nova = clau_encript + ":" + pass2;
				        	nova = clau_encript;
				        	
				        	try
							{
							    // The change request carries the e-mail, the current stored hash
							    // as ID, "hash:salt" as ID2 and the customer ID; only the first
							    // three values are encoded.
							    URI uri2 = new URI("https://store.shop.example/ws.php?" +
							    	    "function=changePassword&email=" + Uri.encode(Globals.getMail()) +
							    	    "&ID=" + Uri.encode(Globals.getPassword()) + "&ID2=" + Uri.encode(clave_nova) + "&cID=" + Globals.getCustomer_ID());
							    
							    url = uri2.toURL();
							}
							catch (URISyntaxException e)
							{
							    e.printStackTrace();
							}
							catch (MalformedURLException e)
							{
							    e.printStackTrace();
							}
				        	
				        	// The progress dialog stays open here; AddTask2 dismisses it when it
				        	// finishes.
				        	task2 = new AddTask2();
							task2.execute(new Void[0]);
				        }
				        else
				        {
				        	// With a wrong current password the dialog closes but the screen stays
				        	// open, so the user can try again.
				        	funcions.cridar_toast("clave_actual_error");
				        	pd.dismiss();
				        }
					    
					}
					catch (NoSuchAlgorithmException nsae)
					{
					}
				}
				else
				{
					funcions.cridar_toast("mail_error");
					pd.dismiss();
				}
			}
			else
			{
				funcions.cridar_toast("xml_error");
				pd.dismiss();
			}
		}
	}
    
	/**
	 * Second round trip. It reuses the dialog already shown by AddTask, which is why its
	 * onPreExecute does nothing.
	 */
	class AddTask2 extends AsyncTask<Void, Integer, Void>
	{
		@Override
		protected void onPreExecute()
		{
			        				
	        
		}

		protected Void doInBackground(Void... params)
		{
			// url now holds the change-request URL set in AddTask.onPostExecute.
			String xml2 = funcions.getXML(url.toString());
			
			if (xml2==null)
			{
				validacio = "no";
			}
			else
			{
				Document doc2 = funcions.XMLfromString(xml2);
				if (doc2==null)
				{
					validacio = "no";
				}
				else
				{
					// user2 is created only when the reply parses; on a fetch or parse failure it
					// stays null and validacio becomes "no".
					user2 = new User();
					
					//obtener la lista de nodos con tag ROW
					NodeList nodes2 = doc2.getElementsByTagName("ROW");
					
					// Only object_type is read from the first ROW, since the result depends on
					// that field alone.
					if (nodes2.getLength()!=0)
					{
				            
				        //obtener el elemento
						Node node2 = nodes2.item(0);

						//obtener los hijos de ROW
						NodeList child2 = node2.getChildNodes();

						//recorrer los hijos de ROW
						for (int i = 0; i < child2.getLength(); i++)
						{
							//obtener el nodo de la iteración
							Node child3 = child2.item(i);
						
							String child_name = child3.getNodeName();
							
							//comprobar de que tag se trata
							if (child_name.equalsIgnoreCase("object_type"))
							{
								if (!child3.hasChildNodes())
								{
									user2.set_object_type("");
								}
								else
								{
									user2.set_object_type(child3.getFirstChild().getNodeValue());
								}
							}
						}
					}
				}
			}
	        
	        return null;
		}
		
		protected void onProgressUpdate(Void item)
		{
			
		}

		protected void onPostExecute(Void item)
		{
			//comprobar si el webservice ha confirmado el cambio de clave
			if (user2 != null && user2.get_object_type().equals("ok"))
			{
				Globals.setPassword(nova);
				// The new hash is written to shared preferences as well as to Globals, so it is
				// still there after a restart.
				getSharedPreferences("Shared", Context.MODE_PRIVATE).edit().putString("Clau", nova).commit();
				
				funcions.cridar_toast("nueva_clave_ok");
			}
			else
			{
				// "no" means the reply could not be fetched or parsed; otherwise the server
				// answered with something other than "ok".
				funcions.cridar_toast(validacio.equals("no") ? "xml_error" : "clau_error");
			}
			
			pd.dismiss();
			
			// The screen closes after every outcome of the change request.
			finish();
		}
	}

}
