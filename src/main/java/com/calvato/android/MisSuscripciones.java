/*
 * Loads the signed-in user's subscription flag from a web service, lets the user switch it between
 * two options, and saves the choice back. onCreate builds the query URL from the credentials in
 * Globals and starts AddTask2. Its background step parses the first ROW of the XML reply into the
 * shared fields validacio, object_type and suscription, and its onPostExecute shows the current
 * state and attaches the click handlers. The title-bar button rebuilds url with the chosen flag
 * and runs AddTask3, which reads only object_type and closes the screen on success. Both tasks
 * share the pd dialog and the url field, and an object_type of "error" ends the session and
 * returns to CalvatoActivity.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MisSuscripciones extends Activity
{
	private Funcions_globals funcions = new Funcions_globals(this);
	private AddTask2 task2;
	private AddTask3 task3;
	private ProgressDialog pd;
	/**
	 * Written by onCreate and by the update button, then read on the background thread of
	 * whichever task runs next.
	 */
	private URL url;
	/**
	 * Set to "si" or "no" by each task's doInBackground and branched on in its onPostExecute.
	 */
	private String validacio;
	private String object_type;
	/**
	 * Only the exact value "1" is shown as subscribed; the same value is later sent as the
	 * suscribe parameter.
	 */
	private String suscription = null;
	
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The custom title feature has to be requested before setContentView, and setFeatureInt
        // can only fill it in afterwards.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.mis_suscripciones);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titol_personalitzat_boto_vermell);
		
		TextView tv = (TextView) findViewById(R.id.text_titol);
		Typeface tf = Typeface.createFromAsset(getApplicationContext().getAssets(), "fonts/Roboto-Regular.ttf");
		tv.setTypeface(tf);
		tv.setText(getText(R.string.mis_suscripciones));	
		
		ImageView im = (ImageView) findViewById(R.id.image_titol);
		im.setImageResource(R.drawable.icon_title);
		
		// Credentials are reloaded from preferences when no mail is held, because the request URL
		// below is built from them.
		if(Globals.getMail() == null || Globals.getMail().equals("")){
			funcions.Load_preferences();
		}
		
		Tracker t = ((Globals) getApplication()).getTracker(
		    Globals.TrackerName.APP_TRACKER);
		t.setScreenName(getText(R.string.mis_suscripciones).toString());
		t.enableAdvertisingIdCollection(true);		
		t.send(new HitBuilders.AppViewBuilder().build());
		
		Button b_update = (Button) findViewById(R.id.boto_titol);		
		Typeface tf1 = Typeface.createFromAsset(getApplicationContext().getAssets(), "fonts/Roboto-Bold.ttf");		
		b_update.setTypeface(tf1);
		b_update.setText(getText(R.string.actualizar));
		
		TextView text1 = (TextView)findViewById(R.id.text_rellenar);
		TextView text2 = (TextView)findViewById(R.id.text_rellenar2);
		text1.setTypeface(tf1);
		text2.setTypeface(tf);
		
		TextView t_sus = (TextView)findViewById(R.id.text_suscrito);
		TextView t_no_sus = (TextView)findViewById(R.id.text_no_suscrito);

		Typeface tf2 = Typeface.createFromAsset(getApplicationContext().getAssets(), "fonts/Roboto-Regular.ttf");
		t_sus.setTypeface(tf2);
		t_no_sus.setTypeface(tf2);
		
		try 
		{
			// Mail and password are escaped with Uri.encode, while the customer ID is appended as
			// it is.
			URI uri = new URI("http://ws.example/ws.php?function=getSuscription&email="+Uri.encode(Globals.getMail())
					  +"&ID="+Uri.encode(Globals.getPassword())+"&cID="+Globals.getCustomer_ID());
			url = uri.toURL();
		} 
		catch (URISyntaxException e) 
		{
			this.funcions.cridar_toast("uri_error");
			e.printStackTrace();
		} 
		catch (MalformedURLException e) 
		{
			this.funcions.cridar_toast("uri_error");
			e.printStackTrace();
		}

		// The result handlers, including the update button's listener, are attached only when this
		// load finishes.
		task2 = new AddTask2();
		task2.execute((Void[])null);
    }
    
    /**
     * Leaving the screen while either request is running dismisses the dialog, cancels the task
     * and finishes the activity, so the request is dropped rather than resumed; pd is whichever
     * dialog was created last.
     */
    protected void onPause() 
    {
		if(task3 != null)
		{
			if(task3.getStatus() != AsyncTask.Status.FINISHED)
			{
				pd.dismiss();
				task3.cancel(true);
				finish();
			}
		}
		if(task2 != null)
		{
			if(task2.getStatus() != AsyncTask.Status.FINISHED)
			{
				pd.dismiss();
				task2.cancel(true);
				finish();
			}
		}
		super.onPause();
	}	
    
    public boolean onCreateOptionsMenu(Menu menu)
    {
    	super.onCreateOptionsMenu(menu);
        menu.setQwertyMode(true);
         
        // Item ids 0 and 1 are the cases handled in onOptionsItemSelected.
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
     
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
		    case 0:
		    	Intent startMain = new Intent(this,CalvatoActivity.class);
		    	// These flags bring an existing CalvatoActivity to the front and clear the
		    	// activities above it.
		    	startMain.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		    	startActivity(startMain);
		        finish();
		        break;
		    case 1:
		    	// Refreshing starts a fresh instance of this screen and finishes the current one,
		    	// so onCreate runs the load again.
		    	Intent intent = new Intent();
				intent.setComponent(new ComponentName(this, MisSuscripciones.class));
				startActivity(intent);
				finish();
				break;
		    default:
		    	return false;
		}
     	return true;
    }
    
    class AddTask2 extends AsyncTask<Void, Integer, Void> 
    {
    	@Override
		protected void onPreExecute() 
		{
			// The builder's create returns the MyColorDialog it made, so pd is that tinted dialog.
			pd = new MyColorDialog.Builder(MisSuscripciones.this,R.style.RedAlertDialogTheme)
				.setMessage(MisSuscripciones.this.getText(R.string.cargando)).create();
			pd.setCancelable(true);
			pd.setCanceledOnTouchOutside(false);
			
			// Backing out of the loading dialog cancels the request and closes the screen.
			pd.setOnCancelListener(new DialogInterface.OnCancelListener() 
			{
				@Override
				public void onCancel(DialogInterface dialog) 
				{
					AddTask2.this.cancel(true);
					finish();
				}
			});
			pd.show(); 
		}
    	
		protected Void doInBackground(Void... unused) 
		{
			// A null reply and an unparsable reply both end up as "no".
			String xml_end = funcions.getXML(url.toString());
			if(xml_end == null)
			{
				validacio = "no";
			}
			else
			{
				Document doc = funcions.XMLfromString(xml_end);
				if(doc == null)
				{
					validacio = "no";
				}
				else
				{
					validacio = "si";
					// Both fields are reset before parsing: a missing tag leaves "", while an
					// empty suscription tag becomes "0". For example, a first ROW holding an empty
					// object_type and a suscription of 1 gives object_type "" and suscription "1".
					object_type = "";
					suscription = "";
					NodeList nl = doc.getElementsByTagName("ROW");
					// Only the first ROW is read, and a reply with no ROW counts as "no".
					if(nl.getLength() != 0)
					{
						Node rowNode = nl.item(0); 
					    NodeList rowDataList = rowNode.getChildNodes();
					    for (int i=0; i<rowDataList.getLength(); i++) 
					    {
					    	Node node = rowDataList.item(i);
					    	String nodeName = node.getNodeName();
					    	if (nodeName.equalsIgnoreCase("object_type")) 
					        { 
					    		if(!node.hasChildNodes())
					    		{
					    			object_type = "";
					    		}
					    		else
					    		{
					    			object_type = node.getFirstChild().getNodeValue();
					    		}
					        } 
					    	else if(nodeName.equalsIgnoreCase("suscription"))
					        {   
					    		if(!node.hasChildNodes())
					    		{  
					    			suscription = "0";
					    		}
					    		else
					    		{
					    			suscription = node.getFirstChild().getNodeValue();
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
		
		protected void onProgressUpdate(Void unused) 
		{
		}
		
		protected void onPostExecute(Void unused) 
		{
			// The dialog is dismissed before any branch, so it also closes on error toasts.
			pd.dismiss();
			
			if(validacio.equals("si"))
			{
				// The service signals an invalid session through object_type "error", which ends
				// the session and goes back to CalvatoActivity.
				if(object_type.equals("error"))
				{
					funcions.CerrarSession();
					Intent intent = new Intent();
					intent.setComponent(new ComponentName(MisSuscripciones.this, CalvatoActivity.class));
					startActivity(intent);
					finish();
				}
				else
				{
					final ImageView im_no_sus = (ImageView)findViewById(R.id.image_no_suscrito);
					final ImageView im_sus = (ImageView)findViewById(R.id.image_suscrito);
					
					LinearLayout l_sus = (LinearLayout)findViewById(R.id.l_sus);
					LinearLayout l_no_sus = (LinearLayout)findViewById(R.id.l_no_sus);
						
					// Anything other than "1", such as "0" or "", shows the not-subscribed option.
					if(suscription.equals("1"))
					{						
						im_no_sus.setVisibility(View.INVISIBLE);		
						im_sus.setVisibility(View.VISIBLE);
				    }
				    else
				    {
				    	im_no_sus.setVisibility(View.VISIBLE);		
						im_sus.setVisibility(View.INVISIBLE);
				    }
					
					// Tapping a row only changes the local flag and the icons; nothing is sent
					// until the update button is pressed.
					l_sus.setOnClickListener(new View.OnClickListener() 
					{
						@Override
						public void onClick(View v) 
						{
							im_no_sus.setVisibility(View.INVISIBLE);
							im_sus.setVisibility(View.VISIBLE);
							suscription = "1";
						}
					});
					
					l_no_sus.setOnClickListener(new View.OnClickListener() 
					{
						@Override
						public void onClick(View v) 
						{
							im_no_sus.setVisibility(View.VISIBLE);
							im_sus.setVisibility(View.INVISIBLE);
							suscription = "0";
						}
					});
					
			     	// In onCreate this button only gets its font and text, so before a successful
			     	// load it has no click handler here.
			     	Button b_update = (Button)findViewById(R.id.boto_titol);
			     	b_update.setOnClickListener(new View.OnClickListener() 
			     	{
						public void onClick(View v) 
						{
					     	// Connectivity is checked first, so with no connection no URL is built
					     	// and no task starts.
					     	if(!funcions.checkInternetConnection())
								funcions.cridar_toast("no_internet");
							else
							{
								try 
								{
									// The current choice is sent as suscribe, for example
									// "&suscribe=0" after the user taps the not-subscribed row.
									URI uri = new URI("http://ws.example/ws.php?function=saveSuscription&email="+Uri.encode(Globals.getMail())
									  +"&ID="+Uri.encode(Globals.getPassword())+"&cID="+Globals.getCustomer_ID()+"&suscribe="+suscription);
									url = uri.toURL();
								} 
								catch (URISyntaxException e) 
								{
									funcions.cridar_toast("uri_error");
									e.printStackTrace();
								} 
								catch (MalformedURLException e) 
								{
									funcions.cridar_toast("uri_error");
									e.printStackTrace();
								}
		
								task3 = new AddTask3();
								task3.execute((Void[])null);
							}
					     }
			     	});
			     }
			}
			else if(validacio.equals("no"))
			{
				funcions.cridar_toast("xml_error");
			}
			else
			{
				funcions.cridar_toast("no_element");	
			}
		}
    }
    
    class AddTask3 extends AsyncTask<Void, Integer, Void>
    {
        protected void onPreExecute() 
        {
        	// The save dialog replaces pd, and onPause and onPostExecute dismiss this newer
        	// instance.
        	pd = new MyColorDialog.Builder(MisSuscripciones.this,R.style.RedAlertDialogTheme)
    			.setMessage(MisSuscripciones.this.getText(R.string.guardando)).create();
			pd.setCancelable(true);
			pd.setCanceledOnTouchOutside(false);
			pd.setOnCancelListener(new DialogInterface.OnCancelListener() 
			{
				@Override
				public void onCancel(DialogInterface dialog) 
				{
					AddTask3.this.cancel(true);
					finish();
				}
			});
			pd.show(); 
        }
 
        protected Void doInBackground(Void... unused) 
        {
        	String xml_end = funcions.getXML(url.toString());
			if(xml_end == null)
			{
				validacio = "no";
			}
			else
			{
				Document doc = funcions.XMLfromString(xml_end);
				if(doc == null)
				{
					validacio = "no";
				}
				else
				{
					validacio = "si";
					// Only object_type is reset and read here, so suscription keeps the user's
					// choice.
					object_type = "";
					NodeList nl = doc.getElementsByTagName("ROW");
					if(nl.getLength() != 0)
					{
						Node rowNode = nl.item(0); 
					    NodeList rowDataList = rowNode.getChildNodes();
					    for (int i=0; i<rowDataList.getLength(); i++) 
					    {
					    	Node node = rowDataList.item(i);
					    	String nodeName = node.getNodeName();
					    	if (nodeName.equalsIgnoreCase("object_type")) 
					        { 
					    		if(!node.hasChildNodes())
					    		{
					    			object_type = "";
					    		}
					    		else
					    		{
					    			object_type = node.getFirstChild().getNodeValue();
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
 
        protected void onProgressUpdate(Void unused) 
        {
        }
 
        protected void onPostExecute(Void unused) 
        {
			if(validacio.equals("si"))
			{
				if(object_type.equals("error"))
				{
					funcions.CerrarSession();
					Intent intent = new Intent();
					intent.setComponent(new ComponentName(MisSuscripciones.this, CalvatoActivity.class));
					startActivity(intent);
					finish();
				}
				else
				{
					// A successful save closes the screen and confirms it with a toast.
					finish();
					funcions.cridar_toast("suscription");
				}
			}
			else if(validacio.equals("no"))
			{
				funcions.cridar_toast("xml_error");
			}
			else
			{
				funcions.cridar_toast("no_element");	
			}
			
			// Here the dialog is dismissed only after the result has been handled, unlike in
			// AddTask2.
			pd.dismiss();
        }
    }
}
