/*
 * Application subclass that holds session-wide state in static fields, reached through static
 * getters and setters, and lazily builds analytics trackers. onCreate sets the login fields to
 * empty strings when the process starts. Funcions_globals.Load_preferences later overwrites them
 * from storage, using null for keys that were never saved.
 */
package com.calvato.android;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

public class Globals extends Application
{
   public enum TrackerName { APP_TRACKER, GLOBAL_TRACKER, ECOMMERCE_TRACKER }
   HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();

   /**
    * Creates at most one Tracker per enum value on first request and returns the cached one
    * afterwards. All three values are built from the same R.xml.app_tracker configuration but get
    * separate instances. synchronized stops two threads from both seeing the key missing and
    * creating two trackers.
    */
   synchronized public Tracker getTracker(TrackerName trackerId) 
   {
       if (!mTrackers.containsKey(trackerId)) 
       {
           GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
           Tracker t = analytics.newTracker(R.xml.app_tracker);
           mTrackers.put(trackerId, t);
       }
       return mTrackers.get(trackerId);
   }

	private static String username;
	private static String password;
	private static String customer_ID;
	private static String mail;
	private static String registrationKey;
	private static float IVA = 1.21f;
	/**
	 * Has no setter and is not reset in onCreate, so it stays at 15; it sets how many blog slots
	 * Load_preferences reads.
	 */
	private static int num_articles_blog = 15;
	private static String notificacions = "";
	private static int num_notificacions = 0;

	  @Override
	  public void onCreate() 
	  {
	    super.onCreate();
	    // reset the global values
	    username = "";
	    password = "";
	    customer_ID = "";
	    mail = "";
	    registrationKey = null;
		// IVA and the notification fields are set back to the same values their declarations give,
		// so a new process starts from those values whatever a setter stored earlier.
		IVA = 1.21f;
		notificacions = "";
		num_notificacions = 0;

	  }
	  
	  public static String getUsername(){
	    return username;
	  }
	  
	  public static String getPassword(){
	    return password;
	  }
	  
	  public static String getCustomer_ID(){
		return customer_ID;
	  }
	  
	  public static String getMail(){
		return mail;
	  }
	  
	  public static String getregistrationKey(){
			return registrationKey;
	  }
	  
	  public static float getIVA(){
		return IVA;
	   }
	  
	  public static int get_num_articles_blog(){
		   return num_articles_blog;
		}
	  public static String get_notificacions(){
		   return notificacions;
		}
	  public static int get_num_notificacions(){
		   return num_notificacions;
		}
	  
	  public static void setUsername(String username){
		Globals.username = username;
	  }
	  
	  public static void setPassword(String password){
		Globals.password = password;
	  }
	  
	  public static void setCustomer_ID(String customer_ID){
		Globals.customer_ID = customer_ID;
	  }
	  
	  public static void setMail(String mail){
		Globals.mail = mail;
	  }
	  
	  public static void setregistrationKey(String registrationKey){
			Globals.registrationKey = registrationKey;
	  }
	  
	  public static void setIVA(float IVA){
			Globals.IVA = IVA;
	  }
	  
	  public static void set_notificacions(String n){
		    Globals.notificacions = n;
	  }
	  
	  public static void set_num_notificacions(int n){
		    Globals.num_notificacions = n;
	  }
	  
}
