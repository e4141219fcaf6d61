/*
 * Shows an information screen with a custom title bar, Roboto-styled labels and a button that
 * opens the general-conditions page in VistaWeb, but only after a connectivity check passes.
 * onCreate also reports a screen view to Google Analytics through the application-wide tracker.
 * The options menu offers two choices: home, which reopens CalvatoActivity, and refresh, which
 * starts a new instance of this screen and finishes the current one.
 */
package com.calvato.android;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class Informacion extends Activity {

	/**
	 * Built with this activity during field initialisation, before onCreate runs; it is used only
	 * inside the button listener, for the connectivity check and the toast.
	 */
	private Funcions_globals funcions=new Funcions_globals(this);
	
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, because Android rejects window feature requests once
        // content is set; setFeatureInt then installs the custom title layout after the content.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.informacion);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titol_personalitzat);

        TextView tv = (TextView) findViewById(R.id.text_titol);
        Typeface tf_regular = Typeface.createFromAsset(this.getApplicationContext() .getAssets(), "fonts/Roboto-Regular.ttf");
        Typeface tf_bold = Typeface.createFromAsset(this.getApplicationContext() .getAssets(), "fonts/Roboto-Bold.ttf");
        tv.setTypeface(tf_regular);
        tv.setText(getText(R.string.informacion));
        
		// Obtiene el tracker y activa Google Analytics
	    Tracker mTracker;
	    // The cast requires the application class to be Globals. The screen name sent is the
	    // localized informacion string, so the reported name changes with the device language.
	    mTracker = ((Globals)getApplication()).getTracker(
	    Globals.TrackerName.APP_TRACKER);
		mTracker.setScreenName(getText(R.string.informacion).toString());
		mTracker.enableAdvertisingIdCollection(true);
		mTracker.send(new HitBuilders.AppViewBuilder().build());
		
        ImageView image_titol=(ImageView) findViewById(R.id.image_titol);
        image_titol.setImageResource(R.drawable.icon_title);

        TextView text_empresa=(TextView) findViewById(R.id.text_empresa);
        TextView text_fiscal=(TextView) findViewById(R.id.text_fiscal);
        TextView text_version=(TextView) findViewById(R.id.text_version);
        TextView text_version_actual=(TextView) findViewById(R.id.text_version_actual);
        TextView text_condiciones=(TextView) findViewById(R.id.text_condiciones);
        TextView text_cond_min=(TextView) findViewById(R.id.text_cond_min);
        
        // Apliquem els estils
        text_empresa.setTypeface(tf_bold);
        text_version.setTypeface(tf_bold);
        text_condiciones.setTypeface(tf_bold);
        
        text_fiscal.setTypeface(tf_regular);
        text_version_actual.setTypeface(tf_regular);
        text_cond_min.setTypeface(tf_regular);


    	Button b_cond_generales=(Button) findViewById(R.id.b_cond_generales);
    	b_cond_generales.setTypeface(tf_bold);
    	b_cond_generales.setOnClickListener(new Button.OnClickListener() {
    		public void onClick(View v) {
    			// With no connection, only the no_internet toast key is passed and nothing is
    			// launched. Otherwise VistaWeb receives the page address under url and the
    			// localized title under title.
    			if (!funcions.checkInternetConnection()){
    				funcions.cridar_toast("no_internet");
    			}
    			else{
    				Intent intent = new Intent();    	        
    				intent.setComponent(new ComponentName(Informacion.this, VistaWeb.class));
    				intent.putExtra("url" , "http://store.example/condiciones-generales-mobile.php");
    				intent.putExtra("title" , getText(R.string.cond_generales));
    				startActivity (intent);
    			}
    		}
    	});

    }

    // Monta el menu
    public boolean onCreateOptionsMenu(Menu menu) {
    	super.onCreateOptionsMenu(menu);
    	menu.setQwertyMode(true);

    	MenuItem item1 = menu.add(0, 0, 0, getText(R.string.inicio));
    	item1.setAlphabeticShortcut('i');
    	item1.setIcon(R.drawable.icon_home);

    	MenuItem item2 = menu.add(0, 1, 1, getText(R.string.actualizar));
    	item2.setAlphabeticShortcut('a');
    	item2.setIcon(R.drawable.icon_actualizar);

    	return true;
    }


    // Resposta de les opcions del menu
    public boolean onOptionsItemSelected(MenuItem item) {
    	// Ids 0 and 1 match the items added in onCreateOptionsMenu; any other id returns false, so
    	// the framework keeps handling it.
    	switch (item.getItemId()) {
    	case 0:
    		Intent ii = new Intent(this, CalvatoActivity.class);
    		// Home is reopened with NEW_TASK, CLEAR_TOP and SINGLE_TOP, and this screen is finished so it
    		// leaves the back stack.
    		ii.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    		startActivity(ii);
    		finish();
    		return true;

    	case 1:
    		// Refresh relaunches this same activity and finishes the current one, so onCreate runs
    		// again and sends a second analytics hit.
    		Intent intent = new Intent();    	        
    		intent.setComponent(new ComponentName(Informacion.this, Informacion.class));
    		startActivity (intent);
    		finish();
    		return true;
    	}
    	return false;
    }
}
