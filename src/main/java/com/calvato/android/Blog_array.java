package com.calvato.android;

import android.app.Application;

/**
 * Used only through its static members. One Blog_ids per slot, sized from Globals when the class
 * loads.
 */
public class Blog_array extends Application {
	//Array que guarda els identificadors dels articles del blog i si s'han llegit
	static private Blog_ids[] ids = new Blog_ids[Globals.get_num_articles_blog()];
   
	@Override
    public void onCreate() {
    	super.onCreate();
    }
    
    /**
     * Slots are null until this runs. set_ids, buscar_ID and get_blog_llegits all need it first.
     */
    public static void inicialitzar() {
    	for(int i =0;i<Globals.get_num_articles_blog();i++) {
    		ids[i] = new Blog_ids();
    	}
    }

    
    // Retorna l'objecte Blog_ids en la posició indicada
    public static Blog_ids get_blog_id(int pos) {   	
    	return ids[pos];
    }

    public static String[] get_blog_llegits() {
    	String[] llegits = new String[Globals.get_num_articles_blog()];
    	for(int i =0;i<Globals.get_num_articles_blog();i++) {
    		llegits[i] = ids[i].get_llegit();
    	}    	
    	return llegits;
    }
        
    // Copia els valors de l'objecte Blog_ids a l'array en la posició indicada
    public static void set_ids(Blog_ids b, int pos)  {
		// Copies values into the existing slot object, so the caller may reuse b afterwards.
		ids[pos].set_id(b.get_id());
		ids[pos].set_llegit(b.get_llegit());		
    }
    
    public static String buscar_ID(String id) {
    	for(int i=0;i<Globals.get_num_articles_blog();i++) {
    		if (ids[i].get_id() != null && ids[i].get_id().equals(id)) {
    			return ids[i].get_llegit();
    		}
    	}
    	// Sentinel for an id found in no slot; Blog treats it as a new, unread article.
    	return "no_trobat";
    	
    }
    
}
