/*
 * Pairs an article id with its read flag, "si" or "no", for one slot of Blog_array. Blog copies
 * these pairs to and from the preferences.
 */
package com.calvato.android;

import android.os.Bundle;

import org.kxml2.kdom.Element;

public class Blog_ids extends Element {
	private String id = null;
	private String llegit = null;
		
		
    /**
     * Blog never calls this, so a new instance holds nulls until both setters run.
     */
    public void onCreate(Bundle savedInstanceState){
      id="0";
      llegit="no";
     }

    //-------------------------------------------------------------
    // Assignem els valors als atributs
    public void set_id (String value) {
    	id = value;
    }
    
    public void set_llegit (String value) {
    	llegit = value;
    }      
    
    public void set_null () {
      id=null;
      llegit=null;     
    }
//-----------------------------------------------------------------
   public String get_id() {
   	return id;
   }
    
   public String get_llegit() {
	   return llegit;
   }    
}
