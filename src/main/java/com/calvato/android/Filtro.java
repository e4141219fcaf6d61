/*
 * Lets the user pick how a product list is sorted and filtered, then reopens that list with the
 * choices. The sort field, order and availability arrive as string extras, and onCreate marks the
 * matching rows by making their check images visible. Each row's click handler keeps its group to
 * one marked image. The apply button turns the visible marks back into codes and starts
 * Llistat_prod with them, then finishes. The options menu either goes home or relaunches this
 * screen with the extras it received.
 */
package com.calvato.android;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class Filtro extends Activity {

	/**
	 * These fields start as the values of the extras with the same keys, and the apply handler
	 * overwrites ordenar, ordre and disponibilidad just before they are sent on.
	 */
	String parent,ordenar;
	String busqueda,manufacturer,ordre,disponibilidad;
	Activity context;
	/**
	 * Gives the apply handler its connectivity check and the toast shown when there is no
	 * connection.
	 */
	private Funcions_globals funcions = new Funcions_globals(this);
	
	//Al crear
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		// A window feature must be requested before setContentView adds content, or Android
		// throws.
		this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.filtros);
		context=this;
		
		// The custom title layout is installed only here, after setContentView, so text_titol,
		// image_titol and boto_titol must be looked up after this call.
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,R.layout.titol_personalitzat_boto);
		
		TextView tv = (TextView) findViewById(R.id.text_titol);		
		Typeface tf2 = Typeface.createFromAsset(getApplicationContext().getAssets(), "fonts/Roboto-Regular.ttf");
		tv.setTypeface(tf2);
		tv.setText(getText(R.string.opciones_avanzadas));
		
		ImageView imtit = (ImageView) findViewById(R.id.image_titol);
		imtit.setImageResource(R.drawable.icon_title);
		
		Button b_aplicar = (Button) findViewById(R.id.boto_titol);
		Typeface tf1 = Typeface.createFromAsset(getApplicationContext().getAssets(), "fonts/Roboto-Bold.ttf");
		b_aplicar.setTypeface(tf1);
		b_aplicar.setText(getText(R.string.aplicar));
		
		// The apply handler and the refresh menu item write these same keys back out, so both
		// screens have to agree on them.
		Bundle bundle = getIntent().getExtras();
		parent= bundle.getString("parent_id");
		busqueda=bundle.getString("busqueda");
		manufacturer=bundle.getString("manufacturer");
		ordenar=bundle.getString("ordenar");
		ordre=bundle.getString("ordre");
		disponibilidad=bundle.getString("disponibilidad");
		
		TextView text_ord = (TextView) findViewById(R.id.t_ordenar);
		TextView text_orden = (TextView) findViewById(R.id.t_orden);
		TextView text_dis = (TextView) findViewById(R.id.t_disponibilidad);
		TextView text_preu = (TextView) findViewById(R.id.text_icona_preu);
		TextView text_nombre = (TextView) findViewById(R.id.text_icona_nombre);
		TextView text_fab = (TextView) findViewById(R.id.text_icona_fab);
		TextView text_vis = (TextView) findViewById(R.id.text_icona_vis);
		TextView text_asc = (TextView) findViewById(R.id.text_icona_asc);
		TextView text_des = (TextView) findViewById(R.id.text_icona_des);
		TextView text_tots = (TextView) findViewById(R.id.text_icona_tots);
		TextView text_stock = (TextView) findViewById(R.id.text_icona_stock);
		
		LinearLayout l_preu = (LinearLayout) findViewById(R.id.linear_chk_preu);
		LinearLayout l_nombre = (LinearLayout) findViewById(R.id.linear_chk_nombre);
		LinearLayout l_fab = (LinearLayout) findViewById(R.id.linear_chk_fab);
		LinearLayout l_vis = (LinearLayout) findViewById(R.id.linear_chk_vis);
		LinearLayout l_asc = (LinearLayout) findViewById(R.id.linear_chk_asc);
		LinearLayout l_des = (LinearLayout) findViewById(R.id.linear_chk_des);
		LinearLayout l_tots = (LinearLayout) findViewById(R.id.linear_chk_tots);
		LinearLayout l_stock = (LinearLayout) findViewById(R.id.linear_chk_stock);
		
		final ImageView i_preu  = (ImageView) findViewById(R.id.image_marcada_preu);
		final ImageView i_nombre  = (ImageView) findViewById(R.id.image_marcada_nombre);
		final ImageView i_fab  = (ImageView) findViewById(R.id.image_marcada_fab);
		final ImageView i_vis  = (ImageView) findViewById(R.id.image_marcada_vis);
		final ImageView i_asc  = (ImageView) findViewById(R.id.image_marcada_asc);
		final ImageView i_des = (ImageView) findViewById(R.id.image_marcada_des);
		final ImageView i_tots  = (ImageView) findViewById(R.id.image_marcada_tots);
		final ImageView i_stock = (ImageView) findViewById(R.id.image_marcada_stock);
		
		// Reports one screen view, named by the screen's title string, to the shared analytics
		// tracker.
		Tracker t = ((Globals) this.getApplication()).getTracker(Globals.TrackerName.APP_TRACKER); 
		t.setScreenName(this.getText(R.string.opciones_avanzadas).toString()); t.enableAdvertisingIdCollection(true);
		t.send(new HitBuilders.AppViewBuilder().build());
		
		text_ord.setTypeface(tf1);
		text_orden.setTypeface(tf1);
		text_dis.setTypeface(tf1);
		
		text_preu.setTypeface(tf2);
		text_nombre.setTypeface(tf2);
		text_fab.setTypeface(tf2);
		text_vis.setTypeface(tf2);
		text_asc.setTypeface(tf2);
		text_des.setTypeface(tf2);
		text_tots.setTypeface(tf2);
		text_stock.setTypeface(tf2);
		
		// The four sort rows act as one radio group: tapping an unmarked row marks it and hides
		// the other three. Tapping the row that is already marked does nothing, so the mark cannot
		// be cleared.
		l_preu.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	        	if(i_preu.getVisibility() ==	View.INVISIBLE) {
	        		i_preu.setVisibility(View.VISIBLE);
	        		i_nombre.setVisibility(View.INVISIBLE);
	        		i_fab.setVisibility(View.INVISIBLE);
	        		i_vis.setVisibility(View.INVISIBLE);
	        	}
	        }
		});
		
		l_nombre.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	        	if(i_nombre.getVisibility() ==	View.INVISIBLE) {
	        		i_nombre.setVisibility(View.VISIBLE);
	        		i_preu.setVisibility(View.INVISIBLE);
	        		i_fab.setVisibility(View.INVISIBLE);
	        		i_vis.setVisibility(View.INVISIBLE);
	        	}
	        }
		});
		
		l_fab.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	        	if(i_fab.getVisibility() ==	View.INVISIBLE) {
	        		i_fab.setVisibility(View.VISIBLE);
	        		i_preu.setVisibility(View.INVISIBLE);
	        		i_nombre.setVisibility(View.INVISIBLE);
	        		i_vis.setVisibility(View.INVISIBLE);
	        	}
	        }
		});
		
		l_vis.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	        	if(i_vis.getVisibility() ==	View.INVISIBLE) {
	        		i_vis.setVisibility(View.VISIBLE);
	        		i_preu.setVisibility(View.INVISIBLE);
	        		i_fab.setVisibility(View.INVISIBLE);
	        		i_nombre.setVisibility(View.INVISIBLE);
	        	}
	        }
		});
		
		// The asc and des rows form a two-way group with the same rule: a tap only switches the
		// marks when the tapped row is unmarked.
		l_asc.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	        	if(i_asc.getVisibility() ==	View.INVISIBLE) {
	        		i_asc.setVisibility(View.VISIBLE);
	        		i_des.setVisibility(View.INVISIBLE);
	        	}
	        }
		});
		
		l_des.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	        	if(i_des.getVisibility() ==	View.INVISIBLE) {
	        		i_des.setVisibility(View.VISIBLE);
	        		i_asc.setVisibility(View.INVISIBLE);
	        	}
	        }
		});
		
		// The tots and stock rows are the availability pair and follow the same two-way rule.
		l_tots.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	        	if(i_tots.getVisibility() ==	View.INVISIBLE) {
	        		i_tots.setVisibility(View.VISIBLE);
	        		i_stock.setVisibility(View.INVISIBLE);
	        	}
	        }
		});
		
		l_stock.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	        	if(i_stock.getVisibility() ==	View.INVISIBLE) {
	        		i_stock.setVisibility(View.VISIBLE);
	        		i_tots.setVisibility(View.INVISIBLE);
	        	}
	        }
		});
		
		//Marcar correctament les opcions rebudes
		if(ordenar.equals("1")) {
			// Code 1 marks i_preu, 2 marks i_nombre, 4 marks i_fab and 5 marks i_vis. Any other
			// code leaves the four images as the layout inflated them.
			i_preu.setVisibility(View.VISIBLE);
        	i_nombre.setVisibility(View.INVISIBLE);
        	i_fab.setVisibility(View.INVISIBLE);
        	i_vis.setVisibility(View.INVISIBLE);
		}
		if(ordenar.equals("2")) {
			i_nombre.setVisibility(View.VISIBLE);
        	i_preu.setVisibility(View.INVISIBLE);
        	i_fab.setVisibility(View.INVISIBLE);
        	i_vis.setVisibility(View.INVISIBLE); 	
		}
		if(ordenar.equals("4")) {
			i_fab.setVisibility(View.VISIBLE);
        	i_preu.setVisibility(View.INVISIBLE);
        	i_nombre.setVisibility(View.INVISIBLE);
        	i_vis.setVisibility(View.INVISIBLE);	
		}
		if(ordenar.equals("5")) {
			i_vis.setVisibility(View.VISIBLE);
        	i_preu.setVisibility(View.INVISIBLE);
        	i_fab.setVisibility(View.INVISIBLE);
        	i_nombre.setVisibility(View.INVISIBLE);	
		}
		// "a" marks i_asc and "d" marks i_des. Other values change neither image.
		if(ordre.equals("a")) {
			i_asc.setVisibility(View.VISIBLE);
        	i_des.setVisibility(View.INVISIBLE);	
		}
		if(ordre.equals("d")) {
			i_des.setVisibility(View.VISIBLE);
        	i_asc.setVisibility(View.INVISIBLE);
		}
		// "0" marks i_tots and "1" marks i_stock.
		if(disponibilidad.equals("0")) {
			i_tots.setVisibility(View.VISIBLE);
        	i_stock.setVisibility(View.INVISIBLE);
		}
		if(disponibilidad.equals("1")) {
			i_stock.setVisibility(View.VISIBLE);
        	i_tots.setVisibility(View.INVISIBLE);
		}
		
		b_aplicar.setOnClickListener(new Button.OnClickListener() {
    		@Override
    		public void onClick(View v) {
    		// With no connection the user only gets a toast and stays on this screen, and nothing
    		// is written back to the fields.
    		if (funcions.checkInternetConnection() == false) {
            		funcions.cridar_toast("no_internet");
            	} else {
            	
		        	// This reverses the mapping used in onCreate. The checks run in the order 1,
		        	// 4, 2, 5, so if several images were visible the last one checked would win.
		        	// If none is visible, ordenar keeps the value it received. For example,
		        	// ordenar arrives as "2" and the user taps the price row, which leaves only
		        	// i_preu visible, so "1" is sent.
		        	if(i_preu.getVisibility() == View.VISIBLE) {
		        		ordenar="1";
		        	}
		        	if(i_fab.getVisibility() == View.VISIBLE) {
		        		ordenar="4";
		        	}
		        	if(i_nombre.getVisibility() == View.VISIBLE) {
		        		ordenar="2";
		        	}
		        	if(i_vis.getVisibility() == View.VISIBLE) {
		        		ordenar="5";
		        	}
		        	if(i_asc.getVisibility() == View.VISIBLE) {
		        		ordre="a";
		        	}
		        	if(i_des.getVisibility() == View.VISIBLE) {
		        		ordre="d";
		        	}
		        	if(i_tots.getVisibility() == View.VISIBLE) {
		        		disponibilidad="0";
		        	}
		        	if(i_stock.getVisibility() == View.VISIBLE) {
		        		disponibilidad="1";
		        	}
		        	
		        	// busqueda is always sent as "NO" here, whatever value was received. finish()
		        	// removes this screen, so going back from the list skips it.
		        	Intent intent = new Intent();

		        	intent.setComponent(new ComponentName(Filtro.this, Llistat_prod.class));
		        	intent.putExtra("parent_id", parent);
		        	intent.putExtra("busqueda", "NO");
		        	intent.putExtra("manufacturer", manufacturer);
		        	intent.putExtra("ordenar", ordenar);
		        	intent.putExtra("ordre", ordre);
		        	intent.putExtra("disponibilidad", disponibilidad);
		        	
		            startActivity(intent);
		            finish();
            	}
		    }
		});
	}

	
	/**
	 * The two items get ids 0 and 1, the values onOptionsItemSelected switches on.
	 */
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
            // Any item id other than 0 or 1 returns false.
            boolean res = false;

            switch(item.getItemId()) {
            
            case 0:
                    Intent startMain = new Intent(this, CalvatoActivity.class);
                    // CLEAR_TOP with SINGLE_TOP closes the screens above the home activity and reuses it
                    // instead of stacking a new one.
                    startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(startMain);
                    finish();
                    res = true;
                    break;
                    
            // This rebuilds the screen from the fields. They only change inside the apply handler,
            // which finishes the activity, so this sends the values first received and drops any
            // marks not yet applied.
            case 1:
            	Intent intent = new Intent();
	        	intent.setComponent(new ComponentName(Filtro.this, Filtro.class));
	        	intent.putExtra("parent_id", parent);
	        	intent.putExtra("busqueda", busqueda);
	        	intent.putExtra("manufacturer", manufacturer);
	        	intent.putExtra("ordenar", ordenar);
	        	intent.putExtra("ordre", ordre);
	        	intent.putExtra("disponibilidad", disponibilidad);
	            startActivity(intent);
	            finish();
	            res = true;
	            break;
        }
        return res;

    }

}
