/*
 * Holds the values one catalogue row carries, all as strings, for the parser and list in
 * Cat_nivell1. Setters store whatever they get and getters return it unchanged. It extends kxml2's
 * Element but uses none of its members here.
 */
package com.calvato.android;

import android.os.Bundle;

import org.kxml2.kdom.Element;

public class Category extends Element {
	  /**
	   * null means the tag was absent from the parsed row; "" means it was present but empty.
	   */
	  private String object_type = null;
	  private String name = null;
	  private String category_id = null;
	  private String manufacturer_id = null;
	  private String num_fabricants = null;
	  private String parent_id = null;
	  private String num_prods = null;
	
	  /**
	   * An ordinary method here, not a lifecycle callback: only an explicit call turns the null
	   * fields into empty strings.
	   */
	  public void onCreate(Bundle savedInstanceState) {
		  this.object_type = "";
		  this.name = "";
		  this.category_id = "";
		  this.manufacturer_id = "";
		  this.num_fabricants = "";
		  this.parent_id = "";
		  this.num_prods = "";
	  }
	  
	  public void set_object_type(String object_type) {
		  this.object_type = object_type;
	  }

	  public void set_name(String name) {
		  this.name = name;
	  }

	  public void set_category_id(String category_id) {
		this.category_id = category_id;
	  }
	  
	  public void set_manufacturer_id(String manufacturer_id) {
		this.manufacturer_id = manufacturer_id;
	  }
	  
	  public void set_num_fabricants(String num_fabricants) {
		this.num_fabricants = num_fabricants;
	  }
	  
	  public void set_parent_id(String parent_id) {
		this.parent_id = parent_id;
	  }
	  
	  public void set_num_prods(String num_prods) {
		this.num_prods = num_prods;
	  }
	  
	  public String get_object_type() {
		  return this.object_type;
	  }
	  
	  public String get_name() {
		  return this.name;
	  }
	  
	  public String get_category_id() {
		  return this.category_id;
	  }
	  
	  public String get_manufacturer_id() {
		return this.manufacturer_id;
	  }
	  
	  public String get_num_fabricants() {
		  return this.num_fabricants;
	  }
	  public String get_parent_id() {
		  return this.parent_id;
	  }
	  
	  public String get_num_prods() {
		  return this.num_prods;
	  }
}
