/*
 * Support screen: shows a custom title bar with Roboto fonts, sends one Google Analytics screen
 * view, and offers a two-item options menu that goes home or reopens this screen.
 */
package com.calvato.android;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class Soporte extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because the platform rejects window features requested
        // after the content is set.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.soporte);
        // The custom title layout exists only after setContentView, so text_titol and image_titol
        // can be found below.
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titol_personalitzat);

        TextView tv = (TextView) findViewById(R.id.text_titol);
        // Both fonts are loaded from assets on every onCreate. The regular one goes on the title
        // and on text_soporte; the bold one goes on text_soporte_titol and text_soporte_correo.
        Typeface tf_regular = Typeface.createFromAsset(this.getApplicationContext() .getAssets(), "fonts/Roboto-Regular.ttf");
        Typeface tf_bold = Typeface.createFromAsset(this.getApplicationContext() .getAssets(), "fonts/Roboto-Bold.ttf");
        tv.setTypeface(tf_regular);
        tv.setText(getText(R.string.soporte));
        
		// Obtiene el tracker y activa Google Analytics
	    Tracker mTracker;
	    // The cast assumes the application object is Globals. The screen name is the localized
	    // support title, so it differs with the device language.
	    mTracker = ((Globals)getApplication()).getTracker(
	    Globals.TrackerName.APP_TRACKER);
		mTracker.setScreenName(getText(R.string.soporte).toString());
		mTracker.enableAdvertisingIdCollection(true);
		mTracker.send(new HitBuilders.AppViewBuilder().build());
		
        ImageView image_titol=(ImageView) findViewById(R.id.image_titol);
        image_titol.setImageResource(R.drawable.icon_title);

        TextView text_soporte_titol=(TextView) findViewById(R.id.text_soporte_titol);
        TextView text_soporte=(TextView) findViewById(R.id.text_soporte);
        TextView text_soporte_correo=(TextView) findViewById(R.id.text_soporte_correo);
        
        // Apliquem els estils
        text_soporte_titol.setTypeface(tf_bold);
        text_soporte.setTypeface(tf_regular);
        text_soporte_correo.setTypeface(tf_bold);
    }

    // Monta el menu
    public boolean onCreateOptionsMenu(Menu menu) {
    	super.onCreateOptionsMenu(menu);
    	menu.setQwertyMode(true);

    	// onOptionsItemSelected switches on item ids 0 and 1, so changing one means changing both.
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
    	switch (item.getItemId()) {
    	case 0:
    		Intent ii = new Intent(this, CalvatoActivity.class);
    		// CLEAR_TOP with SINGLE_TOP returns to an existing CalvatoActivity instead of stacking
    		// a new one; this screen then finishes.
    		ii.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    		startActivity(ii);
    		finish();
    		return true;

    	case 1:
    		Intent intent = new Intent();    	        
    		// Refresh starts a new Soporte and finishes this one, so onCreate runs again,
    		// including another analytics hit.
    		intent.setComponent(new ComponentName(Soporte.this, Soporte.class));
    		startActivity (intent);
    		finish();
    		return true;
    	}
    	return false;
    }
}
