/*
 * Holds one order as string fields plus a growing list of Product entries, filled through setters
 * and read through getters. Every field starts null. onCreate sets them all to "", but the class
 * is not an Activity, so that runs only when code calls it directly. set_null resets every string
 * field except comment, url_tracking and telefon, and leaves the product list as it is. The list
 * only grows: set_producto appends, and nothing here removes entries.
 */
package com.calvato.android;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import org.kxml2.kdom.Element;

public class Pedido extends Element
{
	private String object_type=null;
	private String order_id=null;
	private String type=null;
	private String date=null;
	private String status=null;
	private String status_response=null;
	private String send_to=null;
	private String num_prods=null;
	private String comment=null;
	private String total=null;
	private String invoice=null;
	private String insert_rma=null;
	private String is_rma=null;
	private String is_reembols=null;
	private String is_confirm=null;
	private String url_tracking=null;
	private String telefon=null;
	/**
	 * Created empty with each instance; each Product passed to set_producto is appended, so adding
	 * the same Product twice gives two entries.
	 */
	private List<Product> productes= new ArrayList<Product>();
	
	public Pedido() {}

	// OnCreate
	public void onCreate(Bundle savedInstanceState) 
	{
		object_type="";
		order_id="";
		type="";
		date="";
		status="";
		status_response="";
		send_to="";
		num_prods="";
		comment="";
		total="";
		invoice="";
		insert_rma="";
		is_rma="";
		is_reembols="";
		is_confirm="";
		url_tracking = "";
		telefon = "";
	}

	public void set_object_type(String object_type) 
	{
		this.object_type=object_type;
	}

	public void set_order_id(String order_id) 
	{
		this.order_id=order_id;
	}

	public void set_type(String type) 
	{
		this.type=type;
	}

	public void set_date(String date) 
	{
		this.date=date;
	}

	public void set_status(String status) 
	{
		this.status=status;
	}

	public void set_status_response(String status_response) 
	{
		this.status_response=status_response;
	}

	public void set_send_to(String send_to) 
	{
		this.send_to=send_to;
	}

	public void set_num_prods(String num_prods) 
	{
		this.num_prods=num_prods;
	}

	public void set_comment(String comment) 
	{
		this.comment=comment;
	}

	public void set_total(String total) 
	{
		this.total=total;
	}

	public void set_invoice(String invoice) 
	{
		this.invoice=invoice;
	}

	public void set_insert_rma(String insert_rma) 
	{
		this.insert_rma=insert_rma;
	}

	public void set_is_rma(String is_rma) 
	{
		this.is_rma=is_rma;
	}

	public void set_is_reembols(String is_reembols) 
	{
		this.is_reembols=is_reembols;
	}

	public void set_is_confirm(String is_confirm) 
	{
		this.is_confirm=is_confirm;
	}
	
	public void set_url_tracking(String url)
	{
		this.url_tracking = url;
	}
	
	public void set_telefon(String t)
	{
		this.telefon=t;
	}
	
	public void set_producto(Product p)
	{
    	this.productes.add(p);
	}
	
	/**
	 * Fields nulled here read back as null from their getters; the three fields left out, and the
	 * product list, keep their current values.
	 */
	public void set_null()
	{
		object_type=null;
		order_id=null;
		type=null;
		date=null;
		status=null;
		status_response=null;
		send_to=null;
		num_prods=null;
		total=null;
		invoice=null;
		insert_rma=null;
		is_rma=null;
		is_confirm=null;
		is_reembols=null;
	}

	public String get_object_type() 
	{
		return this.object_type;
	}

	public String get_order_id() 
	{
		return this.order_id;
	}

	public String get_type() 
	{
		return this.type;
	}

	public String get_date() 
	{
		return this.date;
	}

	public String get_status() 
	{
		return this.status;
	}

	public String get_status_response() 
	{
		return this.status_response;
	}

	public String get_send_to() 
	{
		return this.send_to;
	}

	public String get_num_prods() 
	{
		return this.num_prods;
	}

	public String get_comment() 
	{
		return this.comment;
	}

	public String get_total() 
	{
		return this.total;
	}

	public String get_invoice() 
	{
		return this.invoice;
	}

	public String get_insert_rma() 
	{
		return this.insert_rma;
	}

	public String get_is_rma() 
	{
		return this.is_rma;
	}

	public String get_is_reembols() 
	{
		return this.is_reembols;
	}

	public String get_is_confirm() 
	{
		return this.is_confirm;
	}
	
	public String get_url_tracking()
	{
		return this.url_tracking;
	}
	
	public String get_telefon()
	{
		return this.telefon;
	}
	
	public List<Product> get_productes()
	{
		// Returns the live list itself, so changes made by a caller show up in this order.
		return this.productes;
	}
	
	public Product get_producte(Integer i)
	{
		// Valid indices run from 0 to get_num_productes() - 1; an index outside that range throws,
		// and a null Integer fails when unboxed.
		return this.productes.get(i);
	}
	
	public Integer get_num_productes()
	{
		return this.productes.size();
	}
}
