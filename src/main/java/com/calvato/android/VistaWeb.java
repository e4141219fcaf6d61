/*
 * Shows a web page in a WebView under a custom title bar, taking the url and title from the
 * starting intent's extras. A cancelable loading dialog covers each page load, and a load error
 * shows an alert. The menu either goes home or restarts the same activity class with the same
 * extras. Subclasses change the title layout or the loaded address through layout_titol and
 * url_web.
 */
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
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class VistaWeb extends Activity{
	private ProgressDialog progressBar;
	/**
	 * Set in onCreate from the "url" extra and kept so that a refresh or a subclass can reuse it.
	 */
	protected String url;
	protected CharSequence title;

	// Les variants (VistaWeb_share, VistaWeb_PDF) canvien la barra del titol o l'adreça que es carrega
	protected int layout_titol() {
		return R.layout.titol_personalitzat;
	}

	/**
	 * By default the address is the url extra as received; onCreate loads whatever this returns.
	 */
	protected String url_web() {
		return url;
	}

	@SuppressWarnings("deprecation")
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		// Requested before setContentView, which the platform requires for window features.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.checkout_vista);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, layout_titol());
		Bundle bundle = this.getIntent().getExtras();
		// The starting intent must carry extras; "url" and "title" are read from them here.
		url=bundle.getString("url");
		title=bundle.getCharSequence("title");
		TextView tv = (TextView) findViewById(R.id.text_titol);
		Typeface tf = Typeface.createFromAsset(getApplicationContext().getAssets(), "fonts/Roboto-Regular.ttf");
		tv.setTypeface(tf);
		tv.setText(title);
		ImageView image_titol=(ImageView) findViewById(R.id.image_titol);
		image_titol.setImageResource(R.drawable.icon_title);
		//Part del Google Analytics
		Tracker t = ((Globals) getApplication()).getTracker(Globals.TrackerName.APP_TRACKER);
		t.setScreenName(String.valueOf(title));
		t.enableAdvertisingIdCollection(true);
		t.send(new HitBuilders.AppViewBuilder().build());

		WebView webView = (WebView) findViewById(R.id.web_view);
		WebSettings webSettings = webView.getSettings();
		// Passwords and form data are not stored; JavaScript and zoom are on for the loaded pages.
		webSettings.setSavePassword(false);
		webSettings.setSaveFormData(false);
		webSettings.setJavaScriptEnabled(true);
		webSettings.setSupportZoom(true);
		webSettings.setBuiltInZoomControls(true);
		final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		progressBar = new MyColorDialog.Builder(VistaWeb.this, R.style.RedAlertDialogTheme).setMessage(getText(R.string.cargando)).create();
		// Back cancels the loading dialog, and onCancel then finishes the activity; touches
		// outside the dialog are ignored.
		progressBar.setCancelable(true);
		progressBar.setCanceledOnTouchOutside(false);
		progressBar.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface arg0) {
				finish();
			}
		});
		// Shown before loadUrl, so the first onPageStarted finds it already visible.
		progressBar.show();
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// Redirects and followed links start new loads, and the dialog is shown again only
				// if an earlier finish dismissed it.
				if(!progressBar.isShowing()){
					progressBar.show();
				}
			}
			@Override
			public void onPageFinished(WebView view, String url) {
				progressBar.dismiss();
			}
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {//Si la pàgina no existeix
				progressBar.dismiss();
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
		webView.loadUrl(url_web());
	}
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.setQwertyMode(true);
		MenuItem mnu1=menu.add(0, 0, 0, getText(R.string.inicio));
		mnu1.setAlphabeticShortcut('i');
		mnu1.setIcon(R.drawable.icon_home);
		MenuItem mnu2=menu.add(0, 1, 1, getText(R.string.actualizar));
		mnu2.setAlphabeticShortcut('a');
		mnu2.setIcon(R.drawable.icon_actualizar);
		return true;
	}
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case 0:
				Intent myIntent = new Intent(VistaWeb.this,CalvatoActivity.class);
				myIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(myIntent);
				finish();
				return true;
			case 1:
				Intent i=new Intent();
				// getClass restarts the running subclass rather than always VistaWeb, and the same
				// title and url are passed so the same page reloads.
				i.setComponent(new ComponentName(VistaWeb.this, getClass()));//Tornem a obrir l'activity actual
				i.putExtra("title", title);
				i.putExtra("url", url);
				startActivity(i);
				finish();
				return true;
		}
		return false;
	}
}
