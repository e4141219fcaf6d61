/*
 * Holds one order-status line as six string fields (text, value and flags) set and read one by
 * one. Every field starts null, onCreate sets all six to "" only when called explicitly, and
 * set_null returns all six to null. Flags are kept as strings exactly as given, with no parsing
 * here.
 */
package com.calvato.android;

import android.os.Bundle;

import org.kxml2.kdom.Element;

public class Pedido_estado extends Element
{
	private String object_type=null;
	private String text=null;
	private String is_title=null;
	private String value=null;
	private String is_subtotal=null;
	private String is_bold_value=null;

	// OnCreate
	public void onCreate(Bundle savedInstanceState) 
	{
		object_type="";
		text = "";
		is_title = "";
		value = "";
		is_subtotal = "";
		is_bold_value = "";
	}

	public void set_object_type(String object_type) 
	{
		this.object_type=object_type;
	}

	public void set_text(String text) 
	{
		this.text=text;
	}

	public void set_is_title(String is_title) 
	{
		this.is_title=is_title;
	}

	public void set_value(String value) 
	{
		this.value=value;
	}

	public void set_is_subtotal(String is_subtotal) 
	{
		this.is_subtotal=is_subtotal;
	}

	public void set_is_bold_value(String is_bold_value) 
	{
		this.is_bold_value=is_bold_value;
	}
	
	public void set_null()
	{
		this.object_type=null;
		text = null;
		is_title = null;
		value = null;
		is_subtotal = null;
		is_bold_value = null;
	}

	public String get_object_type() 
	{
		return this.object_type;
	}

	public String get_text() 
	{
		return text;
	}

	public String get_is_title() 
	{
		return is_title;
	}

	public String get_value() 
	{
		return value;
	}

	public String get_is_subtotal() 
	{
		return is_subtotal;
	}

	public String get_is_bold_value() 
	{
		return is_bold_value;
	}

}
