/*
 * Refreshes a home-screen widget's three badges (blog, new products, offer) and their click
 * targets. On start it spawns one thread that makes a pass for each widget id in the intent: it
 * reads the last-entry timestamp and previously shown totals from the "Shared" preferences, stores
 * the current time as the new timestamp, and then, if online, asks the web service for counts
 * since the old timestamp. The XML reply's ROW fields are added to the stored totals, capped,
 * saved back and applied with a partial widget update. The counters and url are instance fields
 * reused by each pass, and the service stops itself when the thread ends.
 */
package com.calvato.android;

import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Fetches the blog, new products and offer counters from the web service
 * and updates the widget badges and click targets.
 */
public class UpdateWidgetService extends Service{

	private static final Object MY_WIDGET_UPDATE = "MY_OWN_WIDGET_UPDATE";
	private static final String LOG = "com.calvato.android";
	/**
	 * Rebuilt in each online pass from that pass's timestamp, just before the fetch.
	 */
	private URL url;
	/**
	 * The counters are instance fields, set back to "0" at the start of each widget id's pass.
	 */
	private String valid = "si";
	/**
	 * Each counter holds decimal text, because the badge code runs Integer.parseInt on it: first
	 * the server's raw count, then the capped total that is displayed and saved.
	 */
	private String valor_blog = "0";
	private String valor_offer = "0";
	private String valor_novedades = "0";
	
	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported, so the service is driven only through start intents.
		return null;
	}

	@Override
	public void onStart(Intent intent, int startId) {
		// get all widgetIds first
		Log.i(LOG, "Called");
		AppWidgetManager widgetManager =
			AppWidgetManager.getInstance(getApplicationContext());
		// These ids from the intent drive the update loop.
		int[] widgetIds =
			intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);

		ComponentName thisWidget =
						new ComponentName(getApplicationContext(), Widget_blog.class);
		// The ids from the manager are only logged and never drive the loop.
		int[] widgetIds2 = widgetManager.getAppWidgetIds(thisWidget);

		// or you can use widgetManager.getAppWidgetIds() which also return all
		// widgetIds
		Log.w(LOG, "From Intent" + String.valueOf(widgetIds.length));
		Log.w(LOG, "Direct" + String.valueOf(widgetIds2.length));

		// The fetch blocks, so the passes run on their own thread, off the main thread.
		new Thread(() -> {
		for (int widgetId : widgetIds) {
				valor_blog = valor_offer = valor_novedades = "0";
				Intent intent1 = new Intent(this, Blog.class);
				intent1.putExtra("boto","novedades");
				
				intent1.putExtra("appWidgetId",widgetId);
				
				
				// All three intents share this action and the widget id as request code, but their
				// target activities differ, so they still yield three distinct PendingIntents.
				intent1.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
				// The widget id is the request code, so each widget keeps its own PendingIntents
				// and FLAG_UPDATE_CURRENT refreshes only that widget's extras.
				PendingIntent pendingIntent1 =  PendingIntent.getActivity(this,widgetId, intent1, PendingIntent.FLAG_UPDATE_CURRENT);
				
				
				Intent intent2 = new Intent(this, Novedades.class);
				intent2.putExtra("appWidgetId",widgetId);
				intent2.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
				PendingIntent pendingIntent2 =  PendingIntent.getActivity(this,widgetId, intent2, PendingIntent.FLAG_UPDATE_CURRENT);

				Intent intent3 = new Intent(this, Fitxa_prod.class);
				intent3.putExtra("oferta_dia","si");intent3.putExtra("similars","no");
				intent3.putExtra("appWidgetId",widgetId);
				intent3.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
				PendingIntent pendingIntent3 =  PendingIntent.getActivity(this,widgetId, intent3, PendingIntent.FLAG_UPDATE_CURRENT);
				Funcions_globals funcions=new Funcions_globals(this);
				SharedPreferences settings = getSharedPreferences("Shared", MODE_PRIVATE);
				// A null value means the widget has never run, and it selects the first-run branch
				// below.
				String ultima_entrada = settings.getString("ultima_entrada", null);
				String ultima_blog = settings.getString("ultima_blog", "0");
				String ultima_offer = settings.getString("ultima_offer", "0");
				String ultima_novedades = settings.getString("ultima_novedades", "0");

				Calendar c = Calendar.getInstance();
				SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
				String formattedDate = df.format(c.getTime());
				SharedPreferences.Editor editor = null;
				// On first run the stored value is today's midnight, so the first query asks for
				// everything since the start of the day.
				if (ultima_entrada == null)
				{
					editor = settings.edit();
					ultima_entrada = formattedDate + " 00:00:00";
					editor.putString("ultima_entrada", ultima_entrada);
					editor.commit();
				}
				else
				{
					editor = settings.edit();
					Date currentTime_1 = new Date();

					CharSequence s  = DateFormat.format("yyyy-MM-dd kk:mm:ss", currentTime_1.getTime());
					// This uses the same pattern as the string s above, so a timestamp stored from
					// s parses back here.
					SimpleDateFormat formatoDelTexto = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss");


				

				try
				{
					// If parsing fails, currentTime_1 keeps the present time set when it was
					// created.
					currentTime_1 = formatoDelTexto.parse(ultima_entrada);
				} 
				catch (ParseException e)
				{
					e.printStackTrace();
				}

				Date fechaActual= new Date();

				Calendar c1 = Calendar.getInstance();
				c.setTime(fechaActual);

				fechaActual =  c1.getTime();

				// A stored timestamp at or after the present is not used for the query, and the
				// current time takes its place.
				if (currentTime_1.compareTo(fechaActual)>= 0)
				{
					ultima_entrada = s.toString();
				}

				// If the stored value is still today's first-run midnight, the query uses the
				// current time instead, so that day's counts are requested only once.
				if (ultima_entrada.equals(formattedDate+" 00:00:00"))
				{
					ultima_entrada = s.toString();
				}

				// The present time is always saved, even though the query below still uses the
				// older value, so the next run asks only for what is newer than this one.
				String ultima_entrada_actual = s.toString();
				editor.putString("ultima_entrada", ultima_entrada_actual);
				editor.commit();

			}
				// With no connection the fetch is skipped and the counters stay "0", so the badges
				// show only the stored totals.
				if (funcions.checkInternetConnection())
				{
				try {
					// The multi-argument URI constructor quotes illegal characters, so the space
					// inside the timestamp is sent as %20.
					url = new URI("http","store.example","/ws.php", "function=init&date="+ultima_entrada+"&android=1", null).toURL();
				} catch (URISyntaxException e1) {

					e1.printStackTrace();
				} catch (MalformedURLException e1) {
					e1.printStackTrace();
				}
				String s = funcions.getXML(url.toString());
				// An empty response or an unparseable document leaves every counter at "0".
				if (s == null){
					valid ="no";
				}
				else{
					Document doc = funcions.XMLfromString(s);

					if (doc == null){
						valid ="no";
					}
					else{
						// Every ROW is scanned, and a later row overwrites an earlier one for the
						// same field. A field with no child text counts as "0".
						NodeList nl = doc.getElementsByTagName("ROW");

						valid ="si";

						if (nl.getLength() !=0){

							for (int i =0; i<nl.getLength();i++){
								Node fila = nl.item(i);

								NodeList camps = fila.getChildNodes();
								for (int n =0; n<camps.getLength();n++){
									Node camp = camps.item(n);

									String nom = camp.getNodeName();



									if (nom.equalsIgnoreCase("blog")){
										 
										if (!camp.hasChildNodes()) {

											valor_blog = "0";
										}
										else{
											valor_blog = camp.getFirstChild().getNodeValue();
										}

									}
									else if(nom.equalsIgnoreCase("new_products")){
										if (!camp.hasChildNodes()) {

											valor_novedades = "0";
										}
										else{
											valor_novedades = camp.getFirstChild().getNodeValue();
										}



									}


									else if(nom.equalsIgnoreCase("offer")){
										if (!camp.hasChildNodes()) {

											valor_offer = "0";
										}
										else{
											valor_offer = camp.getFirstChild().getNodeValue();
										}

									}
								}
							}
						}


					}
				}
				}
				RemoteViews remoteViews = new RemoteViews(getPackageName(),R.layout.widget_blog);


				// The stored value is the total shown last time, so new counts add onto it from
				// run to run. The badge is hidden only when both numbers are zero or less.
				if (Integer.parseInt(valor_blog) <= 0 && Integer.parseInt(ultima_blog) <= 0){
					remoteViews.setViewVisibility(R.id.notif_blog,View.GONE);
				}

				else{
					// Capped at 15. For example, 9 + 7 shows "15", while 9 + 5 shows "14".
					if (Integer.parseInt(valor_blog) + Integer.parseInt(ultima_blog) >= 15){
						valor_blog = "15";
					}
					else{
						valor_blog = Integer.valueOf(Integer.parseInt(valor_blog) + Integer.parseInt(ultima_blog)).toString();
					}
					
					remoteViews.setTextViewText(R.id.notif_blog, String.valueOf(valor_blog));
					remoteViews.setViewVisibility(R.id.notif_blog,View.VISIBLE);

				}

				
				
				
				if (Integer.parseInt(valor_offer) <= 0 && Integer.parseInt(ultima_offer) <= 0){
					remoteViews.setViewVisibility(R.id.notif_oferta,View.GONE);
				}

				else{
					// Any sum of 1 or more shows "1". For example, 3 + 0 and 0 + 1 both display
					// "1".
					if (Integer.parseInt(valor_offer) + Integer.parseInt(ultima_offer) >= 1){
						valor_offer = "1";
					}
					else{
						valor_offer = Integer.valueOf(Integer.parseInt(valor_offer) + Integer.parseInt(ultima_offer)).toString();
					}
					
					remoteViews.setTextViewText(R.id.notif_oferta, String.valueOf(valor_offer));
					remoteViews.setViewVisibility(R.id.notif_oferta,View.VISIBLE);

				}
			
				if (Integer.parseInt(valor_novedades) <= 0 && Integer.parseInt(ultima_novedades) <= 0){
					remoteViews.setViewVisibility(R.id.notif_novedades,View.GONE);
				}

				else{
					// Capped at 50. For example, 30 + 25 shows "50", while 30 + 10 shows "40".
					if (Integer.parseInt(valor_novedades) + Integer.parseInt(ultima_novedades)>= 50){
						valor_novedades = "50";
					}
					else{
						valor_novedades = Integer.valueOf(Integer.parseInt(valor_novedades) + Integer.parseInt(ultima_novedades)).toString();
					}
					
					remoteViews.setTextViewText(R.id.notif_novedades, String.valueOf(valor_novedades));
					remoteViews.setViewVisibility(R.id.notif_novedades,View.VISIBLE);

				}
				
				// The displayed totals become the next run's starting values. When a badge is
				// hidden, its raw count, such as "0", is saved instead.
				editor =settings.edit();
				editor.putString("ultima_blog",valor_blog );
				editor.putString("ultima_offer",valor_offer );
				editor.putString("ultima_novedades",valor_novedades );
				editor.commit();
				
			
			
				remoteViews.setOnClickPendingIntent(R.id.wid_im_blog, pendingIntent1);
				remoteViews.setOnClickPendingIntent(R.id.wid_im_nov, pendingIntent2);
				remoteViews.setOnClickPendingIntent(R.id.wid_im_offer, pendingIntent3);
				// A partial update merges these changes into the widget's current views instead of
				// replacing its whole layout.
				widgetManager.partiallyUpdateAppWidget(widgetId, remoteViews);

		}

		// The service stops once its thread has made one pass.
		stopSelf();
		}).start();
		// This runs at once, while the worker thread may still be fetching.
		super.onStart(intent, startId);
	}



}
