/*
 * Holds five string fields (object type, name, comment, rating and date) set and read through
 * plain setters and getters. It extends kxml2's Element without using its members here.
 */
package com.calvato.android;

import android.os.Bundle;

import org.kxml2.kdom.Element;

public class Comentario extends Element{
	
	private String object_type = null;
	private String name = null;
	private String comment = null;
	private String rating = null;
	private String date = null;
	
	/**
	 * As in Category, an ordinary method: the fields start null and only an explicit call replaces
	 * them with empty strings.
	 */
	public void onCreate(Bundle savedInstanceState) {
		this.object_type = "";
		this.name = "";
		this.comment = "";
		this.date = "";
		this.rating = "";
	}
	
	public void set_object_type(String object_type) {
		this.object_type = object_type;
    }
	
	public void set_name(String name) {
		this.name = name;
    }
	
	public void set_comment(String comment) {
		this.comment = comment;
    }

	public void set_date(String date) {
		this.date = date;
    }
	
	public void set_rating(String rating) {
		this.rating = rating;
    }
	
	//Getters
	
	public String get_object_type() {
		return this.object_type;
	}
	
	public String get_name() {
		return this.name;
	}
	
	public String get_comment() {
		  return this.comment;
	}
	
	public String get_rating() {
		return this.rating;
	}
	
	public String get_date() {
		return this.date;
	}

}
