/*
 * Holds a process-wide list of favourite Product objects in static fields. A separate counter,
 * num_files, is what callers use as the number of stored entries. Lookup, removal and emptying all
 * work on these shared statics.
 */
package com.calvato.android;

import android.app.Application;

import java.util.ArrayList;

public class Favoritos extends Application {
	
	/*****Declaración de variables generales*****/
	
	private static ArrayList<Product> producte = new ArrayList<Product>();
	/**
	 * Counted separately from the list's own size; onCreate resets it to 0.
	 */
	private static  Integer num_files = 0;
	
	@Override
	public void onCreate(){
		super.onCreate();
		num_files = 0;
	}
	
	public static Product get_producte(int pos){
		return producte.get(pos);
	}
	
	public static int get_num_files(){
		return num_files;
	}
	
	public static void set_producte(Product p){
		producte.add(new Product());
		producte.add(get_num_files(), p);
		set_num_files(get_num_files() + 1);
	}
	
	public static void set_num_files(int i){
		num_files = i;
	}

	/**
	 * Scans only the first num_files entries and returns the index of the first product whose
	 * products_id equals id, or -1 when none matches.
	 */
	public static int buscar_ID(String id){
		int posicion = -1;
		for (int i = 0; i < get_num_files(); i++){
			if (producte.get(i).get_products_id().equals(id)){
				posicion = i;
				break;
			}
		}
		return posicion;
	}
	
	public static void vaciar(){
		int total = get_num_files();
		for (int i = total - 1; i == 0; i++){
			producte.remove(i);
		}
		// After clear() the list is empty, and the counter is reset to match.
		producte.clear();
		set_num_files(0);
	}
	
	public static void eliminar_producte(int i){
		producte.remove(i);
		// Later entries shift down one index after removal, and the counter drops by one.
		set_num_files(get_num_files() - 1);
	}
	
}
