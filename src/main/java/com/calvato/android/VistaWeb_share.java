/*
 * A web view variant whose title bar has a button that shares the page through the system chooser
 * as plain text.
 */
package com.calvato.android;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

// Article del blog, amb el boto del titol per compartir-ne l'adreça
public class VistaWeb_share extends VistaWeb {

	@Override
	protected int layout_titol() {
		return R.layout.titol_personalitzat_boto;
	}

	@Override
	public void onCreate(Bundle icicle) {
		// super.onCreate inflates the button layout returned by layout_titol, so boto_titol can be
		// found only after it. The shared subject is the title and the shared text is the url.
		super.onCreate(icicle);
		Button b_compartir = (Button) findViewById(R.id.boto_titol);
		b_compartir.setText(R.string.compartir);
		b_compartir.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(Intent.ACTION_SEND);
				i.setType("text/plain");
				i.putExtra(Intent.EXTRA_SUBJECT, title);
				i.putExtra(Intent.EXTRA_TEXT, url);
				startActivity(Intent.createChooser(i, getText(R.string.share_chooser)));
			}
		});
	}
}
