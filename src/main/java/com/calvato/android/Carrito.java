/*
 * Holds the shopping cart as process-wide static state: a list of Product rows plus counters for
 * total units, row count, shipping choice, payment choice and a products string. onCreate resets
 * the scalar fields but leaves the list alone; only vaciar empties the list. Rows are found by
 * buscar_ID, which scans up to num_files and not producte.size().
 */
package com.calvato.android;

import android.app.Application;

import java.util.ArrayList;

public class Carrito extends Application {
	
	private static ArrayList<Product> producte = new ArrayList<Product>();
	private static Integer num_productes = 0;
	private static Integer num_files = 0;
	private static Integer transport = 0;
	/**
	 * Payment defaults to 1 and shipping to 0.
	 */
	private static Integer pagament = 1;
	private static String productes = "";
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		num_productes = 0;
		num_files = 0;
		transport = 0;
		pagament = 1;
		productes = "";
    }
	
	public static Integer get_num_productes() {
        return num_productes;
    }
	
	public static Product get_producte(int pos) {
		
        return producte.get(pos);
    }
	
	public static int get_num_files() {
        return num_files;
    }
	
	public static int get_transport() {
        return transport;
    }
	
	public static int get_pagament() {
        return pagament;
    }
 
    public static String get_productes() {
        return productes;
    }
    
    public static void set_num_productes(Integer valor) {
    	num_productes = valor;
    }
    
    public static void set_producte(Product valor) {
    	
    	// First a blank Product is appended, then the real one is inserted at index num_files.
    	// E.g. an empty list becomes [v1, blank], and a second call gives [v1, v2, blank, blank],
    	// so the first num_files entries are always the real rows.
    	producte.add(new Product());
    	producte.add(get_num_files(), valor);
    	
    	set_num_files(get_num_files() + 1);
    }
    
    public static void set_num_files(int valor) {
    	num_files = valor;
    }
    
    public static void set_transport(int valor) {
    	transport = valor;
    }
    
    public static void set_pagament(int valor) {
    	pagament = valor;
    }
    
    public static void set_productes(String valor) {
    	productes = valor;
    }
    
    public static int buscar_ID(String id) {
    	int result = -1;
    	
    	// Returns the index of the first row whose products_id matches, or -1 if none does.
    	for (int i = 0; i < get_num_files(); i++)
    	{
    		if (producte.get(i).get_products_id().equals(id))
    		{
    			result = i;
    			break;
    		}
    	}
    	
    	return result;
    }
    
    public static void pujar_stock(int id) {
    	// id is a list position, not a product ID, and only the row's count changes here;
    	// num_productes is not touched.
    	producte.get(id).set_num_prods_carrito(producte.get(id).get_num_prods_carrito() + 1);
    }
    
    public static void baixar_stock(int id) {
    	producte.get(id).set_num_prods_carrito(producte.get(id).get_num_prods_carrito() - 1);
    }
    
    public static void vaciar() {
    	int total = get_num_files();
    	for (int i=total-1; i==0; i++)
    	{
    		producte.remove(i);
    	}
    	// clear() removes every entry, blank placeholders included, before both counters are
    	// reset.
    	producte.clear();
    	set_num_files(0);
    	set_num_productes(0);
    }
    
    public static void eliminar_producte(int pos) {
    	// The row's count is read before removal so it can be subtracted; e.g. 3 units in the row
    	// with num_productes 5 leaves 2.
    	int num = get_producte(pos).get_num_prods_carrito();
    	producte.remove(pos);
    	set_num_productes(get_num_productes() - num);
    	set_num_files(get_num_files() - 1);
    }
}
