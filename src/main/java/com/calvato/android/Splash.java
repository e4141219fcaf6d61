package com.calvato.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

// Pantalla d'entrada: obre la pantalla principal i es tanca
public class Splash extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent i = new Intent(Splash.this, CalvatoActivity.class);
		startActivity(i);
		finish();
	}
}
