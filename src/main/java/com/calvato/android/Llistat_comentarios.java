/*
 * Lists the reviews of one product, whose id arrives as the products_id extra. onCreate builds the
 * review service URL and starts AddTask, which downloads XML off the main thread, turns each ROW
 * element into a Comentario in the shared comentarios list and records the outcome in validacio.
 * onPostExecute then either copies the list into four parallel arrays for ImageAdapter or shows an
 * error toast, and it closes the progress dialog opened in onPreExecute. Leaving the screen or
 * cancelling the dialog during the download cancels the task and finishes the activity.
 */
package com.calvato.android;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageView;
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

public class Llistat_comentarios extends Activity {

	private Funcions_globals funcions=new Funcions_globals(this);
	/**
	 * Written in doInBackground and read in onPostExecute, which AsyncTask runs afterwards on the
	 * main thread.
	 */
	private List<Comentario> comentarios = new ArrayList<Comentario>(); 
	/**
	 * Outcome code: si when at least one ROW was found, no when download or parsing returned null,
	 * and no_items when the document had no ROW.
	 */
	private String validacio;
	private ProgressDialog pd;
    private AddTask task;
	private URL url;
    private String products_id;

    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.comentarios);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titol_personalitzat);

        TextView tv = (TextView) findViewById(R.id.text_titol);
        Typeface tf_regular = Typeface.createFromAsset(this.getApplicationContext() .getAssets(), "fonts/Roboto-Regular.ttf");
        tv.setTypeface(tf_regular);
        String s = (String) getText(R.string.valoracio);
        tv.setText(s.toUpperCase());
        
		// Obtiene el tracker y activa Google Analytics
	    Tracker mTracker;
	    mTracker = ((Globals)getApplication()).getTracker(
	    Globals.TrackerName.APP_TRACKER);
		mTracker.setScreenName(getText(R.string.comentarios).toString());
		mTracker.enableAdvertisingIdCollection(true);
		mTracker.send(new HitBuilders.AppViewBuilder().build());
		
        ImageView im = (ImageView) findViewById(R.id.image_titol);
        im.setImageResource(R.drawable.icon_title);
        
        // Obtenim el products_id
        Bundle b = this.getIntent().getExtras();
        // The launching intent must carry extras. The id is kept in a field because the refresh
        // menu item forwards it to the new instance.
        products_id=b.getString("products_id");
        
        // URL del servei de comentaris
		try {
			// This scheme/authority/path/query/fragment constructor percent-encodes characters not
			// allowed in a query. For products_id 42 the query becomes
			// function=getReviews&products_id=42, while a space in the id would become %20.
			URI uri1 = new URI("http", "store.example", "/ws.php", "function=getReviews&products_id=" + products_id, null);
			url = uri1.toURL();
		} catch (URISyntaxException e1) {
			funcions.cridar_toast("uri_error");
			e1.printStackTrace();
		} catch (MalformedURLException e) {
			funcions.cridar_toast("uri_error");
			e.printStackTrace();
		}
		
		// Llencem la tasca de baixada
		task = new AddTask();
		// execute() calls onPreExecute synchronously on this thread, so pd already exists before
		// onPause can inspect the task.
		task.execute();
		
    }
    
	// Es crida quan l'aplicacio perd el focus
	@Override
	protected void onPause() {
		// A task that is pending or running has its dialog dismissed, is cancelled with
		// interruption, and the activity finishes; a finished task leaves the screen as it is.
		if (task != null) {
            if (task.getStatus() != AsyncTask.Status.FINISHED){
                // Amaguem el dialeg de progres
            	pd.dismiss();
                // Cancelem la tasca en background
            	task.cancel(true);
                finish();
            }
        }
		super.onPause();
    }
    
    // inner class, encarrega de descarregar les dades del servidor
    class AddTask extends AsyncTask<Void,Integer,Void> {
    	protected void onPreExecute() {
            // pd es un progressDialog private
    		pd = new MyColorDialog.Builder(Llistat_comentarios.this, R.style.RedAlertDialogTheme).setMessage(getText(R.string.cargando)).create();
            pd.setCancelable(true);
            pd.setCanceledOnTouchOutside(false);
            pd.setOnCancelListener(new PgDialogCancelListener());
            pd.show();
        }

    	protected Void doInBackground(Void... unused) {
    		// funcions de descarrega de dades
    		// 1- Obtenim l'XML
    		String xml = funcions.getXML(url.toString());

    		// A null XML string and a null Document both map to no; only a parsed document reaches
    		// the ROW scan.
    		if (xml==null){
    			validacio="no";
    		}
    		else
    		{
    			//2- Obtenim l'ELEMENT Document a partir de l'XML utilitzant les funcions de XMLfromString()
    			Document doc =funcions.XMLfromString(xml);

    			if (doc==null){
    				validacio="no";
    			}
    			else {

    				validacio="si";

    				//3- Ara agafem els valors que volem 
    				NodeList nl = doc.getElementsByTagName("ROW");
    				if (nl.getLength()!=0){
    					// Each ROW yields one Comentario. Child nodes are matched by name ignoring
    					// case, so whitespace text nodes and unknown tags are skipped, and a
    					// repeated tag overwrites the earlier value.
    					for (int i = 0 ; i < nl.getLength(); i++) {
    						Comentario comentario= new Comentario();
    						Node n = nl.item(i);
    						//cridem les diferents variables que volem passar al processament
    						NodeList variables = n.getChildNodes();
    						for (int x = 0 ; x < variables.getLength(); x++) {
    							Node var = variables.item(x);
    							String variable = var.getNodeName();

    							if (variable.equalsIgnoreCase("object_type")){
    								// An element with no children, such as <name/>, gives an empty
    								// string. Otherwise only the first child's value is kept, so
    								// text split across several child nodes keeps just its first
    								// piece.
    								if (!var.hasChildNodes()){
    									comentario.set_object_type("");
    								}
    								else
    								{
    									comentario.set_object_type(var.getFirstChild().getNodeValue());
    								}
								}
								else if (variable.equalsIgnoreCase("name")){
    								if (!var.hasChildNodes()){
    									comentario.set_name("");
    								}
    								else
    								{
    									comentario.set_name(var.getFirstChild().getNodeValue());
    								}
    							}
    							else if (variable.equalsIgnoreCase("date")){
    								if (!var.hasChildNodes()){
    									comentario.set_date("");
    								}
    								else
    								{
    									comentario.set_date(var.getFirstChild().getNodeValue());
    								}
    							}
    							else if (variable.equalsIgnoreCase("rating")){
    								if (!var.hasChildNodes()){
    									comentario.set_rating("");
    								}
    								else
    								{
    									comentario.set_rating(var.getFirstChild().getNodeValue());
    								}
    							}
    							else if (variable.equalsIgnoreCase("comment")){
    								if (!var.hasChildNodes()){
    									comentario.set_comment("");
    								}
    								else
    								{
    									comentario.set_comment(var.getFirstChild().getNodeValue());
    								}
    							}
    						}
    						// Added even when none of the expected tags were present in the ROW.
    						comentarios.add(comentario);
    					}
    				}
    				else 
    				{
    					// Replaces the si set above when the document has no ROW at all;
    					// onPostExecute reports this case with the no_element toast.
    					validacio="no_items";
    				}
    			}
    		}
			return null;
    	}

    	protected void onProgressUpdate(Void unused) {
        }

        protected void onPostExecute(Void void1) {  

        	if (validacio.equals("si")){
        		// The arrays share indexes with comentarios, so list position i shows the i-th ROW
        		// in document order.
        		String name[] = new String[comentarios.size()];
        		String data[] = new String[comentarios.size()];
        		String rating[] = new String[comentarios.size()];
        		String comment[] = new String[comentarios.size()];
        		for (int i = 0 ; i < comentarios.size(); i++) {
        			name[i]=comentarios.get(i).get_name();
        			data[i]=comentarios.get(i).get_date();
        			rating[i]=comentarios.get(i).get_rating();
        			comment[i]=comentarios.get(i).get_comment();
        		}
        		ListView listView = (ListView) findViewById(R.id.llistat_comentarios);
        		listView.setAdapter(new ImageAdapter(Llistat_comentarios.this, R.layout.fila_comentarios, R.id.text_name, R.id.text_data, R.id.image_rating, R.id.text_comments, name, data, rating, comment));

        	}
        	else if (validacio.equals("no")){
        		funcions.cridar_toast("xml_error");
    		}
        	else
        	{
        		funcions.cridar_toast("no_element");
        	}
        	
        	// Reached only when the task was not cancelled; on the cancel paths, onPause dismisses
        	// the dialog or the dialog's own cancel closes it.
        	pd.dismiss();
        }
    }

    
    // Quan es canceli el dialeg avortem la tasca en background
    private class PgDialogCancelListener implements DialogInterface.OnCancelListener {
        /**
         * Interrupts the download if it is still running and closes the screen, because without
         * the task there is nothing to show.
         */
        public void onCancel(DialogInterface arg0) {
            task.cancel(true);
            finish();
        }
    }
    
    /**
     * getCount follows llista_name, so the other three arrays must be at least as long; the int
     * fields are view ids inside layoutId.
     */
    public class ImageAdapter extends BaseAdapter {
    	
    	private String[] llista_name;
    	private String[] llista_data;
    	private String[] llista_rating;
    	private String[] llista_comment;
    	private int text_name;
		private int text_data;
		private int image_rating;
		private int text_comment;
		private int layoutId;
		private Activity context;
		
		ImageAdapter(Activity context, int layoutId, int text_name, int text_data, int image_rating, int text_comment, String[] llista_name, String[] llista_data, String[] llista_rating, String[] llista_comment) {
			this.context = context;
			this.text_name = text_name;
			this.text_data = text_data;
			this.image_rating = image_rating;
			this.text_comment = text_comment;
			this.layoutId = layoutId;
			this.llista_name = llista_name;
			this.llista_data = llista_data;
			this.llista_rating=llista_rating;
			this.llista_comment=llista_comment;
		}

		@Override
		public int getCount() {
			return llista_name.length;
		}

		@Override
		public Object getItem(int position) {
			// Returns the boxed position rather than the review data.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int pos, View inView, ViewGroup parent) {
			
			LayoutInflater inflater = context.getLayoutInflater();
			// Every call inflates a new row and loads the font again; inView is not reused.
			View row = inflater.inflate(layoutId, null);
			TextView label_name = (TextView) row.findViewById(text_name);
			TextView label_data = (TextView) row.findViewById(text_data);
			ImageView estrelles = (ImageView) row.findViewById(image_rating);
			TextView label_comment = (TextView) row.findViewById(text_comment);
			
			Typeface tf_regular = Typeface.createFromAsset(Llistat_comentarios.this.getApplicationContext() .getAssets(), "fonts/Roboto-Regular.ttf");
			
			label_name.setTypeface(tf_regular);
			label_name.setText(llista_name[pos]);
			label_data.setTypeface(tf_regular);
			label_data.setText(llista_data[pos]);
			label_comment.setTypeface(tf_regular);
			label_comment.setText(llista_comment[pos]);
			
			String rating_producte=llista_rating[pos];
			
			// Ratings 1 to 4 pick the matching star image. Any other string, such as 5, 0 or an
			// empty rating, shows five stars.
			if (rating_producte.equals("1")){
				estrelles.setImageResource(R.drawable.prod_descrip_1_stars);
			}
			else if (rating_producte.equals("2")){
				estrelles.setImageResource(R.drawable.prod_descrip_2_stars);
			}
			else if (rating_producte.equals("3")){
				estrelles.setImageResource(R.drawable.prod_descrip_3_stars);
			}
			else if (rating_producte.equals("4")){
				estrelles.setImageResource(R.drawable.prod_descrip_4_stars);
			}
			else{
				estrelles.setImageResource(R.drawable.prod_descrip_5_stars);
			}
			
			return row;

		}
	}
    
    /*
	 * Creacio del menu
	 */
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


    /*
	 * Programa l'accio quan es seleccionan les opcions del menú.
	 */
    public boolean onOptionsItemSelected(MenuItem item) {
    	switch (item.getItemId()) {
    	case 0:
    		Intent ii = new Intent(this, CalvatoActivity.class);
    		// CLEAR_TOP with SINGLE_TOP reuses an existing home instance and removes the
    		// activities above it; this screen then finishes.
    		ii.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    		startActivity(ii);
    		finish();
    		return true;

    	case 1:
    		// Forwarding products_id lets the new instance build the same URL and download the
    		// reviews again.
    		Intent intent = new Intent();    	        
    		intent.setComponent(new ComponentName(Llistat_comentarios.this, Llistat_comentarios.class));
    		intent.putExtra("products_id", products_id);
    		startActivity (intent);
    		finish();
    		return true;
    	}
    	return false;
    }
}
