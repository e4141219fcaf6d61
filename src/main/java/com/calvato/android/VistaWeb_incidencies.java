package com.calvato.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.webkit.WebViewDatabase;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.lang.reflect.Method;

public class VistaWeb_incidencies extends Activity{
	private Funcions_globals funcions=new Funcions_globals(this);
	private ProgressDialog progressBar;
	private String url;
	private String title;
	private String url_actual="";
	boolean loadingFinished = true;
    boolean redirect = false;
	
    @SuppressWarnings("deprecation")
	@SuppressLint({ "SetJavaScriptEnabled", "NewApi" })
	@Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.checkout_vista);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titol_personalitzat);
		TextView tv = (TextView) findViewById(R.id.text_titol);
		Typeface tf = Typeface.createFromAsset(getApplicationContext().getAssets(), "fonts/Roboto-Regular.ttf");
		tv.setTypeface(tf);
		tv.setText(getText(R.string.insertar_incidencia));//Cambiem el nom de la activity que es el que ens surti per pantalla, es el de la clau String
		ImageView ibuttoncarro=(ImageView) findViewById(R.id.image_titol);
		ibuttoncarro.setImageResource(R.drawable.icon_title);
		//Part del Google Analytics
		// Get tracker.
    	Tracker t = ((Globals) getApplication()).getTracker(Globals.TrackerName.APP_TRACKER);
    	// Set the screen name and enable Advertising Features.
    	t.setScreenName(getText(R.string.insertar_incidencia).toString());
    	t.enableAdvertisingIdCollection(true);
    	// Send a screen view.
    	t.send(new HitBuilders.AppViewBuilder().build());
		Bundle bundle = this.getIntent().getExtras();
		url=bundle.getString("url");
		title=bundle.getString("title");
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD){
			try {
				//Proceso de borrar caché
				Method clearCacheMethod = WebViewDatabase.class.getDeclaredMethod("getCacheTotalSize");
				clearCacheMethod.setAccessible(true);
				clearCacheMethod.invoke(WebViewDatabase.getInstance(VistaWeb_incidencies.this));
				WebView webView = (WebView) findViewById(R.id.web_view);
				WebSettings webSettings = webView.getSettings();
				webSettings.setSavePassword(false);
				webSettings.setSaveFormData(false);
				webSettings.setJavaScriptEnabled(true);
				webSettings.setSupportZoom(true); 
				webSettings.setBuiltInZoomControls(true);
				final AlertDialog alertDialog = new AlertDialog.Builder(VistaWeb_incidencies.this).create();
				progressBar = new MyColorDialog.Builder(VistaWeb_incidencies.this, R.style.RedAlertDialogTheme).setMessage(getText(R.string.cargando)).create();
				progressBar.setCancelable(true);
				progressBar.setCanceledOnTouchOutside(false);
				progressBar.setOnCancelListener(new DialogInterface.OnCancelListener() {
				    @Override
				    public void onCancel(DialogInterface arg0) {
				    	finish();
				    }
				});
				progressBar.show();
				webView.setWebViewClient(new WebViewClient() {
				    @SuppressWarnings("deprecation")
					public void onPageStarted(WebView view, String url, Bitmap favicon) {
				    	loadingFinished = false;
						if(!progressBar.isShowing()){
				            progressBar.show();
				        }
				    }
				    @Override         
				    public boolean shouldOverrideUrlLoading(WebView view, String urlNewString) {
				    	loadingFinished = false;
						if(!progressBar.isShowing()){
				            progressBar.show();
				        }
						view.loadUrl(urlNewString);
				        return true;
				    }
				    @Override         
				    public void onPageFinished(WebView view, String url) {
				    	
				        if(!redirect){
				            loadingFinished = true;
				        	
				        }
				        if(loadingFinished && !redirect){
				            url_actual=view.getUrl();
				            //Quitamos el indicador progressbar
				        	progressBar.dismiss();
				        }
				        else
				        	redirect = false;
				    }
				    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {//Si la pàgina no existeix aquest onReceivedError saltarà automàticament
				    	alertDialog.setTitle(R.string.error);
				    	alertDialog.setMessage(getResources().getString(R.string.pagina404));
				        alertDialog.setButton(getResources().getString(R.string.ok),new DialogInterface.OnClickListener() { 
				               public void onClick(DialogInterface dialog, int which) { 
				               } 
				        });
				        alertDialog.show();
				    }
				    @Override
					public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
						handler.cancel(); //Cancel the load on SSL certificate errors
				    }
				});
				webView.setWebChromeClient(new WebChromeClient() {
				     @Override
				     public boolean onJsAlert(WebView view, String url, String message, final JsResult result)
				     {
				    	 return false;
				     }
				});
				webView.loadUrl(url);
            }catch (Exception e) {
            	funcions.cridar_toast("error_webview");
            	finish();
            }
		}
		else{
			WebView webView = (WebView) findViewById(R.id.web_view);
			WebSettings webSettings = webView.getSettings();
			webSettings.setSavePassword(false);
			webSettings.setSaveFormData(false);
			webSettings.setJavaScriptEnabled(true);
			webSettings.setSupportZoom(true); 
			webSettings.setBuiltInZoomControls(true);
			final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
			progressBar = new MyColorDialog.Builder(VistaWeb_incidencies.this, R.style.RedAlertDialogTheme).setMessage(getText(R.string.cargando)).create();
			progressBar.setCancelable(true);
			progressBar.setCanceledOnTouchOutside(false);
			progressBar.setOnCancelListener(new DialogInterface.OnCancelListener() {
			    @Override
			    public void onCancel(DialogInterface arg0) {
			    	finish();
			    }
			});
			progressBar.show();
			webView.setWebViewClient(new WebViewClient() {
			    public void onPageStarted(WebView view, String url, Bitmap favicon) {
			    	loadingFinished = false;
					if(!progressBar.isShowing()){
			            progressBar.show();
			        }
			    }
			    @Override         
			    public boolean shouldOverrideUrlLoading(WebView view, String urlNewString) {
			    	loadingFinished = false;
					if(!progressBar.isShowing()){
			            progressBar.show();
			        }
					view.loadUrl(urlNewString);
			        return true;
			    }
			    @Override         
			    public void onPageFinished(WebView view, String url) {
			    	
			        if(!redirect){
			            loadingFinished = true;
			        	
			        }
			        if(loadingFinished && !redirect){
			            url_actual=view.getUrl();
			            //Quitamos el indicador progressbar
			        	progressBar.dismiss();
			        }
			        else
			        	redirect = false;
			    }
			    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {//Si la pàgina no existeix aquest onReceivedError saltarà automàticament
			    	alertDialog.setTitle(R.string.error);
			    	alertDialog.setMessage(getResources().getString(R.string.pagina404));
			        alertDialog.setButton(getResources().getString(R.string.ok),new DialogInterface.OnClickListener() { 
			               public void onClick(DialogInterface dialog, int which) { 
			               } 
			        });
			        alertDialog.show();
			    }
			    @Override
				public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
					handler.cancel(); //Cancel the load on SSL certificate errors
			    }
			});
			webView.setWebChromeClient(new WebChromeClient() {
			     @Override
			     public boolean onJsAlert(WebView view, String url, String message, final JsResult result)
			     {
			    	 return false;
			     }
			});
			webView.loadUrl(url);
		}
	}
	public boolean onCreateOptionsMenu(Menu menu) {//Quan es prem la tecla Menu del dispositiu
		super.onCreateOptionsMenu(menu);
		  menu.setQwertyMode(true);//Definim que els menús són de qwerty i per tant podem tenir combinacions de tecles.
		  MenuItem mnu1=menu.add(0, 0, 0, getText(R.string.inicio));//Creem la opció de menú i fiquem com a títol el string que rep, també especifiquem les combinacions de tecles
		  mnu1.setAlphabeticShortcut('i');
		  mnu1.setIcon(R.drawable.icon_home);//Create the action menú icons
		  MenuItem mnu2=menu.add(0, 1, 1, getText(R.string.actualizar));//Creem la opció de menú i fiquem com a títol el string que rep, també especifiquem les combinacions de tecles, l'identificador amb el que cridarem des de la classe que crida a aquesta
		  mnu2.setAlphabeticShortcut('a');
		  mnu2.setIcon(R.drawable.icon_actualizar);//Create the action menú icons
		  return true;//Sempre retorna true
	}
	public boolean onOptionsItemSelected(MenuItem item) { //Cridem a aquest procedimient al fer click al menú del dispositiu
		boolean retorn=false;//Definim la variable per retornar true o false en funcio dels if's
		switch (item.getItemId()) {//Realitzem un switch panatjat per la identificació de l'item
			case 0:retorn=true;
					Intent myIntent = new Intent(VistaWeb_incidencies.this,CalvatoActivity.class);
					myIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(myIntent);
					progressBar.dismiss();
					finish();
				break;
			case 1:retorn=true;
					Intent i=new Intent();
					i.setComponent(new ComponentName(VistaWeb_incidencies.this, VistaWeb_incidencies.class));//Tornem a oobrir l'activity actual
					//Realitzem els putsExtra del titol i la web a carregar pel WebView
					i.putExtra("title", title);
					i.putExtra("url", url);
					startActivity(i);
					progressBar.dismiss();
					finish();
				break;
		}
		return retorn;
	}
}
