/*
 * Shows one of three server-fed article lists, picked by the "boto" string in the starting intent,
 * which sets the web-service url and title text in onCreate. AddTask fetches that XML on a
 * background thread and turns each ROW element into an Article. It shares url, articles and
 * validacio with the activity: the background step writes them, and onPostExecute reads them on
 * the UI thread. onPostExecute then fills the ListView through ImageAdapter, or swaps in an
 * empty-result layout. The options menu goes home or restarts this activity with the same "boto"
 * value, which runs a fresh fetch.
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
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Ofertas_dia extends Activity {
	/**
	 * Created in onPreExecute and dismissed either in onPostExecute or in onPause when the task is
	 * still running.
	 */
	private ProgressDialog pd;
	private AddTask task;
	
	private String url;
	/**
	 * Filled in background order, one Article per ROW; list positions and adapter array indices
	 * match these indices one to one.
	 */
	private List<Article> articles = new ArrayList<Article>();
	
	private String boto_actual;
	
	/**
	 * Holds "si" when at least one ROW was parsed, otherwise "no"; onPostExecute reads it to pick
	 * between the list and the empty layout.
	 */
	private String validacio;
	
	Activity context;
	
	private Funcions_globals funcions;
	
	/**
	 * Funcions_globals is built once per instance and gets this activity; doInBackground and the
	 * click listener use it.
	 */
	public Ofertas_dia()
	{
		funcions = new Funcions_globals(this);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// requestWindowFeature must come before setContentView or Android rejects it, and
		// setFeatureInt after it installs the custom title layout that holds text_titol and
		// image_titol.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		
		setContentView(R.layout.blog_llista);
	
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titol_personalitzat);			
		
        TextView tv = (TextView) findViewById(R.id.text_titol);
		Typeface tf = Typeface.createFromAsset(getApplicationContext().getAssets(), "fonts/Roboto-Regular.ttf");
        Typeface tf2 = Typeface.createFromAsset(getApplicationContext().getAssets(), "fonts/Roboto-Bold.ttf");
        tv.setTypeface(tf);
        
        ImageView iv = (ImageView) findViewById(R.id.image_titol);
        iv.setImageResource(R.drawable.icon_title);
        
        //Registrem el tracker de google analytics:
		Tracker t = ((Globals)getApplication()).getTracker(Globals.TrackerName.APP_TRACKER);
		t.setScreenName(getText(R.string.oferta).toString());
		t.enableAdvertisingIdCollection(true);
	    t.send(new HitBuilders.AppViewBuilder().build());
        
        //Obtenim el boto que s'ha apretat del menu:
		Bundle extras = getIntent().getExtras();
		// The launching intent must carry extras with a "boto" string, since boto_actual is
		// dereferenced right away and again in the click and refresh handlers.
		boto_actual = extras.getString("boto");
		
		// Only "ofertas", "novedades" and "calvato" set url and the title text; any other value
		// leaves url null when the task runs.
		if (boto_actual.equals("ofertas")) //Otras ofertas vigentes
		{	
			url = "http://store.tienda.example/ws.php?function=getOffers";
			tv.setText(getText(R.string.otras_ofertas_vigentes));
		}
		
		else if (boto_actual.equals("novedades")) //Blog
		{	
			url = "http://store.tienda.example/ws.php?function=getNews";
			tv.setText(getText(R.string.blog));
		}
		
		else if (boto_actual.equals("calvato")) //Notas CalvaTo
		{	
			url = "http://store.tienda.example/ws.php?function=getCalvaToNews";
			tv.setText(getText(R.string.notas));
		}
		
		// execute() runs onPreExecute synchronously on this thread, so pd exists before onPause
		// can ever inspect the task.
		task = new AddTask();
		task.execute();
		
	}
	
	//Mètode que comprova si els ids d'articles estan guardats al sistema o són nous:
	public void comprovar_ids(String [] llista_ids)
	{
		// Rebuilds the stored id list from llista_ids, which needs at least
		// Globals.get_num_articles_blog() entries. An id Blog_array already knows keeps its stored
		// read flag, and any other id gets "no". For example, with a count of 2 and ids {a, b},
		// where a is stored as "si", the result is (a, "si"), (b, "no").
		Blog_ids [] llista_nova = new Blog_ids[Globals.get_num_articles_blog()];
		for (int i = 0; i < Globals.get_num_articles_blog(); i++)
			llista_nova[i] = new Blog_ids();
		
		for (int i = 0; i < Globals.get_num_articles_blog(); i++)
		{
			// buscar_ID returns the stored flag, or the marker "no_trobat" when the id is absent.
			String valor = Blog_array.buscar_ID(llista_ids[i]);
			if (!valor.equals("no_trobat"))
			{
				llista_nova[i].set_id(llista_ids[i]);
				llista_nova[i].set_llegit(valor);
			}
			else
			{
				llista_nova[i].set_id(llista_ids[i]);
				llista_nova[i].set_llegit("no");
			}		
		}
		
		// Every lookup finishes before the first set_ids call, so nothing replaced in this pass
		// can change a lookup; slots are overwritten by index.
		for (int i = 0; i < Globals.get_num_articles_blog(); i++)
			Blog_array.set_ids(llista_nova[i], i);
		
	}
	
    @Override
    protected void onPause() 
    {
    	//AQUEST METODE ENS PREGUNTA QUAN TANQUEM L'APLICACIÓ I COMPROVA SI HI HA ALGUNA
    	//TASCA EN SEGON PLA ENCARA EN EXECUCIÓ:
    	
        if (task != null && task.getStatus() != AsyncTask.Status.FINISHED) 
        {
        	pd.dismiss();
            task.cancel(true);
            finish();
        }
        super.onPause();
    }

	//AsyncTask és una classe que s'utilitza perque si volem usar un thread en segon pla, sempre s'ha d'heretar des de asyncTask.
    class AddTask extends AsyncTask<Void, Integer, Void> 
    {
        /**
         * Back cancels the dialog but a touch outside does not, and the cancel path stops the task
         * and closes the activity.
         */
        @Override
        protected void onPreExecute() 
        {
        	pd = new MyColorDialog.Builder(Ofertas_dia.this,R.style.RedAlertDialogTheme).setMessage(Ofertas_dia.this.getText(R.string.cargando)).create();
        	pd.setCancelable(true);
            pd.setCanceledOnTouchOutside(false);
        	
    		//Si l'usuari cancela el dialogo, es tanca l'activitat:
    		pd.setOnCancelListener(new DialogInterface.OnCancelListener() 
    		{
    				public void onCancel(DialogInterface dialog) 
    				{
    					AddTask.this.cancel(true);
    					Ofertas_dia.this.finish();
    				}
    		});	
        	
        	pd.show();
        } 
        
        @Override
        protected Void doInBackground(Void... unused) 
        {
        	// A null response, or text that does not parse to a Document, leaves validacio as "no"
        	// and articles empty.
        	String xml = funcions.getXML(url);
        	
            if(xml == null)
            	validacio = "no";
            else
            {
            	Document doc = funcions.XMLfromString(xml);
            	
            	if(doc == null)
            		validacio = "no";
            	else
            	{	
                    //Guardem els ROW que conté el document:
                	NodeList nodeList = doc.getElementsByTagName("ROW");
                	
                	// "si" is set before counting rows and turned back to "no" when no ROW element
                	// exists.
                	validacio = "si";
                	
                	if (nodeList.getLength() != 0) //Si conté informació:
                	{
	                	//Anem fila a fila i anem guardant a la classe Article totes les dades:
	                	for (int i = 0; i < nodeList.getLength(); i++)
	                	{
	                		Article art = new Article();
	                		// Only direct children of each ROW are examined, and names are matched
	                		// case-insensitively. A child with no content yields "" and an
	                		// unlisted name is skipped, so that Article field keeps its default.
	                		// For example, <title>Sale</title> gives "Sale" and <title/> gives "".
	                		Node n = nodeList.item(i);
	                		
	                		//Obtenim la llista de camps que conté cada fila:
	                		NodeList llistaCamps = n.getChildNodes();
	
	                		//Anem posant cada camp amb les dades pertinents:
	                		for (int j = 0; j < llistaCamps.getLength(); j++) 
	                		{
	                			Node node = llistaCamps.item(j);
	                			String nom = node.getNodeName();
	                			
	                			//Guardem les dades a la classe:
	                			if (nom.equalsIgnoreCase("object_type")) 
	                			{	
	                				if(!node.hasChildNodes())
	                					art.set_object_type("");
	                				else
	                					art.set_object_type(node.getFirstChild().getNodeValue());
	                			}
	                			else if (nom.equalsIgnoreCase("title")) 
	                			{
	                				if(!node.hasChildNodes())
	                					art.set_title("");
	                				else
	                					art.set_title(node.getFirstChild().getNodeValue());
	                			}
	                			else if (nom.equalsIgnoreCase("ID")) 
	                			{
	                				if(!node.hasChildNodes())
	                					art.set_products_id("");
	                				else
	                					art.set_products_id(node.getFirstChild().getNodeValue());
	                			}
	                			else if (nom.equalsIgnoreCase("data")) 
	                			{
	                				if(!node.hasChildNodes())
	                					art.set_data("");
	                				else
	                					art.set_data(node.getFirstChild().getNodeValue());
	                			}	
	                			else if (nom.equalsIgnoreCase("content")) 
	                			{
	                				if(!node.hasChildNodes())
	                					art.set_content("");
	                				else
	                					art.set_content(node.getFirstChild().getNodeValue());
	                			}	
	                			else if (nom.equalsIgnoreCase("image")) 
	                			{
	                				if(!node.hasChildNodes())
	                					art.set_image("");
	                				else
	                					art.set_image(node.getFirstChild().getNodeValue());
	                			}	
	                			else if (nom.equalsIgnoreCase("url")) 
	                			{
	                				if(!node.hasChildNodes())
	                					art.set_url("");
	                				else
	                					art.set_url(node.getFirstChild().getNodeValue());
	                			}	
	                			else if (nom.equalsIgnoreCase("postID")) 
	                			{
	                				if(!node.hasChildNodes())
	                					art.set_postID("");
	                				else
	                					art.set_postID(node.getFirstChild().getNodeValue());
	                			}
	                		}
	                	
	                		// articles is appended to, never cleared; each activity instance runs
	                		// one task, and a refresh creates a new instance.
	                		articles.add(art);
	                	}
                	}
                	else
                		validacio = "no";
            	}
            }
            return(null);
        }
        
        protected void onProgressUpdate(Void unused) 
        {
        	
        }

        @Override
        protected void onPostExecute(Void unused) 
        {	
            // Runs on the UI thread after doInBackground, and is not called if the task was
            // cancelled.
            if (validacio.equals("si"))
            {
            	if (articles.size() != 0) //Amb la resposta rebuda pot ser que hagi xml o no (no pot ser error perque ja ho escrivim rebent la informacio):
            	{
            		//Omplim les llistes a mostrar a la taula:
            		String [] llista_noms_productes = new String[articles.size()];
            		String [] llista_data_productes = new String[articles.size()];
            		String [] llista_cont_productes = new String[articles.size()];
            		// All entries are true; one flag per article is passed to the adapter.
            		boolean [] llista_fletxa_productes = new boolean[articles.size()];
	            	
	            	for (int i = 0; i < articles.size(); i++)
	            	{
	            		llista_noms_productes[i] = articles.get(i).get_title();
	            		llista_data_productes[i] = articles.get(i).get_data();
	            		llista_cont_productes[i] = articles.get(i).get_content();
	            		llista_fletxa_productes[i] = true;
	            	}
	            	
	            	ListView lv = (ListView) findViewById(R.id.llista_products);
	                // The adapter receives the row layout and the ids of its five child views,
	                // plus the parallel arrays built just above.
	                ImageAdapter ia = new ImageAdapter(Ofertas_dia.this, R.layout.fila_blog, R.id.image_esq, R.id.text_titol, R.id.text_data, R.id.text_cont, R.id.image_fletxa, llista_noms_productes, llista_data_productes, llista_cont_productes, llista_fletxa_productes);
	                lv.setAdapter(ia);
	                
	                
	                lv.setOnItemClickListener(new AdapterView.OnItemClickListener() 
	                {
						public void onItemClick(AdapterView<?> parent, View view,
								int position, long id) 
						{
							// Connectivity is checked on every tap, and a toast is shown instead
							// when offline.
							if(!funcions.checkInternetConnection())
				        		funcions.cridar_toast("no_internet");
							else
							{
								// Only the "ofertas" list opens a detail screen, passing the
								// tapped article's postID; taps in the other two modes do nothing.
								if (boto_actual.equals("ofertas")) //Si venim de otras ofertas vigentes
								{
									//Agafem el boto posteID:
									String offerID = articles.get(position).get_postID();
									
									Intent in = new Intent();
									in.setComponent(new ComponentName(Ofertas_dia.this, Fitxa_prod.class));
									in.putExtra("oferta_dia", "si_plus");
									in.putExtra("offerID", offerID);
									in.putExtra("similars", "no");
									startActivity(in);
								}
							}
						}
	                });
            	}
            	else
            	{
            		// The whole content view is replaced, so the ListView and title area from
            		// onCreate are no longer shown.
            		setContentView(R.layout.no_ofertas);
            	}
            }
            else
            {
        		setContentView(R.layout.no_ofertas);
            }
            
	        // The dialog closes after the UI update in every branch.
	        pd.dismiss();
        }
    }
    
    /**
     *AQUESTA CLASSE SERVEIX PER OMPLIR UNA LListView PERSONALITZADA
     *AMB LES ENTRADES DE LA LISTA D'IMATGES I TEXTOS 
     */
    public class ImageAdapter extends BaseAdapter 
    {
        /**
         * Arrays are kept by reference; getView writes truncated text back into cont.
         */
        private Activity context;
        private String [] items, data, cont;
        private int layoutId, image_esq, textId, text_data, text_cont, imageId;
        
        ImageAdapter(Activity context,int layoutId,int image_esq, int textId,int text_data,int text_cont, int imageId, String [] items, String [] data, String [] cont, boolean [] arrows) 
        {
            this.context = context;
            this.items = items;
            this.data = data;
            this.cont = cont;
            this.layoutId = layoutId;
            this.image_esq = image_esq;
            this.textId = textId;
            this.text_data = text_data;
            this.text_cont = text_cont;
            this.imageId = imageId;
        }
        
        public int getCount() 
        {
            // One row per title, which relies on items, data and cont all having the same length.
            return items.length;
        }
        
        public Object getItem(int position) 
        {
            return position;
        }
        
        public long getItemId(int position) 
        {
            return position;
        }
                
        /**
         * A new row is inflated on every call and convertView is not reused; both typefaces are
         * also loaded from assets per call.
         */
        public View getView(final int pos, View convertView, ViewGroup parent) 
        {   		    
    		Typeface tf = Typeface.createFromAsset(getApplicationContext().getAssets(), "fonts/Roboto-Regular.ttf");
            Typeface tf2 = Typeface.createFromAsset(getApplicationContext().getAssets(), "fonts/Roboto-Bold.ttf");
    		
        	LayoutInflater inflater = context.getLayoutInflater();
            View row = inflater.inflate(layoutId, null);
             
            TextView label = (TextView) row.findViewById(textId);
            TextView label_data = (TextView) row.findViewById(text_data);
            TextView label_cont = (TextView) row.findViewById(text_cont);
            
            ImageView img_esq = (ImageView) row.findViewById(image_esq);
            img_esq.setImageResource(R.drawable.oldoffers_icon);
            
            label.setText(items[pos]);
            label.setTypeface(tf2);
            label_data.setText(data[pos]);
            label_data.setTypeface(tf2);
            
            // Text over 150 characters becomes its first 150 characters plus "...", and the result
            // is stored back into cont. Re-binding is stable: a 200-character text becomes 153
            // characters, which truncates again to the same 150 characters plus "...".
            if (cont[pos].length() > 150)
			{
				cont[pos] = cont[pos].substring(0, 150);
				cont[pos] += "...";
			}
            
            label_cont.setText(cont[pos]);
            label_cont.setTypeface(tf);
            
            ImageView img = (ImageView) row.findViewById(imageId);
            img.setImageResource(R.drawable.cat_accessory_disclose);
            
             return row;
        }
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) 
    {
        super.onCreateOptionsMenu(menu);
        MenuItem mnu1;
        MenuItem mnu2;
        // Qwerty mode makes the alphabetic shortcuts below, 'i' and 'a', active.
        menu.setQwertyMode(true);

        // Item ids 0 and 1 are the values onOptionsItemSelected switches on.
        mnu1 = menu.add(0, 0, 0, getText(R.string.inicio));
        mnu1.setAlphabeticShortcut('i');
        mnu1.setIcon(R.drawable.icon_home);
        
        mnu2 = menu.add(0, 1, 1, getText(R.string.actualizar));
        mnu2.setAlphabeticShortcut('a');
        mnu2.setIcon(R.drawable.icon_actualizar);
        
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
        boolean success = true;
        Intent in;

        switch (item.getItemId()) 
        {
        	case 0:
        	{	
        		in = new Intent(this, CalvatoActivity.class);
	        	// CLEAR_TOP with SINGLE_TOP reuses an existing home instance and removes every
	        	// activity above it; this activity also finishes itself.
	        	in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
	        	startActivity(in);
	        	finish();
        		break;
        	}
        	
            //Actualizar:
            case 1:
            {
    			//Es torna a cridar l'activity principal:
            	in = new Intent();
            	// A refresh starts a new copy of this activity with the same "boto" and finishes
            	// the current one, so onCreate fetches again.
            	in.setComponent(new ComponentName(this, Ofertas_dia.class));
            	in.putExtra("boto", boto_actual);
            	startActivity(in);
            	finish();
            	break;
            }
            
            default:
                // Returning false lets the framework pass unknown items to other handlers.
                success = false;
                break;
        }    
        return success;
    }

}
