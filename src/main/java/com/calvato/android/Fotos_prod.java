/*
 * Shows a product's photos: one large image, plus a strip of thumbnails when there is more than
 * one. onCreate reads the parallel high-quality and thumbnail URL arrays and a start position from
 * the extras, then runs AddTask. AddTask shows a loading dialog and, in onPostExecute, creates the
 * large-image loader, sets up or removes the thumbnail Gallery and shows the image at the start
 * position. ImageAdapter creates the second loader for thumbnails. Two "si"/"no" flags record
 * which loaders were used, so onDestroy clears only those caches.
 */
package com.calvato.android;

import java.util.Locale;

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
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class Fotos_prod extends Activity {
	
	/**
	 * imageL draws the large image and is created in onPostExecute. imageLoader draws thumbnails
	 * and is replaced each time an ImageAdapter is built.
	 */
	private ImageLoader imageLoader,imageL;
	private String[] llista_imatges_producte_hq,llista_imatges_producte_mini;
	private int posicio_imatge;
	Activity context;
	/**
	 * These are set to "si" once each loader has drawn something. onDestroy calls clearCache only
	 * on those, so a loader that was never created is never touched.
	 */
	private String imatge_activat="no";
	private String imatge_activat2="no";
	private AddTask task;
    private ProgressDialog pd;
	
	//Al crear
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		
		setContentView(R.layout.fotos_producto);
		context=this;
		  
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titol_personalitzat);
		
		TextView tv = (TextView)findViewById(R.id.text_titol);
		Typeface tf = Typeface.createFromAsset(getApplicationContext().getAssets(), "fonts/Roboto-Regular.ttf");
		tv.setTypeface(tf);
		
		String titol = (String) this.getText(R.string.fotos_prod);
		tv.setText(titol.toUpperCase(Locale.getDefault()));
		
		Tracker t = ((Globals) this.getApplication()).getTracker(Globals.TrackerName.APP_TRACKER); 
		t.setScreenName(this.getText(R.string.fotos_prod).toString());
		t.enableAdvertisingIdCollection(true);
		t.send(new HitBuilders.AppViewBuilder().build());
	    
		ImageView im = (ImageView)findViewById(R.id.image_titol);
		im.setImageResource(R.drawable.icon_title);

		//Agafar informació del bundle
		Bundle b = this.getIntent().getExtras();
		llista_imatges_producte_hq = b.getStringArray("fotos_hq");
		llista_imatges_producte_mini= b.getStringArray("fotos_mini");
    	// This position indexes both arrays: it picks the first large image and the thumbnail
    	// selected in the strip.
    	posicio_imatge= b.getInt("posicio");

    	// execute() runs onPreExecute on this thread, so pd exists before onPause can run.
    	task = new AddTask();
        task.execute();

	}

	@Override
    protected void onPause() {

        // If the screen is left while the task is still running, the dialog is dismissed, the task
        // is cancelled and the activity finishes rather than coming back half set up.
        if (task != null && task.getStatus() != AsyncTask.Status.FINISHED) {
            pd.dismiss();
            task.cancel(true);
            finish();
        }
        super.onPause();
    }
	
	@Override
	public void onDestroy(){
		if(imatge_activat.equals("si")) {
			imageLoader.clearCache();
		}
		if(imatge_activat2.equals("si")) {
			imageL.clearCache();
		}
		super.onDestroy();	
	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
            super.onCreateOptionsMenu(menu);
            menu.setQwertyMode(true);

            MenuItem mnu1 = menu.add(0, 0, 0, this.getText(R.string.inicio));
            {
                    mnu1.setAlphabeticShortcut('i');
                    mnu1.setIcon(R.drawable.icon_home);
            }
            
            MenuItem mnu2 = menu.add(0, 1, 1, this.getText(R.string.actualizar));
            {
                    mnu2.setAlphabeticShortcut('a');
                    mnu2.setIcon(R.drawable.icon_actualizar);
            }
            
            return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
            boolean res = false;

            switch(item.getItemId()) {
            
            case 0:
                    Intent startMain = new Intent(this, CalvatoActivity.class);
                    startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(startMain);
                    finish();
                    res = true;
                    break;
                    
            case 1:
              	Intent intent = new Intent();
		        	intent.setComponent(new ComponentName(Fotos_prod.this, Fotos_prod.class));
		        	intent.putExtra("fotos_hq", llista_imatges_producte_hq);
		        	intent.putExtra("fotos_mini", llista_imatges_producte_mini);
		        	intent.putExtra("posicio", posicio_imatge);
		            startActivity(intent);
		            finish();
		            res = true;
		            break;
            }
            return res;

    }

    class AddTask extends AsyncTask<Void, Integer, Void> {

        @Override
        protected void onPreExecute() {
        
            // The back key may cancel the dialog but a touch outside it may not. Cancelling also
            // cancels the task and closes the screen.
            pd =  new MyColorDialog.Builder(Fotos_prod.this,R.style.RedAlertDialogTheme).setMessage(Fotos_prod.this.getText(R.string.cargando_img)).create();
            pd.setCancelable(true);
            pd.setCanceledOnTouchOutside(false);
            pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface arg0) {
                	AddTask.this.cancel(true);
                    finish();
                } 
            });
            pd.show();
        }

        @Override
        protected Void doInBackground(Void... unused) {

            // All the work happens in onPostExecute on the UI thread; the dialog is shown until it
            // ends.
            return null;
        }

        protected void onProgressUpdate(Void item) {

        }

        @Override
        protected void onPostExecute(Void unused) {
            
    		imageL=  new ImageLoader(Fotos_prod.this.getApplicationContext(),200);
        	
        	// With one thumbnail or none, the small gallery is removed from its parent, so only
        	// the large image is shown.
        	if (llista_imatges_producte_mini.length <= 1) {
    			LayoutInflater inflater = context.getLayoutInflater();
    		    inflater.inflate(R.layout.fotos_producto, null);
    			Gallery g = (Gallery) findViewById(R.id.galeria_petita);
    			((ViewGroup)g.getParent()).removeView(g);
    			
    		} else {
    			    		
    			// The strip opens on the current photo. A tap loads hq[position] into the large
    			// view, so the two arrays must match index for index.
    			Gallery g = (Gallery) findViewById(R.id.galeria_petita);
    	    	g.setAdapter(new ImageAdapter(Fotos_prod.this,llista_imatges_producte_mini));
    	    	g.setSelection(posicio_imatge);
    	    	g.setOnItemClickListener(new OnItemClickListener() {
    			    public void onItemClick(AdapterView parent, View v, int position, long id) {
    		                ImageView i = (ImageView) findViewById(R.id.image_gran);
    		                imageL.DisplayImage(llista_imatges_producte_hq[position], i,200);
    		        }
    		        
    		    });
    			
    		}
    	            		        	
            // Shows the high-quality image at the received position whether or not the strip
            // exists.
            ImageView i = (ImageView) findViewById(R.id.image_gran);
            imageL.DisplayImage(llista_imatges_producte_hq[posicio_imatge], i,200);
        	
        	// The dialog is dismissed only after the views are set up and imageL is flagged for
        	// cache clearing.
        	imatge_activat2="si";
            
            pd.dismiss();
        }

    }

	public class ImageAdapter extends BaseAdapter{
		
		private Activity context;
		private String[] images;
					
		ImageAdapter(Activity localContext, String[] im) {

			this.context = localContext;
			images=im;
			
			// The constructor writes the activity's imageLoader field, which getView then uses for
			// every thumbnail.
			imageLoader=  new ImageLoader(context.getApplicationContext(),80);

		}
		
		public int getCount() {
			return images.length;
		}

		public Object getItem(int position) {
			// getItem returns the position itself, so the gallery's click listener works from
			// indexes, not URLs.
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int pos, View convertView, ViewGroup parent) {

			ImageView i;
			// Each call builds a new ImageView and starts a load for images[pos], then flags
			// imageLoader for cleanup.
			i = new ImageView(context);
			imageLoader.DisplayImage(images[pos], i,60);
			imatge_activat="si";
			//Amplada visualitzada px
			final float scale = getResources().getDisplayMetrics().density;
			// Converts 60 dp to pixels, rounding to nearest: density 1.5 gives 90.5, stored as 90.
			// Density 2.0 gives 120.5, stored as 120.
			int pixelshw  = (int) (60 * scale + 0.5f);
			i.setLayoutParams(new Gallery.LayoutParams(pixelshw, pixelshw));
			i.setScaleType(ImageView.ScaleType.FIT_XY);
			
			return i;

		}
	}  
	
}
