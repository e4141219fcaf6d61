/*
 * Counts launches in the private "apprater" preferences and records the first launch time. Once
 * the launch and day thresholds are both met, it shows a three-button dialog asking the user to
 * rate the app. app_launched has to be called on every launch. The positive and negative buttons
 * set "dontshowagain", after which every call returns at once; the neutral button changes nothing,
 * so the dialog comes back on the next launch.
 */
package com.calvato.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

// Demana valorar l'aplicacio quan ja s'ha fet servir prou dies i prou vegades
public class AppRater {

	private final static int DIES_MINIMS = 3;
	private final static int ENGEGADES_MINIMES = 7;

	public static void app_launched(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("apprater", Context.MODE_PRIVATE);
		if (prefs.getBoolean("dontshowagain", false)) return;

		SharedPreferences.Editor editor = prefs.edit();

		// The count is saved before the threshold check, so the seventh call is the first one that
		// can show the dialog.
		long engegades = prefs.getLong("launch_count", 0) + 1;
		editor.putLong("launch_count", engegades);

		long primera_data = prefs.getLong("date_firstlaunch", 0);
		// 0 means no first launch is stored yet, so the first call saves its own time.
		if (primera_data == 0) {
			primera_data = System.currentTimeMillis();
			editor.putLong("date_firstlaunch", primera_data);
		}
		editor.commit();

		// 24L makes the product a long: 3 days is 259,200,000 ms after the first launch.
		if (engegades >= ENGEGADES_MINIMES
				&& System.currentTimeMillis() >= primera_data + DIES_MINIMS * 24L * 60 * 60 * 1000) {
			mostrar_dialeg(context, prefs);
		}
	}

	private static void mostrar_dialeg(final Context context, final SharedPreferences prefs) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(context.getText(R.string.valorar_titol));
		builder.setMessage(context.getText(R.string.valorar_missatge));
		builder.setPositiveButton(context.getText(R.string.valorar), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				prefs.edit().putBoolean("dontshowagain", true).commit();
				context.startActivity(new Intent(Intent.ACTION_VIEW,
						Uri.parse("market://details?id=" + context.getPackageName())));
				dialog.dismiss();
			}
		});
		builder.setNeutralButton(context.getText(R.string.valorar_mas_tarde), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.setNegativeButton(context.getText(R.string.valorar_nunca), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				prefs.edit().putBoolean("dontshowagain", true).commit();
				dialog.dismiss();
			}
		});
		builder.show();
	}
}
