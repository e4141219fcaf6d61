/*
 * Holds one user's or address record as plain strings (type, name, surname, address, postal code,
 * city, state, phone, ID, parent id, product count) on top of kXML's kdom Element. Each field has
 * a matching setter and getter that store and return the value exactly as given.
 */
package com.calvato.android;

import android.os.Bundle;

import org.kxml2.kdom.Element;

public class User extends Element{

	
	/**
	 * Every field starts as null and changes only through its setter or onCreate.
	 */
	private String object_type = null;
	private String name = null;
	private String surname = null;
	private String address = null;
	private String postal_code = null;
	private String city = null;
	private String state = null;
	private String phone = null;
	
	private String ID = null;
	private String parent_id = null;
	
	/**
	 * The product count is kept as text, and this class never parses it.
	 */
	private String num_prods = null;
	

	/**
	 * Sets every field to the empty string. Before it is called, each getter returns null, so
	 * callers can tell a field that was never set from one that was cleared.
	 */
	public void onCreate(Bundle savedInstanceState) {
		
		this.object_type = "";
		this.name = "";
		this.surname = "";
		this.address = "";
		this.postal_code = "";
		this.city = "";
		this.state = "";
		this.phone = "";
		this.ID ="";
		this.parent_id ="";
		this.num_prods="";
	}
	
	public void set_object_type (String object_type){
		this.object_type = object_type;
	}

	public void set_name (String name){
		this.name = name;
	}

	public void set_surname (String surname){
		this.surname = surname;
	}

	public void set_address (String address){
		this.address = address;
	}

	public void set_postal_code (String postal_code){
		this.postal_code = postal_code;
	}

	public void set_city (String city){
		this.city = city;
	}

	public void set_state (String state){
		this.state = state;
	}

	public void set_phone (String phone){
		this.phone = phone;
	}

	public void set_ID (String ID){
		this.ID = ID;
	}

	public void set_parent_id (String parent_id){
		this.parent_id = parent_id;
	}

	public void set_num_prods (String num_prods){
		this.num_prods = num_prods;
	}
	
	public String get_object_type(){
		return this.object_type;
	}

	public String get_name(){
		return this.name;
	}

	public String get_surname(){
		return this.surname;
	}

	public String get_address(){
		return this.address;
	}

	public String get_postal_code(){
		return this.postal_code;
	}

	public String get_city(){
		return this.city;
	}
	
	public String get_state(){
		return this.state;
	}
	public String get_phone(){
		return this.phone ;
	}
	
	public String get_ID(){
		return this.ID;
	}	
	
	public String get_parent_id(){
		return this.parent_id ;
	}	
	
	public String get_num_prods(){
		return this.num_prods ;
	}



}
