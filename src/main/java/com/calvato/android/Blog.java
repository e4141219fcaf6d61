/*
 * Shows one of three feeds as a list and remembers which entries were read. onCreate picks the
 * feed from the "boto" extra and loads the read flags from the "Shared" preferences into
 * Blog_array. It then either clears the widget badge or refreshes the widgets, and starts AddTask.
 * AddTask downloads and parses the XML in the background into the articles list and validacio. It
 * then matches the fetched ids against the stored slots, fills the ImageAdapter and handles
 * clicks. A click marks a slot read in memory and in the preferences under the keys blog_id and
 * blog_llegit plus the slot index.
 */
package com.calvato.android;

import android.app.Activity;
import android.app.ProgressDialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Blog extends Activity {

    /**
     * Starts at 0 and is set to -1 by every onPause, so onResume repaints only when coming back to
     * this screen and never on the first resume.
     */
    private int savedPosition = 0;
    Activity context;
    private ImageAdapter lvFileExplorerListAdapter;
    private ProgressDialog pd;
    private AddTask task;
    private List<Article> articles = new ArrayList<Article>();
    /**
     * Built with this before onCreate runs; it supplies the fetch, parse, connectivity check and
     * toast used below.
     */
    private Funcions_globals funcions = new Funcions_globals(this);
    /**
     * Set to "si" or "no" by doInBackground and read by onPostExecute, which runs only after it.
     */
    private String validacio;
    /**
     * 0 means the screen was not opened from a widget.
     */
    private int mAppWidgetId=0;
	/**
	 * Stays null when "boto" matches none of the three branches in onCreate.
	 */
	private String url;
	private String boto_actual;
    
	@Override
    public void onCreate(Bundle savedInstanceState) {
		
        super.onCreate(savedInstanceState);                
    	// Android requires window features to be requested before setContentView, and the custom
    	// title layout to be set after it.
    	requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
    	setContentView(R.layout.blog_llista);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titol_personalitzat);
     	// Coloquem el títol
    	TextView tv = (TextView)findViewById( R.id.text_titol );
    	Typeface tf = Typeface.createFromAsset(getApplicationContext().getAssets(), "fonts/Roboto-Regular.ttf");
    	Typeface.createFromAsset(getApplicationContext().getAssets(), "fonts/Roboto-Bold.ttf");
    	tv.setTypeface(tf);
    	
		// Canviem el nom de la pantalla
        Tracker t = ((Globals)this.getApplication()).getTracker(Globals.TrackerName.APP_TRACKER);
        // The screen name must be set before the hit is sent so the view is counted under it.
        t.setScreenName(getText(R.string.blog).toString());
        t.enableAdvertisingIdCollection(true);
        t.send(new HitBuilders.AppViewBuilder().build());
        
     	ImageView imtit = (ImageView)findViewById(R.id.image_titol);
     	imtit.setImageResource(R.drawable.icon_title);
        
    	// Recuperem el paràmetre rebut per saber quina URL utilitzar 
		Bundle bundle = getIntent().getExtras();
		// The launching intent must carry "boto"; later equals calls on boto_actual rely on it.
		boto_actual = bundle.getString("boto");
		SharedPreferences sharedPreferences = getSharedPreferences("Shared",MODE_PRIVATE);
		
		// Resets every slot to a fresh Blog_ids before the stored values are copied in.
		Blog_array.inicialitzar();
		// Slot i is read from blog_id+i and blog_llegit+i, defaulting to "0" and "no" when nothing
		// was stored yet.
		for(int i =0;i<Globals.get_num_articles_blog();i++) {
			Blog_ids b = new Blog_ids();
			b.set_id(sharedPreferences.getString("blog_id"+i, "0"));
			b.set_llegit(sharedPreferences.getString("blog_llegit"+i, "no"));
			// Passem el nou objecte a l'array
			Blog_array.set_ids(b,i);
		}
		mAppWidgetId = bundle.getInt("appWidgetId",0);
		// Opened from the widget: hide its unread badge and reset the stored "ultima_blog" counter
		// to "0"; partiallyUpdateAppWidget applies only this visibility change.
		if (mAppWidgetId!=0) {
			
			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getBaseContext());
			RemoteViews views = new RemoteViews(getBaseContext().getPackageName(), R.layout.widget_blog);
			views.setViewVisibility(R.id.notif_blog, View.GONE);
			SharedPreferences.Editor editor = sharedPreferences.edit();
            String valor_blog = "0";
			editor.putString("ultima_blog", valor_blog);
			editor.commit();
			// Instruct the widget manager to update the widget
			appWidgetManager.partiallyUpdateAppWidget(mAppWidgetId, views);
		} else {		        
			// Opened elsewhere: run the widget's own update on every placed Widget_blog, and do
			// nothing if none are placed.
			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());
			int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(this, Widget_blog.class));
			if (appWidgetIds.length > 0) {
				new Widget_blog().onUpdate(this, appWidgetManager, appWidgetIds);
			}
		}
    	
    	// Each button value selects its own endpoint and screen title; the same value later picks
    	// the empty layout and the row icon.
    	if (boto_actual.equals("ofertas")) {
    		url = "http://store.shop.example/ws.php?function=getOffers";
    		tv.setText(getText(R.string.otras_ofertas_vigentes));
    	} else if (boto_actual.equals("novedades")) {
    		url = "http://store.shop.example/ws.php?function=getNews";
    		tv.setText(getText(R.string.blog));
    	} else if (boto_actual.equals("calvato")) {
    		url = "http://store.shop.example/ws.php?function=getCalvaToNews";
    		tv.setText(getText(R.string.notas));
    	}
    	
    	// Kept in a field so the dialog's cancel listener and onPause can cancel it.
    	task = new AddTask();
    	
        // BUSQUEM
        task.execute();
    }
	
	/**
	 * Rebuilds the slot table from freshly fetched ids and persists it. Ids seen before keep their
	 * read flag; new ids get "no". Example: stored [A:si, B:no], fetched [C, A] gives [C:no,
	 * A:si]. Slots past the last fetched id keep what they held.
	 */
	public void comprovar_ids(String[] llista_ids){
		Blog_ids[] llista_nova = new Blog_ids[Globals.get_num_articles_blog()]; 
		for (int i = 0;i<Globals.get_num_articles_blog();i++) {
			llista_nova[i] = new Blog_ids();
		}
		for(int i=0;i<Globals.get_num_articles_blog() && i<llista_ids.length;i++){
			// All lookups finish against the old table before the second loop writes anything.
			// With the Javadoc example, writing C into slot 0 first would erase A's entry, and A
			// would come back as "no" instead of "si".
			String valor = Blog_array.buscar_ID(llista_ids[i]);
			if (!valor.equals("no_trobat")) {
				llista_nova[i].set_id(llista_ids[i]);
				llista_nova[i].set_llegit(valor);
			} else {
				llista_nova[i].set_id(llista_ids[i]);
				llista_nova[i].set_llegit("no");;
			}			
		}
		SharedPreferences sharedPreferences = getSharedPreferences("Shared",MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();					
		for(int i = 0;i<Globals.get_num_articles_blog() && i<llista_ids.length;i++){
			// Passem el nou objecte a l'array
			Blog_array.set_ids(llista_nova[i],i);
			editor.putString("blog_id"+i, llista_nova[i].get_id());
			editor.putString("blog_llegit"+i, llista_nova[i].get_llegit());
		}	
		// commit writes synchronously, so the flags are on disk before the list is built from
		// them.
		editor.commit();			
	}
    
    class AddTask extends AsyncTask<Void, Integer, Void>
    {
    	
    	@Override
        protected void onPreExecute() {
       		// The loading dialog lives in the activity field pd so onPostExecute and onPause can
       		// dismiss it.
       		pd = new MyColorDialog.Builder(Blog.this,R.style.RedAlertDialogTheme).setMessage(getText(R.string.cargando)).create();
       		pd.setCancelable(true);
       		pd.setCanceledOnTouchOutside(false);
       		// Backing out of the dialog cancels the download and closes the screen instead of
       		// leaving an empty list.
       		pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
    			public void onCancel(DialogInterface dialog) {
    				task.cancel(true);
    				finish();
    			}
    		});
    		pd.show();                    
        }

		@Override
		protected Void doInBackground(Void... params) {
				
				// Runs off the UI thread, so it only fills articles and validacio and touches no
				// view.
				String xml = funcions.getXML(url);
				if(xml == null){
					validacio = "no";
				} else {
					Document doc = funcions.XMLfromString(xml);
					if(doc == null) {
						validacio = "no";
					} else {
						// Each ROW element becomes one Article. Its child tags are matched by name
						// ignoring case, and only the first child's text is kept. A tag that is
						// present but empty gives "", and unknown tags are skipped.
						NodeList nodeList = doc.getElementsByTagName("ROW");
						validacio = "si";						
						// A feed with no ROW elements counts as a failure, the same as a failed
						// fetch or parse, so onPostExecute shows the empty layout.
						if(nodeList.getLength()!= 0){
							for(int i = 0; i < nodeList.getLength(); i++)
							{
								Article art = new Article();
								Node nodeRow = nodeList.item(i);
								NodeList nodeRowInfo = nodeRow.getChildNodes();
								for(int j = 0; j < nodeRowInfo.getLength(); j++)
								{
									Node node = nodeRowInfo.item(j);
									String nodeName = node.getNodeName();
									if ( nodeName.equalsIgnoreCase("object_type"))
									{
										if ( ! node.hasChildNodes() ) {
											art.set_object_type(""); 		
										} else {
											art.set_object_type(node.getFirstChild().getNodeValue());
										}
									} else if ( nodeName.equalsIgnoreCase("title"))
									{
										if ( ! node.hasChildNodes() ) {
											art.set_title(""); 		
										} else {
											art.set_title(node.getFirstChild().getNodeValue());
										}
									} else if ( nodeName.equalsIgnoreCase("ID"))
									{
										if ( ! node.hasChildNodes() ) {
											art.set_products_id(""); 		
										} else {
											art.set_products_id(node.getFirstChild().getNodeValue());
										}
									} else if ( nodeName.equalsIgnoreCase("data"))
									{
										if ( ! node.hasChildNodes() ) {
											art.set_data(""); 		
										} else {
											art.set_data(node.getFirstChild().getNodeValue());
										}
									} else if ( nodeName.equalsIgnoreCase("content"))
									{
										if ( ! node.hasChildNodes() ) {
											art.set_content("");
										} else {
											art.set_content(node.getFirstChild().getNodeValue());
										}										
									} else if ( nodeName.equalsIgnoreCase("image"))
									{
										if ( ! node.hasChildNodes() ) {
											art.set_image(""); 		
										} else {
											art.set_image(node.getFirstChild().getNodeValue());
										}										
									} else if ( nodeName.equalsIgnoreCase("url"))
									{
										if ( ! node.hasChildNodes() ) {
											art.set_url(""); 		
										} else {
											art.set_url(node.getFirstChild().getNodeValue());
										}
									} else if ( nodeName.equalsIgnoreCase("postID"))
									{
										if ( ! node.hasChildNodes() ) {
											art.set_postID(""); 		
										} else {
											art.set_postID(node.getFirstChild().getNodeValue());
										}
									}
								}
								articles.add(art); 		        		
							}		
						} else {
							validacio = "no";
						}
					}
				}				
			return null;
		}
		protected void onProgressUpdate(Void unused)
		{
			// No fem servir onProgressUpdate
		}

		@Override
		protected void onPostExecute(Void unused)
		{	
			// Runs on the UI thread once doInBackground has returned.
			if (validacio.equals("si")) {
				if (articles.size() != 0) {			
			        // Parallel arrays: index i in each refers to articles.get(i), and the adapter
			        // reads them by row position.
			        String[] llista_noms_productes = new String[articles.size()];
			        String[] llista_data_productes = new String[articles.size()];
			        String[] llista_cont_productes = new String[articles.size()];
			        String[] llista_ids = new String[articles.size()];
			        final boolean[] llista_fletxa_productes = new boolean[articles.size()];

			    	for (int i=0; i<articles.size(); i++) {	
			        	llista_noms_productes[i] = articles.get(i).get_title();
				    	llista_data_productes[i] = articles.get(i).get_data();
				    	llista_cont_productes[i] = articles.get(i).get_content();
				    	llista_ids[i] = articles.get(i).get_products_id();
				    	llista_fletxa_productes[i] = true;
			    	}
			    	
					// Must run before get_blog_llegits so the flags returned match the ids just
					// fetched and not the old ones.
					comprovar_ids(llista_ids);

			    	// Has one entry per slot, not per article; the adapter reads it only for
			    	// positions below the article count.
			    	final String[] llegits = Blog_array.get_blog_llegits();
			
		    		// Mostrem els articles en un list view 
		    		final ListView listView = (ListView) findViewById(R.id.llista_products);
		    		// Creamos el nuevo adapter   		
		    		lvFileExplorerListAdapter = new ImageAdapter(Blog.this, R.layout.fila_blog_new,R.id.image_esq, R.id.image_llegit, R.id.text_titol,R.id.text_data,R.id.text_cont,R.id.image_fletxa,llista_noms_productes,llista_data_productes,llista_cont_productes,llista_fletxa_productes,llegits);   		
			        // Linkem l'adapter al list view
		    		listView.setAdapter(lvFileExplorerListAdapter);  		
			    	
		    		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						
						public void onItemClick(AdapterView<?> arg0, View arg1,
								int position, long arg3) {
							if (!funcions.checkInternetConnection()) {
								funcions.cridar_toast("no_internet");
							}
							else {
								// The row position indexes articles, llegits and Blog_array alike.
								// This holds only when the feed returns at most
								// Globals.get_num_articles_blog() rows.
								String url = articles.get(position).get_url();
								// This is the same array the adapter holds, so the read icon
								// changes on the next repaint, which onResume triggers after the
								// web view closes.
								llegits[position] = "si";
								Blog_ids b = new Blog_ids();
								// Keeps the slot's stored id and flips only its flag, then saves
								// that one slot.
								b.set_id(Blog_array.get_blog_id(position).get_id());
								b.set_llegit("si");
								// Passem el nou objecte a l'array
								Blog_array.set_ids(b,position);
								SharedPreferences sharedPreferences = getSharedPreferences("Shared",MODE_PRIVATE);
								SharedPreferences.Editor editor = sharedPreferences.edit();														
								editor.putString("blog_id"+position, b.get_id());
								editor.putString("blog_llegit"+position, b.get_llegit());																	
								editor.commit();								
								// The article's link opens in VistaWeb_share under the blog title,
								// whichever feed is shown.
								Intent intent = new Intent();
								intent.setComponent(new ComponentName(Blog.this,VistaWeb_share.class));
								intent.putExtra("url",url);
								intent.putExtra("title",getText(R.string.blog));											
								startActivity(intent);									
							}
						}
					});							
				} else {
					if (boto_actual.equals("ofertas")) {
						setContentView(R.layout.no_ofertas);
					} else {
						setContentView(R.layout.no_blog);
					}
				}
			} else {
				setContentView(R.layout.no_blog);
			}   
	        // Dismissed only after the list or the empty layout is in place.
	        pd.dismiss();	    		
		}
    }
    
    protected void onPause()
    {
    	savedPosition= -1;
    	// Leaving while the download is still running closes the screen, so a half-loaded state is
    	// never resumed.
    	if(task !=null && task.getStatus()!=AsyncTask.Status.FINISHED)
        {
	        	pd.dismiss();
	        	task.cancel(true);
	        	finish();
        }         
        super.onPause();
    }

	public void onResume()
	{
		super.onResume();  
		// Sense articles no hi ha adapter a refrescar
		if(savedPosition == -1 && lvFileExplorerListAdapter != null){
			lvFileExplorerListAdapter.notifyDataSetChanged();
		}	
	}
	
    @Override
    public void onDestroy()
    {
    	super.onDestroy();
    }   
    
	/*************************************************************/	
	// Menú OPTIONS
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The item ids 0 and 1 given below are the cases handled in onOptionsItemSelected.
        super.onCreateOptionsMenu(menu);

        /* Añadimos el menu de opciones */
        menu.setQwertyMode(true);

        //crear MenuItem
        MenuItem mnu1 = menu.add(0, 0, 0, getText(R.string.inicio));
        mnu1.setAlphabeticShortcut('i');
        mnu1.setIcon(R.drawable.icon_home);
        
        MenuItem mnu2 = menu.add(0, 1, 1, getText(R.string.actualizar));
        mnu2.setAlphabeticShortcut('a');
        mnu2.setIcon(R.drawable.icon_actualizar);        
        
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean resultado=true;

        switch (item.getItemId()) {
        case 0:
        	// Tornar a l'HOME
			Intent intent = new Intent(Blog.this,CalvatoActivity.class);
			// CLEAR_TOP with SINGLE_TOP closes the screens above the home screen and reuses it
			// instead of stacking another.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);
			finish();            
            break;
        case 1:
			// Refresh starts a new Blog with the same "boto" and closes this one, so the feed and
			// the stored flags are loaded again. No appWidgetId is passed, so the new screen takes
			// the widget refresh branch.
			Intent intent2 = new Intent();
			intent2.setComponent(new ComponentName(Blog.this,Blog.class));
			intent2.putExtra("boto",boto_actual);
			startActivity(intent2);
			finish();
            break;            
        default:
            resultado=false;
            break;
        }

        return resultado;
    }
	/*************************************************************/	

	 public class ImageAdapter extends BaseAdapter {

	        /** The context. */
	        private Activity context;

	        /** The items. */
	        private String[] items;

	        /** The data. */
	        private String[] data;

	        /** The cont. */
	        private String[] cont;

	        /** The llegit. */
	        private String[] llegit;
	        
	        /** The layout id. */
	        private int layoutId;

	        /** The image esq. */
	        private int image_esq;

	        /** The image llegit. */
	        private int image_llegit;

	        /** The text id. */
	        private int textId;

	        /** The text_data. */
	        private int text_data;

	        /** The text_cont. */
	        private int text_cont;

	        /** The image id. */
	        private int imageId;

	        /**
	         * Constructor que define los valores iniciales
	         * 
	         * @param context
	         * @param layoutId
	         * @param image_esq
	         * @param image_llegit
	         * @param textId
	         * @param text_data
	         * @param text_cont
	         * @param imageId
	         * @param items
	         * @param data
	         * @param cont
	         * @param fletxa
	         * @param llegit
	         */
	        ImageAdapter(Activity context, int layoutId, int image_esq,int image_llegit,
	                        int textId,int text_data,int text_cont,int imageId, String[] items, String[] data, String[] cont, boolean[] fletxa, String[] llegit) {
	                // Keeps the arrays by reference, so changes made by Blog to llegit show on the
	                // next repaint.
	                this.context = context;
	                this.items = items;
	                this.data = data;
	                this.cont = cont;
	                this.llegit = llegit;
	                this.layoutId = layoutId;
	                this.image_esq = image_esq;
	                this.image_llegit = image_llegit;
	                this.textId = textId;
	                this.text_data = text_data;
	                this.text_cont = text_cont;	                
	                this.imageId = imageId;

	        }

	        /**
	         * Devolvemos la cantidad de elementos que contiene nuestro array
	         */
	        public int getCount() {
	                // One row per fetched article.
	                return items.length;
	        }

	        /**
	         * Metodo auxiliar para que no devuelva null al ejecutar esta función
	         */
	        public Object getItem(int position) {
	                // The position itself stands in for the item; the click handler works from the
	                // position alone.
	                return position;
	        }

	        /**
	         * Metodo auxiliar para que no devuelva null al ejecutar esta función
	         */
	        public long getItemId(int position) {
	                return position;
	        }

	        /**
	         * Sobreescribimos el metodo getView
	         */
	        public View getView(int pos, View convertView, ViewGroup parent) {

	        	// Inicialitzem els tipus de lletra
	        	Typeface tf = Typeface.createFromAsset(getApplicationContext().getAssets(), "fonts/Roboto-Regular.ttf");    	
	        	Typeface tf2 = Typeface.createFromAsset(getApplicationContext().getAssets(), "fonts/Roboto-Bold.ttf"); 
	        	
	                /* Creamos una instancia a partir de nuestro layout */
	                LayoutInflater inflater = context.getLayoutInflater();
	                // A new row is inflated on every call and convertView is never reused.
	                View row = inflater.inflate(layoutId, null);

	                /* Creamos el TextView y lo relacionamos con el recurso */
	                TextView label = (TextView) row.findViewById(textId);
	                TextView label_data = (TextView) row.findViewById(text_data);
	                TextView label_cont = (TextView) row.findViewById(text_cont);

	        		ImageView img = (ImageView)row.findViewById(image_esq);
	        		// Offer rows get the offer icon and no read marker; the other feeds show a
	        		// bubble plus a read or unread icon from llegit.
	        		if (boto_actual.equals("ofertas")) {
	        			img.setImageResource(R.drawable.oldoffers_icon);
	        		} else {
	        			img.setImageResource(R.drawable.blog_icon_bubble);
		        		ImageView img2 = (ImageView)row.findViewById(image_llegit);
		        		if (llegit[pos].equals("no")) {
		        			img2.setImageResource(R.drawable.blog_icon_no_read);
		        		} else {
		        			img2.setImageResource(R.drawable.blog_icon_read);
		        		}	        	        		
	        		}
 					label.setText(items[pos]);
 					label.setTypeface(tf2);
 					label_data.setText(data[pos]);
 					label_data.setTypeface(tf2);
 					// The cut is stored back into cont, so later calls see the shorter text. A
 					// 200-character text becomes 150 characters plus "..." (153); on redraw, 153 >
 					// 150 cuts it to the same 150 plus "...", so it does not shrink further.
 					if (cont[pos].length()>150) {
 						cont[pos] = cont[pos].substring(0, 150);
 						cont[pos] = cont[pos]+"...";
 					}
 					label_cont.setText(cont[pos]);
 					label_cont.setTypeface(tf);

	                /* Añadimos la imagen al layout */
	                ImageView fletxa = (ImageView) row.findViewById(imageId);
	        		// Every row gets the same disclosure arrow; the fletxa flags passed to the
	        		// constructor are not read.
	        		fletxa.setImageResource(R.drawable.cat_accessory_disclose);

	                /* Devolvemos la vista a mostrar */
	                return row;

	        } 
	    }
    
}
