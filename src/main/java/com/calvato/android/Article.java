/*
 * Holds the fields of one feed row as plain strings, filled one by one through the setters while
 * Blog parses the XML and read back by the getters when Blog builds its list. Each field starts as
 * null and stays null unless a setter or onCreate assigns it.
 */
package com.calvato.android;

import android.os.Bundle;

import org.kxml2.kdom.Element;

public class Article extends Element {
	
	private String object_type = null;
	private String title = null;
 	/**
 	 * Filled from the row's ID tag, not a tag of the same name; Blog uses it as the key for the
 	 * read flags.
 	 */
 	private String products_id = null;
 	private String data = null;
 	private String content = null;    
 	private String image = null;
 	private String url = null;     
	private String postID = null;
	
	
    /**
     * Blog never calls this, so a tag missing from a row leaves its field null rather than empty.
     */
    public void onCreate(Bundle savedInstanceState){
	    	  object_type="";
	    	  title="";
	    	  products_id="";
	    	  data="";
	    	  content="";
	    	  image="";    
	    	  url="";
	    	  postID="";
     }
    
    public void set_object_type (String value) {
    	object_type = value;
    }
    
    public void set_title (String value) {
    	title = value;
    }
    
    public void set_products_id (String value) {
    	products_id = value;
    }
    
    public void set_data (String value) {
    	data = value;
    }
    
    public void set_content (String value) {
    	content = value;
    }
    
    public void set_image (String value) {
    	image = value;
    }
    
    public void set_url (String value) {
    	url = value;
    }
    
    public void set_postID (String value) {
    	postID = value;
    }
    
    //-----------------------------------------------------
    public String get_object_type() {
    	return object_type;
    }
    
    public String get_title() {
    	return title;
    }
    
    public String get_products_id() {
    	return products_id;
    }
    
    public String get_data() {
    	return data;
    }
    
    public String get_content() {
    	return content;
    }
    
    public String get_image() {
    	return image;
    }
        
    public String get_url() {
    	return url;
    }
        
    public String get_postID() {
    	return postID;
    }    
}
