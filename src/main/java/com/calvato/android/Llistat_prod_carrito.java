/*
 * Shows the shopping cart held in the static Carrito store and lets the user change units, delete
 * rows, and pick shipping and payment. It computes the subtotal, shipping, cash-on-delivery
 * surcharge and totals. onCreate marks the stored choices and starts AddTask, which copies
 * Carrito's products into productes_carrito, builds parallel arrays and an ImageAdapter, wires the
 * option listeners, then runs calcular_distribuidors, update_preu and update_ports in that order.
 * The buy button starts AddTask2, which asks a web service for fresh product data, drops vanished
 * products, refreshes price and stock, then opens login or a checkout web view. Cart changes are
 * mirrored into the "Shared" preferences under index-suffixed keys, and the activity is often
 * restarted to redraw.
 */
package com.calvato.android;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Llistat_prod_carrito extends Activity {

	/**
	 * Kept so onPause can cancel whichever task is still running; both tasks assign the shared pd
	 * field, so it holds the dialog of the task started last.
	 */
	private AddTask task;
	private AddTask2 task2;
	Activity context;
	private ImageLoader imageLoader;
	/**
	 * Totals in euros: update_preu sets total_prods, and update_ports sets total_ports and total
	 * (shipping plus products plus any cash-on-delivery surcharge). The buy button treats total ==
	 * 0 as an empty cart.
	 */
	private Float total_prods;
	private Float total_ports;
	private Float total;
	/**
	 * productes_carrito is the cart as copied from Carrito by AddTask; productes holds the
	 * server's answer in AddTask2 and is then replaced by the matched subset in cart order.
	 */
	private List<Product> productes_carrito = new ArrayList<Product>();
	private List<Product> productes = new ArrayList<Product>();
	private Funcions_globals funcions = new Funcions_globals(this);
	/**
	 * urgent is 1 for urgent shipping and 0 otherwise; pagament is 0 to 3, matching the tpv,
	 * transfer, contra and paypal check images as set in onCreate. Both are written back to
	 * Carrito on each change.
	 */
	private int urgent;
	private int pagament;
	/**
	 * Count of distinct supplier values in the cart, set by calcular_distribuidors; it multiplies
	 * the shipping rates and blocks cash on delivery when above 1.
	 */
	private int distribuidors = 0;
    private URL url;
    /**
     * AddTask2.doInBackground sets validacio to "no" on fetch or parse failure, "si" when rows
     * came back, or "no_element_borrat" when none did; only "no" stops onPostExecute early. error
     * becomes "true" once any cart product is missing from the reply.
     */
    private String validacio = "no_element";
    private ProgressDialog pd;
    private String error = "false";
    private Dialog dlg2;
    /**
     * Set to "si" once a row has asked imageLoader for an image; onDestroy clears the loader cache
     * only then, since imageLoader is only created by the adapter.
     */
    private String imatge_activat = "no";

	/**
	 * Sums price times units over the cart, rounding the running total to two places after each
	 * addition, and shows it in both subtotal labels. preu and unitats must be at least as long as
	 * productes_carrito. Example: "2.50" x 3 then "1.99" x 1 gives 7.5, then 9.49. The
	 * ImageAdapter passes its own arrays here, which are the same arrays AddTask built.
	 */
	private void update_preu(String[] preu, int[] unitats)
	{

		total_prods = 0.0f;
		for (int i = 0; i < productes_carrito.size(); i++)
		{
			total_prods += Float.parseFloat(preu[i])*unitats[i];
			total_prods = funcions.Round(total_prods, 2);
		}		
		TextView text_tot_prods = (TextView) findViewById(R.id.text_total_prods);
		TextView text_subtotal = (TextView) findViewById(R.id.text_subtotal_final);
		text_tot_prods.setText(getText(R.string.subtotal) + " €" + total_prods.toString());
		text_subtotal.setText(getText(R.string.subtotal) + " €" + total_prods.toString());
	}

	/**
	 * Counts distinct supplier strings among the cart's products, using a linear search of the
	 * ones already seen, and stores the count in distribuidors. Example: ["A","B","A"] gives 2.
	 * Must run before update_ports, which multiplies by this count.
	 */
	private void calcular_distribuidors(String[] llista_dis_productes)
	{
		List<String> temp = new ArrayList<String>();

		for (int i = 0; i < productes_carrito.size(); i++)
		{
			boolean seguent = false;
			for (int j = 0; j < temp.size() && !seguent; j++)
			{
				if (llista_dis_productes[i].equals(temp.get(j)))
				{
					seguent = true;
				}
			}
			if (!seguent)
			{
				temp.add(llista_dis_productes[i]);
			}

		}
		distribuidors = temp.size();
	}
	/**
	 * Computes shipping from total weight, supplier count and the urgent flag. It then derives the
	 * grand total with any cash-on-delivery surcharge and shows the total before IVA. It reads
	 * total_prods, so update_preu must already have run with the same units.
	 */
	private void update_ports(String[] pes, int[] unitats, int urgencia)
	{
		total_ports = 0.0f;
		float total_pes = 0.0f;
		for (int i = 0; i < productes_carrito.size(); i++)
		{
			// Because total_pes is already a whole number, the ceil of the sum equals adding each
			// line's weight rounded up. Example: 0.4 x 3 = 1.2 becomes 2, then adding 0.3 gives
			// ceil(2.3) = 3.
			total_pes = (float)Math.ceil(total_pes + Float.parseFloat(pes[i])*(unitats[i])); //a cada producte, arrodonim el pes cap amunt (ex: 12,6 -> 13)
		}

		// Standard shipping applies a per-supplier rate picked by weight bracket. Example: weight
		// 3 with 2 suppliers gives 6.57 x 2 = 13.14 before the Globals.getIVA() multiplier. A
		// weight of 0 falls into the first bracket.
		if (urgencia == 0) //NO ES ENVIO URGENT
		{
			if (total_pes <=1)
			{
				total_ports = 4.13F*distribuidors;
			}
			else if (total_pes >1 && total_pes <=2)
			{
				total_ports = 4.99F*distribuidors;
			}
			else if (total_pes > 2 && total_pes <=5)
			{
				total_ports = 6.57F*distribuidors;
			}
			else if (total_pes > 5 && total_pes <=10)
			{
				total_ports = 8.52F*distribuidors;
			}
			else if (total_pes > 10 && total_pes <=15)
			{
				total_ports = 9.22F*distribuidors;
			}
			else if (total_pes > 15 && total_pes <=20)
			{
				total_ports = 10.2F*distribuidors;
			}
			else if (total_pes > 20)
			{
				// Above 20 the top rate is kept and 0.46 is added per weight unit over 20: weight
				// 25 with one supplier gives 10.2 + 2.3 = 12.5 before tax.
				total_ports = 10.2F*distribuidors + 0.46F*(total_pes - 20);
			}
			total_ports *= Globals.getIVA();
			total_ports = funcions.Round(total_ports, 2);
		}
		else //ENVIO URGENT
		{

			// Urgent shipping has no brackets: 8.2 per supplier plus 0.54 per weight unit.
			// Example: 2 suppliers and weight 10 give 16.4 + 5.4 = 21.8 before tax.
			total_ports = (8.2F*distribuidors) + (0.54F*total_pes);
			total_ports *= Globals.getIVA();
			total_ports = funcions.Round(total_ports, 2);
		}



		TextView text_tot_ports = (TextView) findViewById(R.id.text_portes);
		TextView text_ports_final = (TextView) findViewById(R.id.text_portes_final);
		text_tot_ports.setText(getText(R.string.gastos_envio) + " €" + total_ports.toString());
		text_ports_final.setText("+" + getText(R.string.gastos_envio) + " €" + total_ports.toString());
		// total starts as shipping plus products; the surcharge below may be added before it is
		// rounded.
		total = total_ports + total_prods;

		/**************************************CONTRA******************************************************/
		TextView text_gastos_final = (TextView) findViewById(R.id.text_gastos_contra_final);
		// Payment code 2 (the contra check) adds 5% of the total, raised to at least 3.31, plus
		// 1.5, times Globals.getIVA(). Example: total 100 gives 5 + 1.5 = 6.5; total 40 gives 2,
		// raised to 3.31, then 4.81, each before tax. With a zero total or another payment code
		// the label is blanked and hidden.
		if (pagament == 2)
		{
			if (total != 0)
			{
				text_gastos_final.setVisibility(View.VISIBLE);

				Float gastos = (float) (total*0.05);

				if (gastos < 3.31)
				{
					gastos = 3.31F;
				}
				gastos = (float) (gastos + 1.5);
				gastos *= Globals.getIVA();

				gastos = funcions.Round(gastos, 2);
				text_gastos_final.setText(getText(R.string.gastos_extra) + " €" + gastos.toString());
				total += gastos;
			}
			else
			{
				text_gastos_final.setText("");
				text_gastos_final.setVisibility(View.GONE);
			}
		}
		else
		{
			text_gastos_final.setText("");
			text_gastos_final.setVisibility(View.GONE);
		}

		/*****************************************IVA***************************************************/

		TextView text_total_final = (TextView) findViewById(R.id.text_total_final);
		TextView text_total_final_senseIVA = (TextView) findViewById(R.id.text_total_IVA);
		total = funcions.Round(total, 2);
		// Shown in parentheses next to the total as the amount before IVA, found by dividing the
		// tax multiplier out of the rounded total.
		Float total_senseIVA = total/Globals.getIVA();
		total_senseIVA = funcions.Round(total_senseIVA, 2);

		text_total_final.setText(getText(R.string.total) + " €" + total.toString());
		text_total_final_senseIVA.setText("(€" + total_senseIVA.toString() + " + IVA)");
	}

	/**
	 * Sets up the custom title, fonts and an analytics screen hit, and reloads saved preferences
	 * if the global mail is empty. It marks the shipping and payment choices stored in Carrito,
	 * shows zero totals, wires the buy and empty buttons, then starts AddTask to fill the list.
	 * Totals stay zero until AddTask finishes, so until then the buy button reports an empty cart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.carrito_llista_productes);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titol_personalitzat_boto_vermell);
		TextView tv = (TextView) findViewById(R.id.text_titol);
		Typeface tf = Typeface.createFromAsset(getApplicationContext().getAssets(), "fonts/Roboto-Regular.ttf");
		tv.setTypeface(tf);
		tv.setText(getText(R.string.carrito));

		Tracker t = ((Globals) this.getApplication()).getTracker( Globals.TrackerName.APP_TRACKER);
		t.setScreenName(getText(R.string.carrito).toString());
		t.enableAdvertisingIdCollection(true);
		t.send(new HitBuilders.AppViewBuilder().build());

		ImageView imtit = (ImageView) findViewById(R.id.image_titol);
		imtit.setImageResource(R.drawable.icon_title);

		//Si s'ha reiniciat l'app, volem carregar les dades de l'activity d'inici (CalvatoActivity)
		if(Globals.getMail() == null || Globals.getMail().equals(""))
		{
			funcions.Load_preferences();
		}

		Button comprar = (Button) findViewById(R.id.boto_titol);
		Typeface tf1 = Typeface.createFromAsset(getApplicationContext().getAssets(), "fonts/Roboto-Bold.ttf");
		comprar.setTypeface(tf1);
		comprar.setText(getText(R.string.comprar_maj));

		//ACTUALITZAR TEXT

		TextView text_prods = (TextView) findViewById(R.id.text_prods);
		TextView text_formas_envio = (TextView) findViewById(R.id.text_formas_envio);
		TextView text_formas_pago = (TextView) findViewById(R.id.text_formas_pago);
		TextView text_total_pedido = (TextView) findViewById(R.id.text_total_pedido);
		TextView text_urg = (TextView) findViewById(R.id.text_urg);
		TextView text_nourg = (TextView) findViewById(R.id.text_no_urg);
		TextView text_transfer = (TextView) findViewById(R.id.text_transfer);
		TextView text_tpv = (TextView) findViewById(R.id.text_tpv);
		TextView text_paypal = (TextView) findViewById(R.id.text_paypal);
		TextView text_contra = (TextView) findViewById(R.id.text_contra);
		TextView text_total_final = (TextView) findViewById(R.id.text_total_final);
		TextView text_total_final_senseIVA = (TextView) findViewById(R.id.text_total_IVA);
		TextView text_subtotal_final = (TextView) findViewById(R.id.text_subtotal_final);
		TextView text_portes_final = (TextView) findViewById(R.id.text_portes_final);
		TextView text_tot_ports = (TextView) findViewById(R.id.text_portes);
		TextView text_gastos_contra_final = (TextView) findViewById(R.id.text_gastos_contra_final);
		TextView text_tot_prods = (TextView) findViewById(R.id.text_total_prods);
		TextView text_ports = (TextView) findViewById(R.id.text_portes);
		ImageView im_check_ur = (ImageView) findViewById(R.id.image_marcada_urgente);
		ImageView im_check_nour = (ImageView) findViewById(R.id.image_marcada_nourgente);
		ImageView im_check_tpv = (ImageView) findViewById(R.id.image_tpv);
		ImageView im_check_transferencia = (ImageView) findViewById(R.id.image_transfer);
		ImageView im_check_contra = (ImageView) findViewById(R.id.image_contra);
		ImageView im_check_paypal = (ImageView) findViewById(R.id.image_paypal);

		text_prods.setTypeface(tf1);
		text_formas_envio.setTypeface(tf1);
		text_formas_pago.setTypeface(tf1);
		text_total_pedido.setTypeface(tf1);
		text_ports.setTypeface(tf1);
		text_urg.setTypeface(tf);
		text_nourg.setTypeface(tf);
		text_transfer.setTypeface(tf);
		text_tpv.setTypeface(tf);
		text_paypal.setTypeface(tf);
		text_contra.setTypeface(tf);
		text_total_final.setTypeface(tf1);
		text_total_final_senseIVA.setTypeface(tf1);
		text_subtotal_final.setTypeface(tf1);
		text_portes_final.setTypeface(tf1);
		text_gastos_contra_final.setTypeface(tf1);
		text_tot_ports.setTypeface(tf1);

		// Earlier choices survive in Carrito, so reopening the cart shows the same options; a
		// pagament outside 0 to 3 leaves all four payment checks as the layout sets them.
		urgent = Carrito.get_transport();
		pagament = Carrito.get_pagament();

		//actualitzar seleccio forma d'envio i pagament
		if (urgent == 1)
		{
			im_check_ur.setVisibility(View.VISIBLE);
			im_check_nour.setVisibility(View.INVISIBLE);
		}
		else
		{
			im_check_ur.setVisibility(View.INVISIBLE);
			im_check_nour.setVisibility(View.VISIBLE);
		}

		switch (pagament)
		{
		case 0:
			im_check_tpv.setVisibility(View.VISIBLE);
			im_check_transferencia.setVisibility(View.INVISIBLE);
			im_check_paypal.setVisibility(View.INVISIBLE);
			im_check_contra.setVisibility(View.INVISIBLE);
			break;
		case 1:
			im_check_tpv.setVisibility(View.INVISIBLE);
			im_check_transferencia.setVisibility(View.VISIBLE);
			im_check_paypal.setVisibility(View.INVISIBLE);
			im_check_contra.setVisibility(View.INVISIBLE);
			break;
		case 2:
			im_check_tpv.setVisibility(View.INVISIBLE);
			im_check_transferencia.setVisibility(View.INVISIBLE);
			im_check_paypal.setVisibility(View.INVISIBLE);
			im_check_contra.setVisibility(View.VISIBLE);
			break;
		case 3:
			im_check_tpv.setVisibility(View.INVISIBLE);
			im_check_transferencia.setVisibility(View.INVISIBLE);
			im_check_paypal.setVisibility(View.VISIBLE);
			im_check_contra.setVisibility(View.INVISIBLE);
			break;
		}

		total_prods = 0.0f;
		total_ports = 0.0f;
		total = 0.0f;
		// Placeholders until update_preu and update_ports run in AddTask.onPostExecute.
		text_tot_prods.setText(getText(R.string.subtotal) + " €" + total_prods.toString());	
		text_ports.setText(getText(R.string.gastos_envio) + total_ports.toString());

		final Button vaciar = (Button) findViewById(R.id.b_vaciar);
		vaciar.setTypeface(tf1);

		// Checkout needs a connection and a non-zero total; total is only set by update_ports once
		// the cart has loaded products.
		comprar.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {

				if (!funcions.checkInternetConnection())
				{
					funcions.cridar_toast("no_internet");
				}
				else if (total == 0)
				{
					funcions.cridar_toast("no_productos_carrito");
				}
				else
				{
					task2 = new AddTask2();
					task2.execute();
				}
			}
		});

		vaciar.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {

				//BASE DE DADES SHARED PREFERENCES

				SharedPreferences sharedPreferences = getSharedPreferences("Shared", MODE_PRIVATE);
				SharedPreferences.Editor editor = sharedPreferences.edit();

				// Removes every index-suffixed key for rows 0 to Num_files - 1, then zeroes both
				// counters, before clearing Carrito. The count is read before Carrito.vaciar, so
				// all stored rows are covered.
				for (int i = 0; i < Carrito.get_num_files(); i++)
				{
					editor.remove("Product_ID" + i);
					editor.remove("Product_name" + i);
					editor.remove("Product_image" + i);
					editor.remove("Product_price" + i);
					editor.remove("Product_stock" + i);
					editor.remove("Product_pes" + i);
					editor.remove("Product_distribuidor" + i);
					editor.remove("Num_prods_carrito" + i);
				}
				editor.putInt("Num_files", 0);
				editor.putInt("Num_productes", 0);
				editor.commit();
				Carrito.vaciar();
				total_prods = 0.0f;
				text_tot_prods.setText(getText(R.string.subtotal) + " " + total_prods.toString());

				//RECARREGAR ACTIVITY

				startActivity(getIntent());
				// Relaunching with the same intent and finishing this instance redraws the screen;
				// the new AddTask finds an empty cart and shows the no-products layout.
				finish();			
			}
		});	

		// AddTask copies the cart in the background and builds the list; no totals are computed
		// until it finishes.
		task = new AddTask();
		task.execute(); 
	}

	/**
	 * If either task is still running when the activity pauses, its dialog is dismissed, the task
	 * is cancelled and the activity finishes. A cancelled AsyncTask does not deliver
	 * onPostExecute, so no result reaches a closing screen.
	 */
	@Override
	protected void onPause() {
		if ((task != null) && (task.getStatus() != AsyncTask.Status.FINISHED)) {
			pd.dismiss();
			task.cancel(true);
			finish();
		}

		if ((task2 != null) && (task2.getStatus() != AsyncTask.Status.FINISHED)) {
			pd.dismiss();
			task2.cancel(true);
			finish();
		}
		super.onPause();
	}

	/**
	 * Adds two items whose ids, 0 and 1, are the cases handled in onOptionsItemSelected.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.setQwertyMode(true);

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

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Handle item selection
		switch (item.getItemId()) {
		// Home: the clear-top and single-top flags reuse an existing CalvatoActivity and drop the
		// screens above it.
		case 0:
			Intent startMain = new Intent(this, CalvatoActivity.class);
			startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(startMain);
			finish();
			return true;
		// Refresh: starts a fresh copy of this activity and finishes the current one, which reruns
		// AddTask.
		case 1:
			Intent intent = new Intent();
			intent.setComponent(new ComponentName(this, Llistat_prod_carrito.class));
			startActivity(intent);
			finish();
			return true;
		default:
			return false;
		}

	}

	/**
	 * Detaches the adapter only when AddTask2 has filled productes, and clears the image cache
	 * only when imatge_activat shows the loader was used.
	 */
	@Override
	public void onDestroy() {
		if (productes.size() != 0)
		{
			final ListView lv = (ListView) findViewById(R.id.llista_products_carrito);
			lv.setAdapter(null);
		}
		if (imatge_activat.equals("si"))
		{
			imageLoader.clearCache();
		}
		super.onDestroy();
	}

	/**
	 * Loads the cart. onPreExecute shows a cancelable loading dialog and empties
	 * productes_carrito, and doInBackground copies each Carrito row into it. onPostExecute builds
	 * the list, option listeners and totals, or switches to the empty-cart layout. Cancelling the
	 * dialog cancels the task and finishes the activity.
	 */
	class AddTask extends AsyncTask<Void, Integer, Void> {

		@Override
		protected void onPreExecute() {
			pd = new MyColorDialog.Builder(Llistat_prod_carrito.this,R.style.RedAlertDialogTheme)
			.setMessage(getText(R.string.cargando)).create();
			pd.setCancelable(true);
			pd.setCanceledOnTouchOutside(false);
			pd.setOnCancelListener(new OnCancelListener() {
				@Override
				public void onCancel(DialogInterface arg0) {
					AddTask.this.cancel(true);
					finish();
				}
			});
			pd.show();

			// Cleared on the UI thread before the background copy, so a rerun starts from an empty
			// list.
			productes_carrito.clear(); 
		}

		@Override
		protected Void doInBackground(Void... params) {
			// The row count is read once, and rows are fetched by index from 0 to count - 1.
			Integer num_prods_carrito = Carrito.get_num_files();

			for (int i = 0; i < num_prods_carrito; i++)
			{
				Product prod = Carrito.get_producte(i);
				productes_carrito.add(prod);
			}

			return null;
		}

		protected void onProgressUpdate(Void unused) {
			// aqui pots afegir més informació. No la farem servir en aquest exemple.
		}

		@Override
		protected void onPostExecute(Void voids) {
			// An empty cart swaps in a different layout, so none of the views below are looked up
			// in that case.
			if (productes_carrito.size() != 0)
			{
				LinearLayout check_ur = (LinearLayout) findViewById(R.id.linear_chk_urgente);
				LinearLayout check_nour = (LinearLayout) findViewById(R.id.linear_chk_nourgente);
				final ImageView im_check_ur = (ImageView) findViewById(R.id.image_marcada_urgente);
				final ImageView im_check_nour = (ImageView) findViewById(R.id.image_marcada_nourgente);
				LinearLayout check_tpv = (LinearLayout) findViewById(R.id.linear_chk_tpv);
				final LinearLayout check_transferencia = (LinearLayout) findViewById(R.id.linear_chk_transfer);
				LinearLayout check_contra = (LinearLayout) findViewById(R.id.linear_chk_contra);
				final LinearLayout check_paypal = (LinearLayout) findViewById(R.id.linear_chk_paypal);
				
				final ImageView im_check_tpv = (ImageView) findViewById(R.id.image_tpv);
				final ImageView im_check_transferencia = (ImageView) findViewById(R.id.image_transfer);
				final ImageView im_check_contra = (ImageView) findViewById(R.id.image_contra);
				final ImageView im_check_paypal = (ImageView) findViewById(R.id.image_paypal);

				// Parallel arrays, all indexed like productes_carrito. The adapter and the option
				// listeners keep references to these same arrays. Unit changes the plus and minus
				// buttons make in unitats are therefore seen by later update_ports calls from the
				// shipping and payment listeners.
				String[] llista_noms_productes = new String[productes_carrito.size()];
				String[] llista_imatges_productes = new String[productes_carrito.size()];
				int[] llista_unitats_productes = new int[productes_carrito.size()];
				String[] llista_stock_productes = new String[productes_carrito.size()];
				String[] llista_preu_productes = new String[productes_carrito.size()];
				String[] llista_pes_productes = new String[productes_carrito.size()];

				//distribuidors (per no repetir el mateix distribuidor)
				String[] llista_dis_productes = new String[productes_carrito.size()];
				final String[] llista_ids_productes = new String[productes_carrito.size()];
				for (int i = 0; i < productes_carrito.size(); i++) 
				{
					llista_noms_productes[i] = productes_carrito.get(i).get_name();
					llista_preu_productes[i] = productes_carrito.get(i).get_products_price();
					llista_pes_productes[i] = productes_carrito.get(i).get_products_weight();
					llista_unitats_productes[i] = productes_carrito.get(i).get_num_prods_carrito();
					llista_stock_productes[i] = productes_carrito.get(i).get_products_qty();
					llista_dis_productes[i] = productes_carrito.get(i).get_products_prov();
					llista_imatges_productes[i] = productes_carrito.get(i).get_products_image(0);
					llista_ids_productes[i] = productes_carrito.get(i).get_products_id();

					//controlar cualsevol caracter extraño (ñ, etc...)
					try {
						// Rebuilding the image address with the multi-argument URI constructor
						// quotes characters that are not legal in a URI. If parsing fails, a toast
						// is shown and the original string is kept.
						URL url = new URL(llista_imatges_productes[i]);
						URI uri;
						try {
							uri = new URI(url.getProtocol(), url.getUserInfo(), url.getHost(), url.getPort(), url.getPath(), url.getQuery(), url.getRef());
							llista_imatges_productes[i]=uri.toURL().toString();
						} catch (URISyntaxException e) {
							funcions.cridar_toast("uri_error");
							e.printStackTrace();
						}      
					} catch (MalformedURLException e) {
						funcions.cridar_toast("uri_error");
						e.printStackTrace();
					}
				}

				final ListView lv = (ListView) findViewById(R.id.llista_products_carrito);
				// Resource ids for the row layout and its views come first, then the data arrays,
				// in the order the ImageAdapter constructor expects; swapping two of them here
				// would mislabel rows.
				lv.setAdapter(new ImageAdapter(Llistat_prod_carrito.this, R.layout.fila_producte_carrito, R.id.image_prod, R.id.text_prod, R.id.text_stock, R.id.text_stock2, R.id.text_preu, R.id.text_preu2, R.id.image_alerta, R.id.image_mes,R.id.image_menys, R.id.b_eliminar, llista_imatges_productes, llista_noms_productes, llista_unitats_productes, llista_preu_productes, llista_pes_productes, llista_stock_productes, llista_ids_productes));

				// Tapping a row opens the product sheet for that product id with the extras shown,
				// and closes the cart.
				lv.setOnItemClickListener(new OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						if (!funcions.checkInternetConnection())
						{
							funcions.cridar_toast("no_internet");
						}
						else
						{
							Intent intent = new Intent();
							intent.setComponent(new ComponentName(Llistat_prod_carrito.this, Fitxa_prod.class));
							intent.putExtra("products_id", llista_ids_productes[position]);
							intent.putExtra("oferta_dia", "no");
							intent.putExtra("similars", "si");
							startActivity(intent);
							finish();
						}
					}
				});

				check_ur.setOnClickListener(new OnClickListener(){
					public void onClick(View v) {	
						// Choosing urgent: cash on delivery is refused with urgent shipping, so an
						// active contra choice is switched to transfer (code 1) with a toast.
						// urgent is stored in Carrito and shipping is recomputed even when urgent
						// was already chosen.
						if(im_check_ur.getVisibility() == View.INVISIBLE){
							im_check_ur.setVisibility(View.VISIBLE);
							im_check_nour.setVisibility(View.INVISIBLE);		
							
							//Si passem de no urgent a urgent i estem pagant contra, volem canviar la forma de pagament a transferencia bancaria
							if (im_check_contra.getVisibility() == View.VISIBLE)
							{
								im_check_contra.setVisibility(View.INVISIBLE);
								im_check_transferencia.setVisibility(View.VISIBLE);
								
								funcions.cridar_toast("contra_no_urgent");
								
								pagament = 1;
								Carrito.set_pagament(pagament);
							}
						} else {
							im_check_ur.setVisibility(View.VISIBLE);}
						urgent = 1;
						Carrito.set_transport(urgent);

						update_ports(llista_pes_productes, llista_unitats_productes, urgent);
					}

				});
				// Choosing standard shipping stores urgent = 0 and recomputes; the payment choice
				// is left as it is.
				check_nour.setOnClickListener(new OnClickListener(){
					public void onClick(View v) {	
						if(im_check_nour.getVisibility() == View.INVISIBLE){
							im_check_ur.setVisibility(View.INVISIBLE);
							im_check_nour.setVisibility(View.VISIBLE);		
						} else {
							im_check_nour.setVisibility(View.VISIBLE);}
						urgent = 0;
						Carrito.set_transport(urgent);

						update_ports(llista_pes_productes, llista_unitats_productes, urgent);
					}
				});

				//LISTENERS PER SI ES CLICA EN ALGUN CHECK
				check_tpv.setOnClickListener(new OnClickListener(){
					public void onClick(View v) {
						// Each payment listener acts only when its own check is hidden. It hides
						// the other three checks, stores its code (0 here) in Carrito and
						// recomputes, since the payment code decides the surcharge in
						// update_ports.
						if(im_check_tpv.getVisibility() == View.INVISIBLE){
							im_check_paypal.setVisibility(View.INVISIBLE);
							im_check_tpv.setVisibility(View.VISIBLE);
							im_check_contra.setVisibility(View.INVISIBLE);
							im_check_transferencia.setVisibility(View.INVISIBLE);
							pagament = 0;
							Carrito.set_pagament(pagament);
							update_ports(llista_pes_productes, llista_unitats_productes, urgent);
						} else {im_check_tpv.setVisibility(View.VISIBLE);}
					}

				});
				check_contra.setOnClickListener(new OnClickListener(){
					public void onClick(View v) {	
						// Cash on delivery is accepted only with at most one supplier and standard
						// shipping. Otherwise a toast names the rule that failed (supplier count
						// is checked first) and the check stays hidden.
						if(im_check_contra.getVisibility() == View.INVISIBLE){
							//Comprovaar que no hi ha diversos distribuidors i que no hagi seleccionat urgent.
							if (distribuidors <=1 && im_check_ur.getVisibility() != View.VISIBLE)
							{
								im_check_paypal.setVisibility(View.INVISIBLE);
								im_check_tpv.setVisibility(View.INVISIBLE);
								im_check_contra.setVisibility(View.VISIBLE);
								im_check_transferencia.setVisibility(View.INVISIBLE);
								pagament = 2;
								Carrito.set_pagament(pagament);
								update_ports(llista_pes_productes, llista_unitats_productes, urgent);
							}
							else
							{
								if (distribuidors >1)
								{
									funcions.cridar_toast("contra_no");
								}
								else
								{
									funcions.cridar_toast("contra_no_urgent");
								}
								im_check_contra.setVisibility(View.INVISIBLE);	
							}
						} else {
							im_check_contra.setVisibility(View.VISIBLE);}
					}

				});
				check_transferencia.setOnClickListener(new OnClickListener(){
					public void onClick(View v) {
						if(im_check_transferencia.getVisibility() == View.INVISIBLE){
							im_check_paypal.setVisibility(View.INVISIBLE);
							im_check_tpv.setVisibility(View.INVISIBLE);
							im_check_contra.setVisibility(View.INVISIBLE);
							im_check_transferencia.setVisibility(View.VISIBLE);
							pagament = 1;
							Carrito.set_pagament(pagament);
							update_ports(llista_pes_productes, llista_unitats_productes, urgent);
						} else {check_transferencia.setVisibility(View.VISIBLE);}
					}

				});
				check_paypal.setOnClickListener(new OnClickListener(){
					public void onClick(View v) {
						if(im_check_paypal.getVisibility() == View.INVISIBLE){
							im_check_paypal.setVisibility(View.VISIBLE);
							im_check_tpv.setVisibility(View.INVISIBLE);
							im_check_contra.setVisibility(View.INVISIBLE);
							im_check_transferencia.setVisibility(View.INVISIBLE);
							pagament = 3;
							Carrito.set_pagament(pagament);
							update_ports(llista_pes_productes, llista_unitats_productes, urgent);
						} else {check_paypal.setVisibility(View.VISIBLE);}
					}

				});

				// Order matters: update_ports multiplies by distribuidors and adds total_prods, so
				// both must be current before it runs.
				calcular_distribuidors(llista_dis_productes);
				update_preu(llista_preu_productes, llista_unitats_productes);
				update_ports(llista_pes_productes, llista_unitats_productes, urgent);

				// A stored cash-on-delivery choice from an earlier visit is reverted to transfer
				// when the cart now spans several suppliers, and totals are recomputed without the
				// surcharge.
				if (distribuidors > 1 && im_check_contra.getVisibility() == View.VISIBLE)
				{
					funcions.cridar_toast("contra_no");
					im_check_contra.setVisibility(View.INVISIBLE);
					im_check_transferencia.setVisibility(View.VISIBLE);
					pagament = 1;
					Carrito.set_pagament(pagament);

					TextView text_gastos_final = (TextView) findViewById(R.id.text_gastos_contra_final);
					text_gastos_final.setText("");
					update_ports(llista_pes_productes, llista_unitats_productes, urgent);
				}

				Utility.setListViewHeightBasedOnChildren(lv);	
			} 
			else
			{
				setContentView(R.layout.no_productes_carrito);
			}
			// Dismissed on both branches, after the screen is built.
			pd.dismiss();
		}
	}

	/**
	 * Builds one cart row per product from the parallel arrays: image, name cut to 85 characters,
	 * units, line price and a stock warning. Each row also has delete, plus and minus buttons that
	 * update the arrays, the Carrito store and the saved preferences. The constructor also creates
	 * the activity's imageLoader.
	 */
	public class ImageAdapter extends BaseAdapter
	{
		private String[] items;
		private String[] images2;
		private String[] preus;
		private String[] pes;
		private String[] stock;
		private int[] unitats;
		private Activity context;
		private int layoutId;
		private int textId;
		private int image_prod;
		private int text_stock;
		private int text_stock2;
		private int text_preu;
		private int text_preu2;
		private int image_alerta;
		private int image_mes;
		private int image_menys;
		private int imageX;



		/**
		 * Arrays are stored by reference, so the row buttons' edits to unitats and the name
		 * truncation in items change the caller's arrays too.
		 */
		ImageAdapter(Activity context, int layoutId, int image_prod, int textId, int text_stock, int text_stock2, int text_preu, int text_preu2, int image_alerta, int image_mes, int image_menys, int imageX, String[] images2, String[] items, int[] unitats, String[] preus, String[] pes, String[] stock, String[] ids) 
		{
			this.context = context;
			this.images2 = images2;
			this.items = items;
			this.unitats = unitats;
			this.stock = stock;
			this.preus = preus;
			this.pes = pes;
			this.layoutId = layoutId;
			this.image_prod = image_prod;
			this.textId = textId;
			this.text_stock = text_stock;
			this.text_stock2 = text_stock2;
			this.text_preu = text_preu;
			this.text_preu2 = text_preu2;
			this.image_alerta = image_alerta;
			this.image_mes = image_mes;
			this.image_menys = image_menys;
			this.imageX = imageX;

			// Creates the activity-wide loader with the argument 80, the same value passed to
			// DisplayImage; onDestroy clears its cache through the imatge_activat flag.
			imageLoader = new ImageLoader(context.getApplicationContext(), 80);
		}


		/**
		 * The row count follows the image array, which has one entry per cart product.
		 */
		public int getCount() {
			return images2.length;
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Inflates a fresh row on each call and wires its buttons to position pos; posicio is the
		 * final copy the listeners capture.
		 */
		public View getView(final int pos, View convertView, ViewGroup parent) {
			LayoutInflater inflater = context.getLayoutInflater();
			View row = inflater.inflate(layoutId, null);
			Typeface tf = Typeface.createFromAsset(getApplicationContext().getAssets(), "fonts/Roboto-Regular.ttf");
			Typeface tf2 = Typeface.createFromAsset(getApplicationContext().getAssets(), "fonts/Roboto-Bold.ttf");
			TextView label = (TextView)row.findViewById(textId);
			final TextView st = (TextView)row.findViewById(text_stock);
			final TextView st2 = (TextView)row.findViewById(text_stock2);
			final TextView pr = (TextView)row.findViewById(text_preu);
			final TextView pr2 = (TextView)row.findViewById(text_preu2);
			final int posicio = pos;
			label.setTypeface(tf);
			st.setTypeface(tf2);
			st2.setTypeface(tf2);
			pr.setTypeface(tf2);
			pr2.setTypeface(tf2);

			final Button iconX = (Button)row.findViewById(imageX);
			iconX.setTypeface(tf2);
			iconX.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {

					SharedPreferences sharedPreferences = getSharedPreferences("Shared", MODE_PRIVATE);
					SharedPreferences.Editor editor = sharedPreferences.edit();

					//desplacem els productes següents per omplir el 'gap' deixat
					for (int i = posicio; i < Carrito.get_num_files()-1; i++)
					{
						// Delete: rows after posicio move down one slot in preferences by copying
						// row i+1 into i from Carrito, then the duplicated last slot is removed.
						// Example: with rows 0-3 and posicio 1, rows 2 and 3 become 1 and 2 and
						// slot 3 is deleted. This must run before Carrito.eliminar_producte,
						// because it reads the old rows and the old count.
						editor.putString("Product_ID" + i, Carrito.get_producte(i+1).get_products_id());
						editor.putString("Product_name" + i, Carrito.get_producte(i+1).get_name());
						editor.putString("Product_image" + i, Carrito.get_producte(i+1).get_products_image(0));
						editor.putString("Product_price" + i, Carrito.get_producte(i+1).get_products_price());
						editor.putString("Product_stock" + i, Carrito.get_producte(i+1).get_products_qty());
						editor.putString("Product_pes" + i, Carrito.get_producte(i+1).get_products_weight());
						editor.putString("Product_distribuidor" + i, Carrito.get_producte(i+1).get_products_prov());
						editor.putInt("Num_prods_carrito" + i, Carrito.get_producte(i+1).get_num_prods_carrito());
					}
					editor.remove("Product_ID" + (Carrito.get_num_files()-1));
					editor.remove("Product_name" + (Carrito.get_num_files()-1));
					editor.remove("Product_image" + (Carrito.get_num_files()-1));
					editor.remove("Product_price" + (Carrito.get_num_files()-1));
					editor.remove("Product_stock" + (Carrito.get_num_files()-1));
					editor.remove("Product_pes" + (Carrito.get_num_files()-1));
					editor.remove("Product_distribuidor" + (Carrito.get_num_files()-1));
					editor.remove("Num_prods_carrito" + (Carrito.get_num_files()-1));

					// After removal from Carrito the new counts are saved, and the activity
					// restarts so the list is rebuilt from Carrito.
					Carrito.eliminar_producte(posicio);
					editor.putInt("Num_files", Carrito.get_num_files());
					editor.putInt("Num_productes", Carrito.get_num_productes());
					editor.commit();

					startActivity(getIntent());
					finish();	
				}
			});

			ImageView img = (ImageView)row.findViewById(image_prod);
			imageLoader.DisplayImage(images2[pos], img, 80);
			imatge_activat = "si";

			// Truncation writes back into items; a later call cuts the 88-character result back to
			// the same text. A name of exactly 85 characters is kept whole.
			if(items[pos].length() > 85){
				items[pos]=items[pos].substring(0, 85);
				items[pos] += "...";
			}
			label.setText(items[pos]);
			st.setText(String.valueOf(unitats[pos]));

			if (unitats[pos] == 1)
			{
				st2.setText(" " + getString(R.string.unidad));
			}
			else
			{
				st2.setText(" " + getString(R.string.unidades));
			}

			final ImageView alerta = (ImageView) row.findViewById(image_alerta);
			// stock entries must be integer strings for Integer.parseInt. The warning icon shows
			// when the cart holds more units than stock.
			if (Integer.parseInt(stock[pos]) < unitats[pos])
			{
				alerta.setVisibility(View.VISIBLE);
			}

			/*******************************CÀLCUL DEL PREU*******************************/

			Float p1;
			// Line price is units x unit price, rounded with funcions.Round(…, 2). Example: 3 x
			// "2.50" shows 7.5.
			p1 = (unitats[pos]*Float.parseFloat(preus[pos]));
			p1 = funcions.Round(p1, 2);

			pr2.setText("€");
			pr.setText(String.valueOf(p1));

			final Button mes = (Button) row.findViewById(image_mes);
			final Button menys = (Button) row.findViewById(image_menys);
			mes.setTypeface(tf2);
			menys.setTypeface(tf2);
			mes.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {

					// Plus: the new count is read from the label, the line price is recomputed
					// from it, and unitats is bumped so the shared totals use it. There is no
					// upper limit; going over stock only shows the alert.
					Integer uni = Integer.parseInt(st.getText().toString()) + 1;
					st.setText(uni.toString());
					Float p = uni*Float.parseFloat(preus[posicio]);
					p = funcions.Round(p, 2);

					pr.setText(p.toString());
					unitats[posicio] = unitats[posicio] + 1;

					update_preu(preus, unitats);
					update_ports(pes, unitats, urgent);

					if (Integer.parseInt(stock[posicio]) < unitats[posicio])
					{
						alerta.setVisibility(View.VISIBLE);
					}

					SharedPreferences sharedPreferences = getSharedPreferences("Shared", MODE_PRIVATE);
					SharedPreferences.Editor editor = sharedPreferences.edit();

					// The stock key is rewritten with its current value. Units are saved from the
					// Carrito product after Carrito.pujar_stock, and the global product count goes
					// up by one.
					editor.putString("Product_stock" + posicio, String.valueOf(Integer.parseInt(Carrito.get_producte(posicio).get_products_qty())));
					Carrito.pujar_stock(posicio);
					Carrito.set_num_productes(Carrito.get_num_productes() + 1);
					editor.putInt("Num_prods_carrito" + posicio, Carrito.get_producte(posicio).get_num_prods_carrito());
					editor.putInt("Num_productes", Carrito.get_num_productes());
					editor.commit();

					if (unitats[posicio] == 1)
					{
						st2.setText(" " + getString(R.string.unidad));
					}
					else
					{
						st2.setText(" " + getString(R.string.unidades));
					}				
				}
			});

			menys.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {

					// Minus stops at one unit with a toast, so a row can only leave the cart
					// through its delete button.
					Integer uni=Integer.parseInt(st.getText().toString()) - 1;
					if (uni == 0)
					{
						funcions.cridar_toast("unitats_minimes");
					}
					else
					{
						st.setText(uni.toString());

						Float p;
						// The new line price is the shown price minus one unit price. Example: 7.5
						// - 2.5 = 5.0.
						p = Float.parseFloat(pr.getText().toString()) - Float.parseFloat(preus[posicio]);
						p = funcions.Round(p, 2);
						pr.setText(p.toString());

						unitats[posicio] = unitats[posicio] - 1;

						update_preu(preus, unitats);
						update_ports(pes, unitats, urgent);

						// The alert is hidden once units no longer exceed stock.
						if (Integer.parseInt(stock[posicio]) >= unitats[posicio])
						{
							alerta.setVisibility(View.INVISIBLE);
						}

						SharedPreferences sharedPreferences = getSharedPreferences("Shared", MODE_PRIVATE);
						SharedPreferences.Editor editor = sharedPreferences.edit();

						// Mirrors the plus path in reverse: the global count goes down by one,
						// Carrito.baixar_stock is called, then the product's units and the total
						// count are saved.
						editor.putString("Product_stock" + posicio, String.valueOf(Integer.parseInt(Carrito.get_producte(posicio).get_products_qty())));
						Carrito.set_num_productes(Carrito.get_num_productes() - 1);
						Carrito.baixar_stock(posicio);
						editor.putInt("Num_prods_carrito" + posicio, Carrito.get_producte(posicio).get_num_prods_carrito());
						editor.putInt("Num_productes", Carrito.get_num_productes());
						editor.commit();

						if (unitats[posicio] == 1)
						{
							st2.setText(" " + getString(R.string.unidad));
						}
						else
						{
							st2.setText(" " + getString(R.string.unidades));
						}				
					}
				}
			});

			return row;
		}
	}

	/**
	 * Checks the cart against the server before checkout. doInBackground sends the cart ids and
	 * parses each returned ROW into a Product in productes. onPostExecute drops cart products
	 * missing from the reply, refreshes price and stock of the rest, and warns when units exceed
	 * stock. It then opens login or the checkout page, unless something was dropped, in which case
	 * the activity restarts.
	 */
	class AddTask2 extends AsyncTask<Void, Integer, Void> {

		@Override
		protected void onPreExecute() {
			pd = new MyColorDialog.Builder(Llistat_prod_carrito.this,R.style.RedAlertDialogTheme)
			.setMessage(getText(R.string.validando)).create();
			pd.setCancelable(true);
			pd.setCanceledOnTouchOutside(false);
			pd.setOnCancelListener(new OnCancelListener() {
				@Override
				public void onCancel(DialogInterface arg0) {
					AddTask2.this.cancel(true);
					finish();
				}
			});
			pd.show();
		}

		@Override
		protected Void doInBackground(Void... params) {
			productes.clear();

			//COMPROVAR QUE LA INFO DELS PRODUCTES ESTA ACTUALITZADA
			String prods_IDs = "";
			// Ids are joined with underscores and the trailing one is cut off: ids 12 and 40 give
			// "12_40". The cut needs at least one product, which the buy button's total != 0 check
			// provides.
			for (int i = 0; i < productes_carrito.size(); i++)
			{
				prods_IDs += productes_carrito.get(i).get_products_id();
				prods_IDs += "_";
			}
			prods_IDs = prods_IDs.substring(0, prods_IDs.length()-1);
			try {
				// The multi-argument URI constructor quotes the query, which carries the function
				// name and the id list.
				URI uri = new URI(
						"http", 
						"store.shop.example", 
						"/ws.php", 
						"function=getInfoProducts&array_prods=" + prods_IDs, 
						null);
				url = uri.toURL();  
			} catch (URISyntaxException e) {
				funcions.cridar_toast("uri_error");
				e.printStackTrace();
			} catch (MalformedURLException e) {
				funcions.cridar_toast("uri_error");
				e.printStackTrace();
			}
			// A null reply or unparsable XML sets validacio to "no"; onPostExecute reports that
			// with a toast and stops.
			String xml = funcions.getXML(url.toString());
			if (xml == null)
			{
				validacio = "no";
			}
			else
			{
				Document doc = funcions.XMLfromString(xml);  
				if (doc == null)
				{
					validacio = "no";
				}
				else
				{
					//GUARDAR INFO A OBJECTE PRODUCT
					NodeList nodeList = doc.getElementsByTagName("ROW"); 
					// Zero ROW elements is not treated as failure: productes stays empty, so every
					// cart product counts as missing later.
					validacio = "si";
					if (nodeList.getLength() != 0)
					{
						for (int i = 0; i < nodeList.getLength(); i++) { 	
							Product prod = new Product(); 

							Node item = nodeList.item(i);

							// obtain child nodes
							NodeList properties = item.getChildNodes();  

							// iterate child nodes
							for (int j = 0; j < properties.getLength(); j++) {  
								// Child elements are matched by name, ignoring case, and unknown
								// names are skipped. An empty element gives an empty string,
								// except products_qty, which gets "0" so later integer parsing of
								// stock works.
								Node property = properties.item(j);  
								String name = property.getNodeName();  
								if (name.equalsIgnoreCase("object_type"))
								{
									if (!property.hasChildNodes())
									{
										prod.set_object_type("");
									}
									else
									{
										prod.set_object_type(property.getFirstChild().getNodeValue());
									}

								}
								else if (name.equalsIgnoreCase("name"))
								{
									if (!property.hasChildNodes())
									{
										prod.set_name("");
									}
									else
									{
										prod.set_name(property.getFirstChild().getNodeValue());
									}

								}

								else if (name.equalsIgnoreCase("category_id"))
								{
									if (!property.hasChildNodes())
									{
										prod.set_category_id("");
									}
									else
									{
										prod.set_category_id(property.getFirstChild().getNodeValue());
									}

								}
								else if (name.equalsIgnoreCase("products_id"))
								{
									if (!property.hasChildNodes())
									{
										prod.set_products_id("");
									}
									else
									{
										prod.set_products_id(property.getFirstChild().getNodeValue());
									}

								}
								else if (name.equalsIgnoreCase("products_model"))
								{
									if (!property.hasChildNodes())
									{
										prod.set_products_model("");
									}
									else
									{
										prod.set_products_model(property.getFirstChild().getNodeValue());
									}

								}
								else if (name.equalsIgnoreCase("products_qty"))
								{
									if (!property.hasChildNodes())
									{
										prod.set_products_qty("0");
									}
									else
									{
										prod.set_products_qty(property.getFirstChild().getNodeValue());
									}

								}
								else if (name.equalsIgnoreCase("products_price"))
								{
									if (!property.hasChildNodes())
									{
										prod.set_products_price("");
									}
									else
									{
										prod.set_products_price(property.getFirstChild().getNodeValue());
									}

								}
								else if (name.equalsIgnoreCase("products_price_offer"))
								{
									if (!property.hasChildNodes())
									{
										prod.set_products_price_offer("");
									}
									else
									{
										prod.set_products_price_offer(property.getFirstChild().getNodeValue());
									}

								}
								else if (name.equalsIgnoreCase("products_price_without_taxs"))
								{
									if (!property.hasChildNodes())
									{
										prod.set_products_price_without_taxs("");
									}
									else
									{
										prod.set_products_price_without_taxs(property.getFirstChild().getNodeValue());
									}

								}
								else if (name.equalsIgnoreCase("products_image"))
								{
									if (!property.hasChildNodes())
									{
										prod.set_products_image(0, "");
									}
									else
									{
										//controlar cualsevol caracter extraño (ñ, etc...)
										try {

											// The image address gets the same character quoting as
											// in AddTask; on failure the image is left unset and a
											// toast is requested.
											URL url2 = new URL(property.getFirstChild().getNodeValue());
											URI uri = null;
											try {
												uri = new URI(url2.getProtocol(), url2.getUserInfo(), url2.getHost(), url2.getPort(), url2.getPath(), url2.getQuery(), url2.getRef());
												prod.set_products_image(0, uri.toURL().toString());
											} catch (URISyntaxException e) {
												funcions.cridar_toast("uri_error");
												e.printStackTrace();
											}      
										} catch (MalformedURLException e) {
											funcions.cridar_toast("uri_error");
											e.printStackTrace();
										}
									}

								}
								else if (name.equalsIgnoreCase("is_new"))
								{
									if (!property.hasChildNodes())
									{
										prod.set_is_new("");
									}
									else
									{
										prod.set_is_new(property.getFirstChild().getNodeValue());
									}

								}  
								else if (name.equalsIgnoreCase("is_offer"))
								{
									if (!property.hasChildNodes())
									{
										prod.set_is_offer("");
									}
									else
									{
										prod.set_is_offer(property.getFirstChild().getNodeValue());
									}

								}  
							} 
							productes.add(prod);
						} 
					}
					else
					{
						validacio = "no_element_borrat";
					}
				}
			}

			return null;
		}

		protected void onProgressUpdate(Void unused) {
			// aqui pots afegir més informació. No la farem servir en aquest exemple.
		}

		@Override
		protected void onPostExecute(Void voids) {
			//actualitzem la llista de productes del carrito (productes_carrito), per si hi ha algun producte que ja no existeix (borrat). Una vegada actualitzada, l'adapter es tornarà a cridar i presentarà els productes no borrats.
			if (validacio.equals("no")) { pd.dismiss(); funcions.cridar_toast("xml_error"); return; }

			// For each cart product the reply is searched by id, and the found ones are collected
			// in cart order into productes_conservats.
			List<Product> productes_conservats = new ArrayList<Product>();

			//recorrem els dos arrays de productes (productes_carrito i productes)
			for(int i = 0; i < productes_carrito.size(); i++)
			{
				boolean trobat = false;
				int x = 0;
				for (x = 0; x < productes.size() && !trobat; x++)
				{
					if(productes_carrito.get(i).get_products_id().equals(productes.get(x).get_products_id()))
					{
						trobat = true;
					}
				}

				if (!trobat) //no ha trobat el producte => ja no existeix al web
				{
					SharedPreferences sharedPreferences = getSharedPreferences("Shared", MODE_PRIVATE);
					SharedPreferences.Editor editor = sharedPreferences.edit();

					//desplacem els productes següents per omplir el 'gap' deixat (al carrito, el producte és després dels ja conservats)
					for (int j = productes_conservats.size(); j < Carrito.get_num_files()-1; j++)
					{
						// Missing product: cart product i now sits in Carrito at index
						// productes_conservats.size(), since each earlier missing one was already
						// removed. Rows from there on shift down one slot in preferences, then the
						// last slot is removed. Example: cart A,B,C with B missing; B is at index
						// 1, C moves to slot 1, slot 2 is deleted.
						editor.putString("Product_ID" + j, Carrito.get_producte(j+1).get_products_id());
						editor.putString("Product_name" + j, Carrito.get_producte(j+1).get_name());
						editor.putString("Product_image" + j, Carrito.get_producte(j+1).get_products_image(0));
						editor.putString("Product_price" + j, Carrito.get_producte(j+1).get_products_price());
						editor.putString("Product_stock" + j, Carrito.get_producte(j+1).get_products_qty());
						editor.putString("Product_pes" + j, Carrito.get_producte(j+1).get_products_weight());
						editor.putString("Product_distribuidor" + j, Carrito.get_producte(j+1).get_products_prov());
						editor.putInt("Num_prods_carrito" + j, Carrito.get_producte(j+1).get_num_prods_carrito());
					}
					editor.remove("Product_ID" + (Carrito.get_num_files()-1));
					editor.remove("Product_name" + (Carrito.get_num_files()-1));
					editor.remove("Product_image" + (Carrito.get_num_files()-1));
					editor.remove("Product_price" + (Carrito.get_num_files()-1));
					editor.remove("Product_stock" + (Carrito.get_num_files()-1));
					editor.remove("Product_pes" + (Carrito.get_num_files()-1));
					editor.remove("Product_distribuidor" + (Carrito.get_num_files()-1));
					editor.remove("Num_prods_carrito" + (Carrito.get_num_files()-1));

					Carrito.eliminar_producte(productes_conservats.size());
					editor.putInt("Num_files", Carrito.get_num_files());
					editor.putInt("Num_productes", Carrito.get_num_productes());
					editor.commit();

					error = "true";
				}
				else
				{
					// The inner loop increments x once more after the match, so the matching
					// product is at x - 1.
					productes_conservats.add(productes.get(x-1));
				}
			}

			// The old list is emptied and the field now points at the kept products, one per cart
			// product when nothing was dropped.
			productes.clear();  //esborrem array abans del relleno
			productes = productes_conservats; //assignem noves dades

			//si existeixen tots els productes
			if (!error.equals("true"))
			{
				boolean stock_insuficient = false;

				for(int i = 0; i < productes_carrito.size(); i++)
				{
					// Reached only when nothing was dropped, so productes and productes_carrito
					// have the same length and order; index i refers to the same product in both
					// and in Carrito.
					Carrito.get_producte(i).set_products_qty(productes.get(i).get_products_qty());

					// When is_offer is "1", the offer price replaces the price in both Carrito and
					// the local list; otherwise the regular price is used.
					if (productes.get(i).get_is_offer().equals("1"))
					{
						Carrito.get_producte(i).set_products_price(productes.get(i).get_products_price_offer());
						productes_carrito.get(i).set_products_price(productes.get(i).get_products_price_offer());
					}
					else
					{
						Carrito.get_producte(i).set_products_price(productes.get(i).get_products_price());
						productes_carrito.get(i).set_products_price(productes.get(i).get_products_price());
					}
					//actualitzem també el stock a la llista local
					productes_carrito.get(i).set_products_qty(productes.get(i).get_products_qty());

					//BASE DE DADES SHARED PREFERENCES (només actualitzem el stock i el preu)
					SharedPreferences sharedPreferences = getSharedPreferences("Shared", MODE_PRIVATE);
					SharedPreferences.Editor editor = sharedPreferences.edit();
					editor.putString("Product_stock" + i, Carrito.get_producte(i).get_products_qty());
					editor.putString("Product_price" + i, Carrito.get_producte(i).get_products_price());
					editor.commit();

					// Units above the fresh stock do not stop checkout; they only bring up the
					// confirmation dialog below.
					if (productes_carrito.get(i).get_num_prods_carrito() > Integer.parseInt(productes_carrito.get(i).get_products_qty()))
					{
						stock_insuficient = true;
					}
				}

				String prods_IDs_cad = "";
				// Builds id_units pairs joined by hyphens for the checkout address: id 12 with 3
				// units and id 40 with 1 give "12_3-40_1".
				for(int i = 0; i < productes_carrito.size(); i++)
				{
					prods_IDs_cad += productes_carrito.get(i).get_products_id();
					prods_IDs_cad += "_";
					prods_IDs_cad += productes_carrito.get(i).get_num_prods_carrito();
					prods_IDs_cad += "-";
				}

				Carrito.set_productes(prods_IDs_cad.substring(0, prods_IDs_cad.length()-1));

				if(stock_insuficient)
				{
					pd.dismiss();

					// Confirmation dialog: accepting goes on to the same login or checkout step as
					// the normal path; cancelling restarts the cart with a toast.
					dlg2 = new Dialog(Llistat_prod_carrito.this);
					dlg2.requestWindowFeature(Window.FEATURE_NO_TITLE);
					dlg2.setContentView(R.layout.confirmar_complet);

					Typeface tf2 = Typeface.createFromAsset(getApplicationContext().getAssets(), "fonts/Roboto-Regular.ttf");
					Typeface tf = Typeface.createFromAsset(getApplicationContext().getAssets(), "fonts/Roboto-Bold.ttf");

					TextView tit = (TextView) dlg2.findViewById(R.id.text_titol_alert);		
					ImageView ic_tit = (ImageView) dlg2.findViewById(R.id.image_alert);


					ic_tit.setImageResource(R.drawable.hud_alerta);
					tit.setTypeface(tf2);
					tit.setText(R.string.alerta_sense_stock);

					dlg2.show();

					TextView text = (TextView) dlg2.findViewById(R.id.seguro_confirmar);
					Button baceptar = (Button) dlg2.findViewById(R.id.b_confirmar);
					Button bcancelar = (Button) dlg2.findViewById(R.id.b_cancelar);
					baceptar.setTypeface(tf);
					bcancelar.setTypeface(tf);
					text.setTypeface(tf);

					text.setText(getText(R.string.mis_stock));

					baceptar.setOnClickListener(new android.view.View.OnClickListener() {

						public void onClick(View v) {
							if (!funcions.checkInternetConnection())
							{
								funcions.cridar_toast("no_internet");
							}
							else
							{
								dlg2.dismiss();
								// A null username means nobody is logged in, so the login screen
								// opens instead of checkout.
								if (Globals.getUsername() == null)
								{
									Intent intent = new Intent();
									intent.setComponent(new ComponentName(Llistat_prod_carrito.this, Loguin.class));
									startActivity(intent);
									finish();
								}
								else
								{
									// Width in dp is pixels / density; below 600 the phone
									// checkout is requested, otherwise tablet=1 is appended.
									// Example: 1080 px at density 3 is 360 dp; 1600 px at density
									// 2 is 800 dp.
									Display display = getWindowManager().getDefaultDisplay();
									DisplayMetrics outMetrics = new DisplayMetrics ();
									display.getMetrics(outMetrics);

									float density  = getResources().getDisplayMetrics().density;
									float dpWidth  = outMetrics.widthPixels / density;

									//activar el checkout
									String url_enviar = "";
									//Si el larch de pantalla  inferiro a 600dp,
									if (dpWidth < 600)
									{
										// Email and password go through Uri.encode; the customer
										// id, product string and the shipping and payment codes
										// from Carrito are appended as they are.
										url_enviar = "https://store.shop.example/ws.php?function=checkoutStartAndroid" + "&email=" + Uri.encode(Globals.getMail()) + "&ID=" + Uri.encode(Globals.getPassword()) + "&cID=" + Globals.getCustomer_ID() + "&prods=" + Carrito.get_productes() + "&ship=" + Carrito.get_transport() + "&pay=" + Carrito.get_pagament();
									}
									else //si es una tablete
									{
										url_enviar = "https://store.shop.example/ws.php?function=checkoutStartAndroid" + "&email=" + Uri.encode(Globals.getMail()) + "&ID=" + Uri.encode(Globals.getPassword()) + "&cID=" + Globals.getCustomer_ID() + "&prods=" + Carrito.get_productes() + "&ship=" + Carrito.get_transport() + "&pay=" + Carrito.get_pagament() + "&tablet=1";
									}

									// The checkout web view receives the built address and a
									// title, and the cart closes.
									Intent intent = new Intent();
									intent.putExtra("url", url_enviar);
									intent.putExtra("title", getText(R.string.checkout));
									intent.setComponent(new ComponentName(Llistat_prod_carrito.this, VistaWeb_checkout.class));
									startActivity(intent);
									finish();
								}
							}
						}
					});

					// Finishing and restarting with the same intent reloads the cart from Carrito,
					// which now holds the refreshed prices and stock.
					bcancelar.setOnClickListener(new android.view.View.OnClickListener() {
						public void onClick(View v) {
							finish();
							dlg2.dismiss();
							funcions.cridar_toast("cancelar"); 
							startActivity(getIntent());
						}
					});
				}
				else
				{
					//trucar checkout
					if (Globals.getUsername() == null)
					{
						// Same login check and checkout address as in the stock dialog.
						Intent intent = new Intent();
						intent.setComponent(new ComponentName(Llistat_prod_carrito.this, Loguin.class));
						startActivity(intent);
						finish();
					}
					else
					{
						Display display = getWindowManager().getDefaultDisplay();
						DisplayMetrics outMetrics = new DisplayMetrics ();
						display.getMetrics(outMetrics);

						float density  = getResources().getDisplayMetrics().density;
						float dpWidth  = outMetrics.widthPixels / density;

						//activar el checkout
						String url_enviar = "";
						//Si el larch de pantalla  inferiro a 600dp,
						if (dpWidth < 600)
						{
							url_enviar = "https://store.shop.example/ws.php?function=checkoutStartAndroid" + "&email=" + Uri.encode(Globals.getMail()) + "&ID=" + Uri.encode(Globals.getPassword()) + "&cID=" + Globals.getCustomer_ID() + "&prods=" + Carrito.get_productes() + "&ship=" + Carrito.get_transport() + "&pay=" + Carrito.get_pagament();
						}
						else //si es una tablete
						{
							url_enviar = "https://store.shop.example/ws.php?function=checkoutStartAndroid" + "&email=" + Uri.encode(Globals.getMail()) + "&ID=" + Uri.encode(Globals.getPassword()) + "&cID=" + Globals.getCustomer_ID() + "&prods=" + Carrito.get_productes() + "&ship=" + Carrito.get_transport() + "&pay=" + Carrito.get_pagament() + "&tablet=1";
						}

						Intent intent = new Intent();
						intent.putExtra("url", url_enviar);
						intent.putExtra("title", getText(R.string.checkout));
						intent.setComponent(new ComponentName(Llistat_prod_carrito.this, VistaWeb_checkout.class));
						startActivity(intent);
						finish();
					}
					pd.dismiss();
				}
			}
			else
			{
				// At least one product was dropped: the user is told, and the restarted cart shows
				// only what remains in Carrito.
				pd.dismiss();
				funcions.cridar_toast("no_existeix_producte");

				//RECARREGAR ACTIVITY		
				startActivity(getIntent());
				finish();
			}
		}
	}
}
