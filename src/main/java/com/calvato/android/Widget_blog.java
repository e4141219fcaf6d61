/*
 * Runs a home-screen widget that shows shortcut icons plus three badge counts taken from a web
 * service. onUpdate wires each icon to an activity for every widget id and starts a background
 * task. onReceive starts the same task when an intent with action "update" arrives and a
 * connection is available. The task reads the last check time and the stored counts from the
 * "Shared" preferences, then sends that time to the service. Back on the main thread it adds the
 * returned counts to the stored ones, caps them, saves them and pushes the badges to every
 * instance of this widget.
 */
package com.calvato.android;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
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

public class Widget_blog extends AppWidgetProvider {

	private static final Object MY_WIDGET_UPDATE = "MY_OWN_WIDGET_UPDATE"; 
	private static final String LOG = "com.calvato.android cridat";
	
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {

		final int N = appWidgetIds.length;
		Log.w(LOG,"onUpdate method called");

		// Perform this loop procedure for each App Widget that belongs to this
		// provider
		for (int i=0; i<N; i++) {
			int appWidgetId = appWidgetIds[i];

			// Set onClickPendingIntent
			Intent intent0 = new Intent(context, Splash.class);
			// Request code 0 is shared by every widget instance, and since this intent carries no
			// per-widget extras, one PendingIntent serves all of them.
			PendingIntent pendingIntent0 = PendingIntent.getActivity(context, 0, intent0,
					PendingIntent.FLAG_UPDATE_CURRENT);
			
			Intent intent = new Intent(context, Blog.class);
			intent.putExtra("boto", "novedades");
			intent.putExtra("appWidgetId", appWidgetId);
			intent.setAction("update");
			// Using the widget id as request code keeps a separate PendingIntent per widget, so
			// FLAG_UPDATE_CURRENT does not overwrite another widget's appWidgetId extra. The three
			// intents share that code but target different classes, so they stay distinct.
			PendingIntent pendingIntent = PendingIntent.getActivity(context, appWidgetId, intent,
					PendingIntent.FLAG_UPDATE_CURRENT);

			Intent intent2 = new Intent(context, Novedades.class);
			intent2.putExtra("appWidgetId", appWidgetId);
			intent2.setAction("update");
			PendingIntent pendingIntent2 = PendingIntent.getActivity(context, appWidgetId, intent2,
					PendingIntent.FLAG_UPDATE_CURRENT);

			Intent intent3 = new Intent(context, Fitxa_prod.class);
			intent3.putExtra("oferta_dia", "si");
			intent3.putExtra("similars", "no");
			intent3.putExtra("appWidgetId", appWidgetId);
			intent3.setAction("update");
			PendingIntent pendingIntent3 = PendingIntent.getActivity(context, appWidgetId, intent3,
					PendingIntent.FLAG_UPDATE_CURRENT);
			
			RemoteViews views = new RemoteViews(context.getPackageName(),
					R.layout.widget_blog);
			views.setOnClickPendingIntent(R.id.logowidget, pendingIntent0);
			views.setOnClickPendingIntent(R.id.wid_im_blog, pendingIntent);
			views.setOnClickPendingIntent(R.id.wid_im_nov, pendingIntent2);
			views.setOnClickPendingIntent(R.id.wid_im_offer, pendingIntent3);
			
			// The task is started once per widget id, and each run updates every instance, so with
			// N widgets the service is queried N times.
			Funcions_globals funcionsG = new Funcions_globals(context);
			if(funcionsG.checkInternetConnection()){
					async_actualitzar_widget aw = new async_actualitzar_widget();
					aw.execute(context);
			}
			
			// This full update carries only the click handlers, so the badges show the layout's
			// own state until the task's partial update fills them in.
			appWidgetManager.updateAppWidget(appWidgetId, views);
		}
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
	    // The base call is what routes the standard widget broadcasts to onUpdate; the code below
	    // adds handling for the "update" action on top of it.
	    super.onReceive(context, intent);
	   
	    Log.e("RECEIVE","Comencem onReceive");
	    Funcions_globals funcionsG = new Funcions_globals(context);
		if(funcionsG.checkInternetConnection()){
	    if (intent.getAction().equals("update")) {
	    	async_actualitzar_widget aw = new async_actualitzar_widget();
			aw.execute(context);
	    }}
	    Log.e("RECEIVE","Tanquem onReceive");
	}
	
	/**
	 * Fetches over the network in doInBackground, off the main thread, then touches the widget and
	 * preferences in onPostExecute on the main thread. The fields below carry results between the
	 * two.
	 */
	class async_actualitzar_widget extends AsyncTask<Context, Void, Void>{

		/**
		 * ultima_* hold the counts saved by the previous run, and valid decides whether
		 * onPostExecute updates anything.
		 */
		private String ultima_blog, ultima_offer, ultima_novedades, valid="si";
		/**
		 * Counts parsed from the response; each stays "0" when the response lacks that field. All
		 * of these must be integer strings, because onPostExecute passes them to Integer.parseInt.
		 */
		private String valor_blog="0", valor_offer="0", valor_novedades="0";
		private Context context;
		private URL url;
		private RemoteViews views;

		@Override
		protected Void doInBackground(Context... arg) {
			Log.w(LOG,"Entrem a doInBackground");
			context = arg[0];
			Funcions_globals funcionsG = new Funcions_globals(context);
			SharedPreferences settings = context.getSharedPreferences("Shared", Context.MODE_PRIVATE);
			// ultima_entrada is the timestamp sent to the service; null means no earlier run has
			// stored one.
			String ultima_entrada = settings.getString("ultima_entrada", null);
			ultima_blog = settings.getString("ultima_blog","0");
			ultima_offer = settings.getString("ultima_offer","0");
			ultima_novedades = settings.getString("ultima_novedades","0");

			Calendar c2 = Calendar.getInstance();
			SimpleDateFormat df2 = new SimpleDateFormat("yyyy-MM-dd");
			String formattedDate2 = df2.format(c2.getTime());
		
					// On a first run, today's date followed by 00:00:00 is both stored and used
					// for the query.
					if(ultima_entrada==null){
						SharedPreferences.Editor editor = settings.edit();
						ultima_entrada = formattedDate2 + " 00:00:00";
						editor.putString("ultima_entrada", ultima_entrada);
						editor.commit();
					}else{
						SharedPreferences.Editor editor = settings.edit();
						Date ahora = new Date();
						// s is the current time in the stored format and becomes the saved
						// timestamp for the next run.
						CharSequence s = DateFormat.format("yyyy-MM-dd kk:mm:ss", ahora.getTime());
						SimpleDateFormat formatoDelTexto = new SimpleDateFormat(
							"yyyy-MM-dd kk:mm:ss");

						try {
							// If parsing fails, ahora keeps the time taken just above.
							ahora = formatoDelTexto.parse(ultima_entrada);
						} catch (ParseException e) {
							e.printStackTrace();
						}
						
						Date fechaActual = new Date();
						Calendar c1 = Calendar.getInstance();
						c2.setTime(fechaActual);
						fechaActual = c1.getTime();

						// A stored time at or after the current moment is replaced by the current
						// time, so the query is never sent with a future time.
						if (ahora.compareTo(fechaActual) >= 0)
							ultima_entrada = s.toString();

						if (ultima_entrada.equals(formattedDate2+" 00:00:00")) // --> Entramos por primera vez
							ultima_entrada = s.toString();

						// data actual, la guardarem en SharedPreferences.
						String text = s.toString();
						// In the remaining case the query keeps the previous run's timestamp while
						// the current time is saved for the next run, so each run asks about the
						// span since the run before.
						editor.putString("ultima_entrada", text);
						editor.commit();
					}

			
				
				    if(funcionsG.checkInternetConnection()){
					try {
						// The multi-argument URI constructor quotes characters that are illegal in
						// a query, such as the space inside the timestamp, before toURL is called.
						url = new URI("http","store.shop.example","/ws.php","function=init&date="+ultima_entrada+"&android=1",null).toURL();
					} catch (URISyntaxException e1) {
						e1.printStackTrace();
					} catch (MalformedURLException e1) {
						e1.printStackTrace();
					}
				
					String xml_arrivo = funcionsG.getXML(url.toString());
					Document doc = null;
					
					if(xml_arrivo==null){
						valid="no";
					}else{
						doc = funcionsG.XMLfromString(xml_arrivo);
					
				if(doc==null){
					valid="no";
				}else{
					// Inside each ROW, child elements named blog, new_products or offer (compared
					// ignoring case) supply a count. With several ROWs the last value seen wins,
					// and an empty element counts as "0".
					NodeList nodes = doc.getElementsByTagName("ROW");
					valid="si";

					if (nodes.getLength()!=0){
			 
						for(int i = 0; i<nodes.getLength();i++){
						
							Node node = nodes.item(i);
							NodeList fields = node.getChildNodes();
						
							for (int j = 0; j < fields.getLength(); j++){
							Node field = fields.item(j);
							String name = field.getNodeName();
						
							if(name.equalsIgnoreCase("blog")){
								
								if(!field.hasChildNodes()){
									    valor_blog = "0";
									}else{
									    valor_blog = field.getFirstChild().getNodeValue();
									}
							}else if(name.equalsIgnoreCase("new_products")){
	
								if(!field.hasChildNodes()){
									    valor_novedades = "0";
									}else{
									    valor_novedades = field.getFirstChild().getNodeValue();
									}
							}else if(name.equalsIgnoreCase("offer")){

								if(!field.hasChildNodes()){
									    valor_offer = "0";
									}else{
									    valor_offer = field.getFirstChild().getNodeValue();
									}
							} 
							}
							
						}
						
					}
		        }}
					valid="si";
				}else{
		        	valid = "no";
		        }
				Log.w(LOG,"Sortim a doInBackground");
		        return null;
			
		}
		
		protected void onProgressUpdate(Void progress) {
			
		}

		@Override
		protected void onPostExecute(Void result) {

			Log.w(LOG,"Entrem a onPostExecute");
			// Badges and stored counts are changed only when valid is not "no".
			if(!valid.equals("no")){

				AppWidgetManager appMonitor = AppWidgetManager.getInstance(context);
				views = new RemoteViews(context.getPackageName(),
						R.layout.widget_blog);
				// A badge is hidden only when both the new and the stored count are zero or less.
				// Otherwise it shows their sum capped at 15; for example, 4 new plus 13 stored
				// gives 17, which is shown as 15.
				if((Integer.parseInt(valor_blog)<=0)&&(Integer.parseInt(ultima_blog)<=0)){
        			views.setViewVisibility(R.id.notif_blog, View.GONE);
        		}else{
        			if((Integer.parseInt(valor_blog)+Integer.parseInt(ultima_blog)>=15)){
        				valor_blog = "15";
        			}else{
        				Integer suma = Integer.parseInt(valor_blog) + Integer.parseInt(ultima_blog);
        				valor_blog = suma.toString();
        			}
        			views.setTextViewText(R.id.notif_blog, String.valueOf(valor_blog));
        			views.setViewVisibility(R.id.notif_blog, View.VISIBLE);
        		}
				if((Integer.parseInt(valor_offer)<=0)&&(Integer.parseInt(ultima_offer)<=0)){
        			views.setViewVisibility(R.id.notif_oferta, View.GONE);
        		}else{
        			// The offer badge is capped at 1, so any positive total shows as 1.
        			if((Integer.parseInt(valor_offer)+Integer.parseInt(ultima_offer)>=1)){
        				valor_offer = "1";
        			}else{
        				Integer suma = Integer.parseInt(valor_offer) + Integer.parseInt(ultima_offer);
        				valor_offer = suma.toString();
        			}
        			views.setTextViewText(R.id.notif_oferta, String.valueOf(valor_offer));
        			views.setViewVisibility(R.id.notif_oferta, View.VISIBLE);
        		}
				if((Integer.parseInt(valor_novedades)<=0)&&(Integer.parseInt(ultima_novedades)<=0)){
        			views.setViewVisibility(R.id.notif_novedades, View.GONE);
        		}else{
        			// New products are capped at 50; for example, 30 new plus 25 stored shows 50.
        			if((Integer.parseInt(valor_novedades)+Integer.parseInt(ultima_novedades)>=50)){
        				valor_novedades = "50";
        			}else{
        				Integer suma = Integer.parseInt(valor_novedades) + Integer.parseInt(ultima_novedades);
        				valor_novedades = suma.toString();
        			}
        			views.setTextViewText(R.id.notif_novedades, String.valueOf(valor_novedades));
        			views.setViewVisibility(R.id.notif_novedades, View.VISIBLE);
        		}

				// The capped totals are saved as the stored counts, so the next run adds its new
				// counts on top of them. Nothing in this class lowers them.
				SharedPreferences settings = context.getSharedPreferences("Shared", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();
				editor.putString("ultima_blog", valor_blog);
				editor.putString("ultima_offer", valor_offer);
				editor.putString("ultima_novedades", valor_novedades);
		        editor.commit();

				ComponentName watchWidget = new ComponentName(context, Widget_blog.class);
				// partiallyUpdateAppWidget merges these badge changes into the existing views of
				// every instance of this provider, which keeps the click handlers set in onUpdate.
				appMonitor.partiallyUpdateAppWidget(appMonitor.getAppWidgetIds(watchWidget), views);
				
			}
			Log.w(LOG,"Sortim de onPostExecute");
		}
	}
}
