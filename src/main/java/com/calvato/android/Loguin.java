/*
 * Runs a login flow for checkout: the activity shows an empty layout with a login dialog over it
 * and chains background requests whose XML replies decide the next step. On accept, AddTask looks
 * up the email, and on "infologin_correct" it builds an MD5 hex of the returned ID plus the typed
 * password. AddTask2 then logs in with that hash and, on "login_correct", saves the credentials
 * and opens the checkout web view with the cart contents. A second dialog asks for an email, and
 * AddTask3 sends a password reminder for it. The tasks share the fields url, validacio, user and
 * result, and each task reads url only after the code that starts it has set it.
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

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Login screen shown as dialogs over an empty layout, reached from the cart list and returning to
 * it on cancel.
 */
public class Loguin extends Activity {
	
	/** Alert utilitzada */
	private Dialog dlg, dlg2;

	/**
	 * Tasks are kept in fields so onPause can cancel whichever one is still running.
	 */
	private AddTask task;
	private AddTask2 task2;
	private AddTask3 task3;
	private User user;
	/**
	 * Shared request target: each click handler or task sets it just before starting the task that
	 * reads it in doInBackground.
	 */
	private URL url;
	/**
	 * Email and password copied at click time, so AddTask's onPostExecute uses the submitted
	 * values even if the fields are edited meanwhile.
	 */
	private String nom;
	private String clau;
	private Funcions_globals funcions = new Funcions_globals(this);
	private Button baceptar, bcrear_cuenta, recordar;
	private ProgressBar load;
	private ProgressDialog pd;
	/**
	 * validacio is "si" or "no", written by the background tasks and read in their onPostExecute;
	 * result holds the reminder reply code.
	 */
	private String validacio="si", result;
	
	/**
	 * Static flag: 0 means a dismissal of the login dialog is a user cancel that returns to the
	 * cart list; code sets it to 1 before any deliberate dismissal.
	 */
	private static int pantalla_buida;


	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// The custom title feature must be requested before setContentView, and its layout can
		// only be set after it.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.vacia);
		// Reset on every creation because the static value outlives earlier instances of this
		// activity.
		pantalla_buida = 0;
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titol_personalitzat);
		
		//TÍTOL A LA BARRA SUPERIOR
		TextView tv = (TextView) findViewById(R.id.text_titol);
		final Typeface tf = Typeface.createFromAsset(getApplicationContext().getAssets(), "fonts/Roboto-Regular.ttf");
		tv.setTypeface(tf);   
		tv.setText(getText(R.string.loguin));
		
		// Get tracker.
		Tracker t = ((Globals) getApplication()).getTracker(Globals.TrackerName.APP_TRACKER);

		// Set screen name.
		t.setScreenName(getText(R.string.loguin).toString());

		// Enable Remarketing, Demographics & Interests reports.
		t.enableAdvertisingIdCollection(true);
		// Send a screen view.
		t.send(new HitBuilders.AppViewBuilder().build());

		ImageView img_titol = (ImageView)findViewById(R.id.image_titol);
		img_titol.setImageResource(R.drawable.icon_title);
		
		dlg = new Dialog(this);
		dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dlg.setContentView(R.layout.loguin_complet);
		final EditText nombre = (EditText) dlg.findViewById(R.id.nombre);
		final EditText clave = (EditText) dlg.findViewById(R.id.clave);
		final Typeface tfAlert = Typeface.createFromAsset(getApplicationContext().getAssets(), "fonts/Roboto-Regular.ttf");
		clave.setTypeface(tf);
		nombre.setTypeface(tf);
		baceptar = (Button) dlg.findViewById(R.id.bacceder);
		// Stays disabled until both fields have text, as enforced by the two watchers below.
		baceptar.setEnabled(false);
		bcrear_cuenta = (Button) dlg.findViewById(R.id.b_crear_cuenta);
		load = (ProgressBar) dlg.findViewById(R.id.load);
		recordar=(Button)dlg.findViewById(R.id.text_recordar);
		recordar.setTypeface(tf);
		bcrear_cuenta.setTypeface(tf);
		
		nombre.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			public void onTextChanged(CharSequence s, int start,
					int before, int count) {

				// Both watchers run the same check, so whichever field changes, the button follows
				// both, e.g. name "a" with an empty password keeps it disabled.
				if((!nombre.getText().toString().equals(""))&&(!clave.getText().toString().equals("")))
				{
					baceptar.setEnabled(true);
				}else{
					baceptar.setEnabled(false);
				}

			}
		});
		clave.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			public void onTextChanged(CharSequence s, int start,
					int before, int count) {

				if((!nombre.getText().toString().equals(""))&&(!clave.getText().toString().equals("")))
				{
					baceptar.setEnabled(true);
				}else{
					baceptar.setEnabled(false);
				}

			}
		});
		// The keyboard's send action acts like pressing accept and then hides the keyboard.
		clave.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				boolean handled = false;
				if (actionId == EditorInfo.IME_ACTION_SEND) {
					baceptar.performClick();
					InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
					handled = true;
				}
				return handled;
			}
		});
		
		TextView tit = (TextView) dlg.findViewById(R.id.text_titol_alert);
		ImageView img_alert_dialog= (ImageView)dlg.findViewById(R.id.image_alert);
		img_alert_dialog.setImageResource(R.drawable.menu_micuenta);
		tit.setTypeface(tfAlert);
		tit.setText(R.string.identificacion);

		// Any dismissal while the flag is 0 (back press, outside touch) counts as cancel: it shows
		// a toast, finishes and reopens the cart list.
		dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {

			public void onDismiss(DialogInterface dialog) {
				if(pantalla_buida==0){
					funcions.cridar_toast("cancelar");
					finish();
					Intent intent = new Intent();
					intent.setComponent(new ComponentName(Loguin.this, Llistat_prod_carrito.class));
					startActivity(intent);
				}
			}

		});
		dlg.show();

		baceptar.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				
				if(!funcions.checkInternetConnection()){
					funcions.cridar_toast("no_internet");
				}else{
				
					try {
						// Uri.encode escapes the email so characters such as "+" or "&" can't
						// break the query string.
						URI uri = new URI("http://shop.example/ws.php?function=infologin&email="+Uri.encode(nombre.getText().toString()));
						url=uri.toURL();	
					} catch (URISyntaxException e) {
						e.printStackTrace();
					} catch (MalformedURLException e) {
						e.printStackTrace();
					}
                  	nom=nombre.getText().toString();
                  	clau=clave.getText().toString();
	
					// A new task object is made on each press because an AsyncTask instance can
					// only be executed once.
					task=new AddTask();
					task.execute((Void[])null);
				}
			}

		});
		
		bcrear_cuenta.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.putExtra("procedencia", "carrito");
				intent.setComponent(new ComponentName(Loguin.this, Crear_cuenta.class));
				startActivity(intent);
				// Set before dismiss so the dismiss listener doesn't also open the cart list.
				pantalla_buida=1;
				dlg.dismiss();
				finish();	
			}

		});
		
		recordar.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(!funcions.checkInternetConnection()){
					funcions.cridar_toast("no_internet");
				}else{
					// Closes the login dialog without triggering the cancel path, then replaces it
					// with the reminder dialog.
					pantalla_buida=1;
					dlg.dismiss();
					dlg2 = new Dialog(Loguin.this);
					dlg2.requestWindowFeature(Window.FEATURE_NO_TITLE);
					dlg2.setContentView(R.layout.recordar_complet);
	
					TextView tit = (TextView) dlg2.findViewById(R.id.text_titol_alert);
					ImageView img_alert_dialog= (ImageView)dlg2.findViewById(R.id.image_alert);
					img_alert_dialog.setImageResource(R.drawable.icon_candado);
					tit.setTypeface(tfAlert);
					tit.setText(R.string.recordar_clave);
	
					dlg2.setOnDismissListener(new DialogInterface.OnDismissListener() {
						public void onDismiss(DialogInterface dialog) {
							// Closing the reminder dialog restarts this activity, whose onCreate
							// resets the flag and shows the login dialog again.
							startActivity(getIntent());
							finish();
	
						}
	
					});
					dlg2.show();
	
					final Button enviar_rec = (Button) dlg2.findViewById(R.id.bacceder_rec);
					TextView t_rec=(TextView)dlg2.findViewById(R.id.text_recordar);
					final EditText input=(EditText)dlg2.findViewById(R.id.nombre);
					t_rec.setTypeface(tf);
					enviar_rec.setOnClickListener(new View.OnClickListener() {
						
						public void onClick(View v) {
							
							if(!funcions.checkInternetConnection()){
								funcions.cridar_toast("no_internet");
							}else{
								// Only a length check: any input of three or more characters is
								// sent.
								if(input.getText().length()<3){
									funcions.cridar_toast("email_mal_format");
								}else{
									try {
										URI uri = new URI("http://shop.example/ws.php?function=rememberPass&email="+Uri.encode(input.getText().toString()));
										url=uri.toURL();	
									} catch (URISyntaxException e) {
										funcions.cridar_toast("uri_error");
										
										e.printStackTrace();

									} catch (MalformedURLException e) {
										funcions.cridar_toast("uri_error");
										e.printStackTrace();

									}
												
									task3 = new AddTask3();
									task3.execute((Void[])null);
									
								}
								
							}
						}
					});
					
					input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
						@Override
						public boolean onEditorAction(TextView v, int actionId,
								KeyEvent event) {
							boolean handled = false;
							if (actionId == EditorInfo.IME_ACTION_SEND) {
								enviar_rec.performClick();
								InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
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
	 * Persists the Globals login values under the "Shared" preferences; it is called only after a
	 * successful login, so "Clau" receives the hashed value, not the typed password.
	 */
	private void Save_preferences() 
	{
		SharedPreferences settings = getSharedPreferences("Shared", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();

		editor.putString("Usuari", Globals.getUsername());
		editor.putString("Clau", Globals.getPassword());
		editor.putString("Customer_ID", Globals.getCustomer_ID());
		editor.putString("Mail", Globals.getMail());
		editor.commit();
	}
	
	/**
	 * First step: asks the server whether the email exists and fetches the ID used to hash the
	 * password.
	 */
	class AddTask extends AsyncTask<Void, Integer, Void> {

		@Override
		protected void onPreExecute() {
				// All three buttons are disabled while the request runs, and each failure path in
				// onPostExecute re-enables them.
				load.setVisibility(View.VISIBLE);
				baceptar.setEnabled(false);
				bcrear_cuenta.setEnabled(false);
				recordar.setEnabled(false);
		}

		@Override
		protected Void doInBackground(Void... params) {

				// Runs off the UI thread; a null reply or an unparseable document sets validacio
				// to "no".
				String xml = funcions.getXML(url.toString());
				if(xml == null){
					validacio = "no";
				}else{
					Document doc = funcions.XMLfromString(xml);
					if (doc == null){
						validacio = "no";
					}else{
						validacio = "si";
						final String KEY_ROW = "ROW";
						final String KEY_TYPE = "object_type";
						final String KEY_NAME = "name";
						final String KEY_ID = "ID";
						NodeList nl = doc.getElementsByTagName(KEY_ROW);
						// A fresh User starts with object_type "", so a reply without that field
						// fails the "infologin_correct" test.
						user = new User();
						user.set_object_type("");
						
						// Only the first ROW is read. Its child tags are matched
						// case-insensitively, and an empty tag yields "".
						if(nl.getLength()!=0){
							Node e = nl.item(0);
							NodeList nl2 = e.getChildNodes();
							for(int j=0; j<nl2.getLength(); j++){
								Node e2 = nl2.item(j);
								String name = e2.getNodeName();
								if(name.equalsIgnoreCase(KEY_TYPE)){
									if (!e2.hasChildNodes()){
										user.set_object_type("");
									}else{
										user.set_object_type(e2.getFirstChild().getNodeValue());
									}
								}else if(name.equalsIgnoreCase(KEY_NAME)){
									if (!e2.hasChildNodes()){
										user.set_name("");
									}else{
										user.set_name(e2.getFirstChild().getNodeValue());
									}
		                        } else if(name.equalsIgnoreCase(KEY_ID)){
		                        	if (!e2.hasChildNodes()){
		                        		user.set_ID("");
		                        	}else{
		                        		user.set_ID(e2.getFirstChild().getNodeValue());
		                        	}
		                        }	
							}
						}else{
							// A parsed document without any ROW is treated as a failed request.
							validacio = "no";
						}
					}
				}	
			return null;
		}

		protected void onProgressUpdate(Void unused) {
		}

		/**
		 * Runs on the UI thread, so it may touch the views and start the next task.
		 */
		protected void onPostExecute(Void unused) {

			if(validacio.equals("si")){

					if(user.get_object_type().equals("infologin_correct")){
						// The hash input is the server ID followed by the typed password, e.g. ID
						// "42" and password "abc" give the bytes of "42abc".
						byte defaultBytes[] = (user.get_ID() + clau).getBytes();
						try {
				            MessageDigest algorithm = MessageDigest.getInstance("MD5");
				            algorithm.reset();
				            algorithm.update(defaultBytes);
				            byte messageDigest[] = algorithm.digest();
				            StringBuffer hexString = new StringBuffer();
				            // Each byte is masked to 0–255 and written as two hex digits, e.g.
				            // 0x0A becomes "a" and is padded to "0a", so the 16-byte digest yields
				            // 32 characters.
				            for (int i=0;i<messageDigest.length;i++) {
				                String hex = Integer.toHexString(0xFF & messageDigest[i]);
				                if(hex.length() == 1)
				                    hexString.append('0');
				                hexString.append(hex);
				            }
				            String clau_encript=""+hexString;
				            
				          //RECUPERAR CÓDIGO REGISTRATION
							SharedPreferences settings = getSharedPreferences("Shared", Context.MODE_PRIVATE);
							// A stored registration key is sent as dT along with typeOS=2; without
							// one, the login URL carries only email and hash.
							String registrationKey = settings.getString("registrationKey", null);
							if(registrationKey != null)
							{
								Globals.setregistrationKey(registrationKey);
								try {
						            URI uri = new URI("https://shop.example/ws.php?function=login&email="+Uri.encode(nom)+"&ID="+Uri.encode(clau_encript)+"&dT="+Globals.getregistrationKey()+"&typeOS=2");
						            url=uri.toURL();
						        } catch (URISyntaxException e) {
						        	funcions.cridar_toast("uri_error");
						        	e.printStackTrace();

						        } catch (MalformedURLException e) {
						        	funcions.cridar_toast("uri_error");
						        	e.printStackTrace();
						        }
							}else{
								
								try {
						            URI uri = new URI("https://shop.example/ws.php?function=login&email="+Uri.encode(nom)+"&ID="+Uri.encode(clau_encript));
						            url=uri.toURL();
						        } catch (URISyntaxException e) {
						            e.printStackTrace();
						        } catch (MalformedURLException e) {
						            e.printStackTrace();
						        }
							}
			
				            // The email and hash go into Globals before the login request;
				            // AddTask2 clears them again if the login fails.
				            Globals.setMail(nom);
				            Globals.setPassword(clau_encript);
				            task2 = new AddTask2();
				            task2.execute((Void[])null);
			            
				        } catch (NoSuchAlgorithmException e) {
				        }
									
					}else{
						// A parsed reply that is not "infologin_correct" means the email was not
						// accepted: show the mail error and restore the buttons.
						load.setVisibility(View.INVISIBLE);
						funcions.cridar_toast("mail_error");
						baceptar.setEnabled(true);
						bcrear_cuenta.setEnabled(true);
						recordar.setEnabled(true);
					}
		}else {
			// The request or parse failed, so the buttons are restored for another try.
			load.setVisibility(View.INVISIBLE);
			funcions.cridar_toast("xml_error");
			baceptar.setEnabled(true);
			bcrear_cuenta.setEnabled(true);
			recordar.setEnabled(true);
		}

		}

	}
	
	/**
	 * Second step: logs in with the hash and fills the same User object that AddTask created,
	 * overwriting only the fields present in the reply.
	 */
	class AddTask2 extends AsyncTask<Void, Integer, Void> {

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Void doInBackground(Void... params) {

				String xml = funcions.getXML(url.toString());
				if(xml == null){
					// validacio is never set to "si" here, so on success it keeps the "si" left by
					// AddTask.
					validacio = "no";
				}else{
					Document doc = funcions.XMLfromString(xml);
					if (doc == null){
						validacio = "no";
					}else{
						final String KEY_ROW = "ROW";
						final String KEY_TYPE = "object_type";
						final String KEY_NAME = "name";
						final String KEY_ID = "ID";
						NodeList nl = doc.getElementsByTagName(KEY_ROW);
						// Without a ROW, the User keeps AddTask's "infologin_correct" type, which
						// fails the "login_correct" test below.
						if(nl.getLength()!=0){
							Node e = nl.item(0);
							NodeList nl2 = e.getChildNodes();
							for(int j=0; j<nl2.getLength(); j++){
								Node e2 = nl2.item(j);
								String name = e2.getNodeName();
								if(name.equalsIgnoreCase(KEY_TYPE)){
									if (!e2.hasChildNodes()){
										user.set_object_type("");
									}else{
										user.set_object_type(e2.getFirstChild().getNodeValue());
									}
								}else if(name.equalsIgnoreCase(KEY_NAME)){
									if (!e2.hasChildNodes()){
										user.set_name("");
									}else{
										user.set_name(e2.getFirstChild().getNodeValue());
									}
		                        } else if(name.equalsIgnoreCase(KEY_ID)){
		                        	if (!e2.hasChildNodes()){
		                        		user.set_ID("");
		                        	}else{
		                        		user.set_ID(e2.getFirstChild().getNodeValue());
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

		protected void onPostExecute(Void unused) {


					if(user.get_object_type().equals("login_correct")){
						Globals.setUsername(user.get_name()); 
						Globals.setCustomer_ID(user.get_ID()); 
						Save_preferences();
						// Set before dismissing so the dialog's dismiss listener doesn't redirect
						// to the cart list.
						pantalla_buida=1;
						dlg.dismiss();

						Display display = getWindowManager().getDefaultDisplay();
						DisplayMetrics metrics = new DisplayMetrics();
						display.getMetrics(metrics);
						float scaleFactor = getResources().getDisplayMetrics().density;
				        // A large screen has dp values above 600x600.
						String url_enviar;
						// Converts the width to dp: 1080 px at density 3.0 is 360 dp, giving the
						// phone URL, while 1600 px at density 2.0 is 800 dp, which adds tablet=1.
						if (metrics.widthPixels / scaleFactor < 600f) {
							url_enviar="https://shop.example/ws.php?function=checkoutStartAndroid"+"&email="+Uri.encode(Globals.getMail())+"&ID="+Uri.encode(Globals.getPassword())+"&cID="+ Globals.getCustomer_ID() +"&prods="+Carrito.get_productes()+"&ship="+Carrito.get_transport()+"&pay="+Carrito.get_pagament();
						}else{
							url_enviar = "https://shop.example/ws.php?function=checkoutStartAndroid&email="+Uri.encode(Globals.getMail())+"&ID="+Uri.encode(Globals.getPassword())+"&cID="+ Globals.getCustomer_ID() +"&prods="+Carrito.get_productes()+"&ship="+Carrito.get_transport()+"&pay="+Carrito.get_pagament()+"&tablet=1";
					    }
					        				            
						Intent intent = new Intent();
						intent.putExtra("url",url_enviar);
						intent.putExtra("title",getText(R.string.checkout));
						intent.setComponent(new ComponentName(Loguin.this, VistaWeb_checkout.class));
						startActivity(intent);
						finish();
					
					}else{
						// The saved credentials are cleared; the toast shows xml_error when the
						// request failed and clau_error when the server refused the login.
						Globals.setMail(null);  
						Globals.setPassword(null); 
						load.setVisibility(View.INVISIBLE);
						funcions.cridar_toast(validacio.equals("no") ? "xml_error" : "clau_error");
						baceptar.setEnabled(true);
						bcrear_cuenta.setEnabled(true);
						recordar.setEnabled(true);
					}
		}
	}
	
	/**
	 * Sends the password reminder request for the email typed in the reminder dialog.
	 */
	class AddTask3 extends AsyncTask<Void, Integer, Void> {

		@Override
		protected void onPreExecute() {
			// Cancelling the progress dialog cancels this task and finishes the activity; touches
			// outside it are ignored.
			pd = new MyColorDialog.Builder(Loguin.this, R.style.RedAlertDialogTheme).setMessage(getText(R.string.enviado)).create();
			pd.setCancelable(true);
			pd.setCanceledOnTouchOutside(false);
			pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface arg0) {
					AddTask3.this.cancel(true);
					finish();					
				}
			});

			pd.show();
		}

		@Override
		protected Void doInBackground(Void... params) {

			String xml = funcions.getXML(url.toString());
			if (xml == null) {
				validacio = "no";
			} else {
				Document doc = funcions.XMLfromString(xml);
				if (doc == null) {
					validacio = "no";
				} else {
					validacio = "si";
					// result is reset so that a reply without a result tag reads as "" and is
					// reported as an error.
					result = "";
					final String KEY_ROW = "ROW";
					final String KEY_TYPE = "result";
					NodeList nl = doc.getElementsByTagName(KEY_ROW);
					if (nl.getLength() != 0) {
						Node e = nl.item(0);
						NodeList nl2 = e.getChildNodes();
						for (int j = 0; j < nl2.getLength(); j++) {
							Node e2 = nl2.item(j);
							String name = e2.getNodeName();
							if (name.equalsIgnoreCase(KEY_TYPE)) {
								if (!e2.hasChildNodes()) {
									result = "";
								} else {
									result = e2.getFirstChild().getNodeValue();
								}
							} 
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

		protected void onPostExecute(Void unused) {

			if (validacio.equals("si")) {
				// Reply codes: "" shows an XML error, "0" means the email is unknown, and "2"
				// means success, which closes the reminder dialog and so restarts the activity;
				// any other code shows no message.
				if (result.equals("")) {
					funcions.cridar_toast("xml_error");
				} else {
					if (result.equals("0")) {
						//email inválido
						funcions.cridar_toast("email_no_existe");
					} else if (result.equals("2")) {
						funcions.cridar_toast("recordar_ok");
						dlg2.dismiss();
					}
				}
			} else if (validacio.equals("no")) {
				funcions.cridar_toast("xml_error");
			}else{
				funcions.cridar_toast("no_element");
			}
			// The progress dialog is closed whatever the outcome.
			pd.dismiss();
		}
	}

	/**
	 * Leaving the screen while any task is unfinished cancels that task and finishes the activity;
	 * otherwise pausing does nothing extra.
	 */
	@Override
	protected void onPause() {
		if(task != null)
		{
			if (task.getStatus() != AsyncTask.Status.FINISHED)
			{
				if (pd != null)
					pd.dismiss();
		
				task.cancel(true);
				finish();
			}
		}
		if(task2 != null)
		{
			if (task2.getStatus() != AsyncTask.Status.FINISHED)
			{
				if (pd != null)
					pd.dismiss();
		
				task2.cancel(true);
				finish();
			}
		}
		if(task3 != null)
		{
			if (task3.getStatus() != AsyncTask.Status.FINISHED)
			{
				// pd is always set here because AddTask3's onPreExecute creates it on the UI
				// thread as soon as the task is executed.
				pd.dismiss();
		
				task3.cancel(true);
				finish();
			}
		}
		super.onPause();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

	    super.onCreateOptionsMenu(menu);
	    menu.setQwertyMode(true);

	    // Item ids 0, 1 and 2 are the ones that onOptionsItemSelected switches on.
	    MenuItem mnu1 = menu.add(0, 0, 0, getText(R.string.inicio));
	    mnu1.setAlphabeticShortcut('i');
	    mnu1.setIcon(R.drawable.icon_home);
	    MenuItem mnu2 = menu.add(0, 1, 1, getText(R.string.actualizar));
	    mnu2.setAlphabeticShortcut('a');
	    mnu2.setIcon(R.drawable.icon_actualizar);
	    MenuItem mnu3 = menu.add(0, 2, 2, getText(R.string.carrito));
	    mnu3.setAlphabeticShortcut('c');
	    mnu3.setIcon(R.drawable.icon_carrito);
	    return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Handle all of the possible menu actions.

		boolean b = false;
        switch (item.getItemId())
        {
        	// Goes to the main activity, clearing any activities above it in the stack.
        	case 0: Intent startMain = new Intent(this, CalvatoActivity.class);
        	startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        	startActivity(startMain);
        	finish();
        	b = true;
        		break;
        	// Restarts this login screen from scratch.
        	case 1: Intent intent1 = new Intent();
        	intent1.setComponent(new ComponentName(Loguin.this, Loguin.class));
        	startActivity(intent1);
        	finish();
        	b = true;
        		break;
        	// Returns to the cart product list.
        	case 2: Intent intent2 = new Intent();
        	intent2.setComponent(new ComponentName(Loguin.this, Llistat_prod_carrito.class));
        	startActivity(intent2);
        	finish();
        	b = true;
        		break;
        }
        return b;
    }

}
