/*
 * Provides helpers shared across screens, with the Context passed to the constructor supplying
 * system services, assets, resources and preferences. It offers a connectivity check, a blocking
 * HTTP GET that returns the response body as text, a parser that turns that text into a DOM
 * Document, float rounding, a custom toast chosen by a string code, and session persistence.
 * getXML and XMLfromString form a fetch-then-parse pipeline, and both signal failure by returning
 * null. Load_preferences and CerrarSession share the private preferences file "Shared": the first
 * copies saved values into the static holders Globals, Carrito, Favoritos and Blog_array, and the
 * second clears the login part of them.
 */
package com.calvato.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class Funcions_globals {//Clase usada para definir los metodos a usar varias veces en todas la app

    /**
     * Supplies system services, assets, resources and preferences for every method except Round;
     * it is set once in the constructor and never reassigned.
     */
    Context context;
    
    public Funcions_globals(Context mContext)
    {
    	context = mContext;
    }
    
	 // Comprobar conexion
	 public boolean checkInternetConnection() 
     {
         // getActiveNetworkInfo is called up to three times; a null result, meaning no active
         // network, short-circuits the check to false, as does a network that is present but not
         // available or not connected.
         ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE );
         boolean isInternetAvailable=false;
         if (cm.getActiveNetworkInfo() != null
             && cm.getActiveNetworkInfo().isAvailable()
             && cm.getActiveNetworkInfo().isConnected()) 
         {
             isInternetAvailable = true;
         } 
         else
         {
             Log.v("Internet","Internet Connection Not Present");
         }
         return isInternetAvailable;
     }
	 
	 /**
	  * Performs a blocking GET with a fresh DefaultHttpClient on each call and reads the whole
	  * entity as a String. Any IOException, including the encoding and malformed-URL subclasses
	  * caught first, is swallowed and the method returns null, so callers must treat null as a
	  * failed fetch.
	  */
	 public String getXML(String url) {
		String line = null;
		try {
			HttpClient httpclient = new DefaultHttpClient();

			HttpGet httpget = new HttpGet(url);
			HttpResponse response = httpclient.execute(httpget);
			HttpEntity entity = response.getEntity();
			// EntityUtils.toString decodes with the charset the response declares, falling back to
			// ISO-8859-1 when none is given.
			line = EntityUtils.toString(entity);
			// Every &quot; in the raw text becomes two apostrophes before parsing. Text read from
			// the parsed document therefore shows '' wherever the server sent a double quote.
			line = line.replaceAll("&quot;","''");
		
		} catch (UnsupportedEncodingException e) {

		} catch (MalformedURLException e) {

		} catch (IOException e1) {

		}

		return line;
	}
	 
	 
	 
	 
	 
	 /**
	  * Parses an in-memory XML string into a DOM Document. A configuration error, malformed markup
	  * or read error is logged under the tag "Error Doc" and turned into a null return. xml must
	  * not be null: the null that getXML returns on failure makes the StringReader constructor
	  * throw NullPointerException, which none of the catch blocks handle.
	  */
	 public  Document XMLfromString(String xml){
	    	 //Creamos un objeto DocumentBuilderFactory
	    	 DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
	    	 //No expandimos las entidades declaradas en el documento
	    	 dbf.setExpandEntityReferences(false);
		        
	    	 //Creamos objeto DocumentBuilder usando DocumentBuilderFactory
	    	 DocumentBuilder db;
	    	 //Parseamos el string a formato XML
	    	 Document doc = null;
	 
	         try {
	 
	             db = dbf.newDocumentBuilder();
	             // Because the source is a character stream rather than bytes, the parser takes
	             // the text as already decoded and does not apply the encoding named in the XML
	             // declaration.
	             InputSource is = new InputSource();
	             is.setCharacterStream(new StringReader(xml));
	             doc = db.parse(is); 
	 
	             } catch (ParserConfigurationException e) {
	                 Log.d("Error Doc", "XML parse error: " + e.getMessage());
	                 return null;
	             } catch (SAXException e) {
	                 Log.d("Error Doc", "Wrong XML file structure: " + e.getMessage());
	                 return null;
	             } catch (IOException e) {
	                 Log.d("Error Doc", "I/O exeption: " + e.getMessage());
	                 return null;
	             }
	         return doc;
	     }
	   

	 /**
	  * Rounds Rval to Rpl decimal places by scaling by 10^Rpl, rounding half up to an int and
	  * scaling back; for example Round(3.14159f, 2) goes 314.159 -> 314 -> 3.14. A negative Rpl
	  * rounds to tens or hundreds: Round(1234f, -2) scales to 12.34, rounds to 12 and returns
	  * 1200. Math.round(float) returns an int, so a scaled value beyond the int range is clamped,
	  * and the float result may print with more digits than Rpl.
	  */
	 public float Round(float Rval, int Rpl) {
		  float p = (float)Math.pow(10,Rpl);
		  float tmp = Math.round(Rval * p);
		  return tmp/p;
		 }
	 
	 
	 /**
	  * Shows a custom toast whose text and icon are picked by comparing r against fixed codes. The
	  * first match wins, and any unmatched value, such as a user name, falls through to a welcome
	  * message followed by r. r must be non-null because every branch test calls r.equals. The
	  * layout is inflated and the font loaded again on each call.
	  */
	 public void cridar_toast(String r){//Esto lo usaremos para cirdar al toast con la alerta de programa
	    	
		 	Typeface tf; 
		    View layout ;
			ImageView im;
			TextView te;
			
		 	 //traspasamos la fuente de texto creada en la carpeta assets a una variable para usarla luego en los texviews que queramos
			tf = Typeface.createFromAsset(context.getApplicationContext().getAssets(),"fonts/Roboto-Bold.ttf");
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Inflating with a null parent discards the root element's layout parameters; the
			// inflated view becomes the whole toast content once setView is called.
			layout = inflater.inflate(R.layout.toast_personalitzat, null);
		
			 // get the icon and text views of the layout
			im = (ImageView) layout.findViewById(R.id.icono_toast);
			te = (TextView) layout.findViewById(R.id.text_toast);   
			te.setTypeface(tf);

			// In every branch the text handed to makeText is not what appears, because setView
			// replaces the toast's default view with layout. The visible text and icon are the
			// ones set on te and im just before, so changing a message means changing the
			// te.setText call.
			Toast toast;
			int duration = Toast.LENGTH_SHORT;
			// Only the missatge_enviat branch uses the long duration; every other branch,
			// including the fallback, uses the short one.
			int durationllarga = Toast.LENGTH_LONG;
     
	    	if (r.equals("mail_error"))
	    	{
	    		te.setText(R.string.identificacion_mail_Error);
	    		im.setImageResource(R.drawable.hud_error);
	    		
	    		toast = Toast.makeText(context, R.string.identificacion_mail_Error, duration);
	    		toast.setView(layout);
	    		toast.show();

	    	}else if(r.equals("clau_error"))
	    	{
	    		te.setText(R.string.identificacion_clau_Error);
	    		im.setImageResource(R.drawable.hud_error);
	    		
	    		toast = Toast.makeText(context, R.string.identificacion_mail_Error, duration);
	    		toast.setView(layout);
	    		toast.show();
	    	
	    	}else if(r.equals("clave_error"))
	    	{
	    		te.setText(R.string.clave_error);
	    		im.setImageResource(R.drawable.hud_error);
	    		
	    		toast = Toast.makeText(context, R.string.clave_error, duration);
	    		toast.setView(layout);
	    		toast.show();
	    		
	    	}else if(r.equals("clave_actual_error"))
	    	{
	    		te.setText(R.string.clave_actual_error);
	    		im.setImageResource(R.drawable.hud_error);
	    		
	    		toast = Toast.makeText(context, R.string.clave_actual_error, duration);
	    		toast.setView(layout);
	    		toast.show();
	    		
	    	}else if(r.equals("nueva_clave_ok"))
	    	{
	    		te.setText(R.string.nueva_clave_ok);
	    		im.setImageResource(R.drawable.hud_correcto);
	    		
	    		toast = Toast.makeText(context, R.string.nueva_clave_ok, duration);
	    		toast.setView(layout);
	    		toast.show();
	    		
	    	}else if(r.equals("cancelar"))
	    	{
	    		te.setText(R.string.identificacionCancel);
	    		im.setImageResource(R.drawable.hud_error);
	    		
	    		toast = Toast.makeText(context, R.string.identificacionCancel, duration);
	    		toast.setView(layout);
	    		toast.show();

	    	}else if(r.equals("error_loguin"))
	    	{
	    		te.setText(R.string.error_loguin);
	    		im.setImageResource(R.drawable.hud_error);
	    		
	    		toast = Toast.makeText(context, R.string.error_loguin, duration);
	    		toast.setView(layout);
	    		toast.show();

	    	}else if(r.equals("3"))
	    	{
	    		// This code has no string resource, so the same literal is set directly on the
	    		// view and passed to makeText.
	    		te.setText("En construcci\u00f3");
	    		im.setImageResource(R.drawable.hud_alerta);
	    		
	    		toast = Toast.makeText(context, "En construcci\u00f3", duration);
	    		toast.setView(layout);
	    		toast.show();

	    	}else if(r.equals("buscador"))
	    	{
	    		te.setText(R.string.buscador_error);
				im.setImageResource(R.drawable.hud_error);
				    		
	    		toast = Toast.makeText(context, R.string.buscador_error, duration);
	    		toast.setView(layout);
	    		toast.show();

	    	}else if(r.equals("recordar_ok"))
		    {
				te.setText(R.string.recordar_ok);
				im.setImageResource(R.drawable.hud_correcto);
				    		
				toast = Toast.makeText(context, R.string.recordar_ok, duration);
				toast.setView(layout);
				toast.show();

		    }else if(r.equals("email_no_existe"))
		    {
				te.setText(R.string.email_no_existe);
				im.setImageResource(R.drawable.hud_error);
				    		
				toast = Toast.makeText(context, R.string.email_no_existe, duration);
				toast.setView(layout);
				toast.show();

		    }else if(r.equals("cerrar_sesion"))
		    {
				te.setText(R.string.cerrar_sesion);
				im.setImageResource(R.drawable.hud_correcto);
				    		
				toast = Toast.makeText(context, R.string.cerrar_sesion, duration);
				toast.setView(layout);
				toast.show();

		    }else if(r.equals("unitats_minimes"))
		    {
				te.setText(R.string.unitats_minimes);
				im.setImageResource(R.drawable.hud_alerta);
				    		
				toast = Toast.makeText(context, R.string.unitats_minimes, duration);
				toast.setView(layout);
				toast.show();

	      }else if(r.equals("contra_no"))
		  {
				te.setText(R.string.contra_no);
				im.setImageResource(R.drawable.hud_alerta);
				    		
				toast = Toast.makeText(context, R.string.contra_no, duration);
				toast.setView(layout);
				toast.show();

	      }else if(r.equals("contra_no_urgent"))
		  {
				te.setText(R.string.contra_no_urgent);
				im.setImageResource(R.drawable.hud_alerta);
				    		
				toast = Toast.makeText(context, R.string.contra_no_urgent, duration);
				toast.setView(layout);
				toast.show();

	      }else if(r.equals("no_internet"))
		  {
				te.setText(R.string.no_internet);
				im.setImageResource(R.drawable.hud_connecting_off);
				      		
				toast = Toast.makeText(context, R.string.no_internet, duration);
				toast.setView(layout);
				toast.show(); 
				
	      }else if(r.equals("no_productos_carrito"))
		  {
				te.setText(R.string.no_productos_carrito);
				im.setImageResource(R.drawable.hud_carrito_off);
				      		
				toast = Toast.makeText(context, R.string.no_productos_carrito, duration);
				toast.setView(layout);
				toast.show(); 
				
	      }else if(r.equals("xml_error"))
		  {
				te.setText(R.string.xml_error);
				im.setImageResource(R.drawable.hud_error);
				      		
				toast = Toast.makeText(context, R.string.xml_error, duration);
				toast.setView(layout);
				toast.show(); 
		  	
		  }else if(r.equals("uri_error"))
		  {
				te.setText(R.string.uri_error);
				im.setImageResource(R.drawable.hud_error);
				      		
				toast = Toast.makeText(context, R.string.uri_error, duration);
				toast.setView(layout);
				toast.show(); 
		  
		  }else if(r.equals("no_element"))
		  {
				te.setText(R.string.no_element);
				im.setImageResource(R.drawable.hud_error);
			
				toast = Toast.makeText(context, R.string.no_element, duration);
				toast.setView(layout);
				toast.show(); 
		  
		  }else if(r.equals("no_telefon_seguiment"))
		  {
				te.setText(R.string.no_telefon_seguiment);
				im.setImageResource(R.drawable.hud_error);
			
				toast = Toast.makeText(context, R.string.no_telefon_seguiment, duration);
				toast.setView(layout);
				toast.show(); 
		  
		  }else if(r.equals("no_telefon"))
		  {
				te.setText(R.string.no_telefon);
				im.setImageResource(R.drawable.hud_error);
			
				toast = Toast.makeText(context, R.string.no_telefon, duration);
				toast.setView(layout);
				toast.show(); 
				
		  }else if(r.equals("favorito"))
		  {
				te.setText(R.string.favorito);
				im.setImageResource(R.drawable.hud_favorit_on);
			
				toast = Toast.makeText(context, R.string.favorito, duration);
				toast.setView(layout);
				toast.show(); 
				
		  }else if(r.equals("favorito_eliminar"))
		  {
				te.setText(R.string.favorito_eliminar);
				im.setImageResource(R.drawable.hud_favorit_off);
			
				toast = Toast.makeText(context, R.string.favorito, duration);
				toast.setView(layout);
				toast.show(); 
				
		  }else if(r.equals("producto_insertado"))
		  {
				te.setText(R.string.producto_insertado);
				im.setImageResource(R.drawable.hud_carrito);
			
				toast = Toast.makeText(context, R.string.producto_insertado, duration);
				toast.setView(layout);
				toast.show(); 
				
		  }else if(r.equals("no_existeix_favorito"))
		  {
				te.setText(R.string.no_existeix_favorito);
				im.setImageResource(R.drawable.hud_favorit_off);
			
				toast = Toast.makeText(context, R.string.no_existeix_favorito, duration);
				toast.setView(layout);
				toast.show(); 
				
		  }else if(r.equals("no_existeix_producte"))
		  {
				te.setText(R.string.no_existeix_producte);
				im.setImageResource(R.drawable.hud_error);
			
				toast = Toast.makeText(context, R.string.no_existeix_producte, duration);
				toast.setView(layout);
				toast.show(); 
				
		  }else if(r.equals("actualizando_stock"))
		  {
				te.setText(R.string.actualizando_stock);
				im.setImageResource(R.drawable.hud_correcto);
			
				toast = Toast.makeText(context, R.string.actualizando_stock, duration);
				toast.setView(layout);
				toast.show(); 			
				
		  }else if(r.equals("cliente_correo"))
		  {
				te.setText(R.string.cliente_correo);
				im.setImageResource(R.drawable.hud_error);
			
				toast = Toast.makeText(context, R.string.cliente_correo, duration);
				toast.setView(layout);
				toast.show(); 			
				
		  }else if(r.equals("no_factura"))
		  {
				te.setText(R.string.no_factura);
				im.setImageResource(R.drawable.hud_error);
			
				toast = Toast.makeText(context, R.string.no_factura, duration);
				toast.setView(layout);
				toast.show(); 	
				
		  }else if(r.equals("no_rma"))
		  {
				te.setText(R.string.no_rma);
				im.setImageResource(R.drawable.hud_error);
			
				toast = Toast.makeText(context, R.string.no_rma, duration);
				toast.setView(layout);
				toast.show(); 			
				
		  }else if(r.equals("no_insert_rma"))
		  {
				te.setText(R.string.no_insert_rma);
				im.setImageResource(R.drawable.hud_error);
			
				toast = Toast.makeText(context, R.string.no_insert_rma, duration);
				toast.setView(layout);
				toast.show(); 			
				
		  }else if(r.equals("no_text"))
		  {
				te.setText(R.string.no_text);
				im.setImageResource(R.drawable.hud_error);
			
				toast = Toast.makeText(context, R.string.no_text, duration);
				toast.setView(layout);
				toast.show(); 			
				
		  }else if(r.equals("missatge_enviat"))
		  {
				te.setText(R.string.missatge_enviat);
				im.setImageResource(R.drawable.hud_correcto);
			
				toast = Toast.makeText(context, R.string.missatge_enviat, durationllarga);
				toast.setView(layout);
				toast.show(); 			
				
		  }else if(r.equals("suscription"))
		  {
				te.setText(R.string.suscription_correct);
				im.setImageResource(R.drawable.hud_correcto);
			
				toast = Toast.makeText(context, R.string.suscription_correct, duration);
				toast.setView(layout);
				toast.show(); 			
				
		  }else if(r.equals("comanda_ya_confirmada"))
		  {
				te.setText(R.string.comanda_ya_confirmada);
				im.setImageResource(R.drawable.hud_error);
			
				toast = Toast.makeText(context, R.string.comanda_ya_confirmada, duration);
				toast.setView(layout);
				toast.show(); 			
				
		  }else if(r.equals("pedido_confirmado"))
		  {
				te.setText(R.string.pedido_confirmado);
				im.setImageResource(R.drawable.hud_correcto);
			
				toast = Toast.makeText(context, R.string.pedido_confirmado, duration);
				toast.setView(layout);
				toast.show(); 			
				
		  }else if(r.equals("no_noticies"))
		  {
				te.setText(R.string.no_noticies);
				im.setImageResource(R.drawable.hud_error);
			
				toast = Toast.makeText(context, R.string.no_noticies, duration);
				toast.setView(layout);
				toast.show(); 			
				
		  }else if(r.equals("correo_error"))
		  {
				te.setText(R.string.correo_error);
				im.setImageResource(R.drawable.hud_error);
			
				toast = Toast.makeText(context, R.string.correo_error, duration);
				toast.setView(layout);
				toast.show(); 			
				
		  }else if(r.equals("datos_actualizados"))
		  {
				te.setText(R.string.datos_actualizados);
				im.setImageResource(R.drawable.hud_correcto);
			
				toast = Toast.makeText(context, R.string.datos_actualizados, duration);
				toast.setView(layout);
				toast.show(); 			
				
		  }else if(r.equals("error_longitud"))
		  {
				te.setText(R.string.error_longitud);
				im.setImageResource(R.drawable.hud_error);
			
				toast = Toast.makeText(context, R.string.error_longitud, duration);
				toast.setView(layout);
				toast.show(); 			
				
		  }else if(r.equals("cuenta_creada"))
		  {
			  	te.setText(R.string.cuenta_creada);
				im.setImageResource(R.drawable.hud_correcto);
			
				toast = Toast.makeText(context, R.string.cuenta_creada, duration);
				toast.setView(layout);
				toast.show(); 			
				
		  }else if(r.equals("mail_repetido"))
		  {
			  	te.setText(R.string.mail_repetido);
				im.setImageResource(R.drawable.hud_error);
			
				toast = Toast.makeText(context, R.string.mail_repetido, duration);
				toast.setView(layout);
				toast.show(); 			
				
		  }else if(r.equals("producto_descatalogado"))
		  {
			  	te.setText(R.string.producto_descatalogado);
				im.setImageResource(R.drawable.hud_error);
			
				toast = Toast.makeText(context, R.string.producto_descatalogado, duration);
				toast.setView(layout);
				toast.show(); 			
				
		  }else if(r.equals("no_pedidos"))
		  {
			  	te.setText(R.string.no_pedidos);
				im.setImageResource(R.drawable.hud_carrito_off);
			
				toast = Toast.makeText(context, R.string.no_pedidos, duration);
				toast.setView(layout);
				toast.show(); 			
				
		  }else if(r.equals("email_mal_format"))
		  {
			  	te.setText(R.string.email_mal_format);
				im.setImageResource(R.drawable.hud_error);
				
				toast = Toast.makeText(context, R.string.email_mal_format, duration);
				toast.setView(layout);
				toast.show(); 			
				
		  }else if(r.equals("email_ya_existe"))
		  {
			  	te.setText(R.string.email_ya_existe);
				im.setImageResource(R.drawable.hud_error);
			
				toast = Toast.makeText(context, R.string.email_ya_existe, duration);
				toast.setView(layout);
				toast.show(); 			
				
		  }else if(r.equals("alerta_ok"))
		  {
			  	te.setText(R.string.alerta_ok);
				im.setImageResource(R.drawable.hud_correcto);
			
				toast = Toast.makeText(context, R.string.alerta_ok, duration);
				toast.setView(layout);
				toast.show(); 			
				
		  }else if(r.equals("error_webview"))
		  {
			  	te.setText(R.string.error_webview);
				im.setImageResource(R.drawable.hud_error);
			
				toast = Toast.makeText(context, R.string.error_webview, duration);
				toast.setView(layout);
				toast.show(); 			
				
		  }else 
		  {
				 // context.getText returns a CharSequence, and concatenating it with strings turns
				 // it into plain text, so any styling in the bienvenido resource is lost.
				 te.setText(context.getText(R.string.bienvenido)+" "+r);
				 im.setImageResource(R.drawable.hud_correcto);
	    		                                                                                  
				 toast = Toast.makeText(context,context.getText(R.string.bienvenido)+" "+r, duration);
				 toast.setView(layout);
	    		 toast.show();
	    		 
	    }
	}
	

	/**
	 * Restores the login fields, cart, favourites and blog read-state from the "Shared"
	 * preferences into the static holders. Missing login keys become null, missing product strings
	 * become "", a missing cart quantity becomes 1, and a missing blog entry becomes id "0" marked
	 * "no". Entries are stored under a key plus its index, for example Product_ID0 and
	 * Product_ID1, so the count keys Num_files and Num_favoritos decide how many indexes are read.
	 */
	public void Load_preferences(){//Metodo que usaremos para cargar los datos guardados en el dispositivo 
		 SharedPreferences sharedPreferences = context.getSharedPreferences("Shared", Context.MODE_PRIVATE);
		 Globals.setUsername(sharedPreferences.getString("Usuari", null));
		 Globals.setPassword(sharedPreferences.getString("Clau", null));
		 Globals.setCustomer_ID(sharedPreferences.getString("Customer_ID", null));
		 Globals.setMail(sharedPreferences.getString("Mail", null));
		 // Num_productes is restored straight from storage and, unlike Num_files, is not set back
		 // to 0 before the loop below.
		 Carrito.set_num_files(sharedPreferences.getInt("Num_files", 0));	
		 Carrito.set_num_productes(sharedPreferences.getInt("Num_productes", 0));	
		
		 // The saved row count is kept in j before the counter is set back to 0, so the loop bound
		 // comes from storage while set_producte starts from a zero counter; with Num_files 3 the
		 // loop reads indexes 0, 1 and 2.
		 int j=Carrito.get_num_files();	
		 Carrito.set_num_files(0);
		 
		 for (int i=0; i<j; i++)
		 {
			Product p = new Product();
			
			p.set_products_id(sharedPreferences.getString("Product_ID"+i, ""));
			p.set_name(sharedPreferences.getString("Product_name"+i, ""));
			// Only image slot 0 is filled from storage.
			p.set_products_image(0,sharedPreferences.getString("Product_image"+i, ""));
			p.set_products_price(sharedPreferences.getString("Product_price"+i, ""));
			p.set_products_qty(sharedPreferences.getString("Product_stock"+i, ""));
			p.set_products_weight(sharedPreferences.getString("Product_pes"+i, ""));
			p.set_products_prov(sharedPreferences.getString("Product_distribuidor"+i, ""));
			p.set_num_prods_carrito(sharedPreferences.getInt("Num_prods_carrito"+i, 1));

			Carrito.set_producte(p);
		 }
		 
		 Favoritos.set_num_files(sharedPreferences.getInt("Num_favoritos", 0));	
		 
		 // Favourites follow the cart's pattern: the count is read, held in k and reset before
		 // rebuilding. Only the product id is restored, so the other Product fields keep whatever
		 // a new Product starts with.
		 int k=Favoritos.get_num_files();	
		 Favoritos.set_num_files(0);
		 
		 for (int i=0; i<k; i++)
		 {
			Product p = new Product();
			
			p.set_products_id(sharedPreferences.getString("Product_ID_fav"+i, ""));
			
			Favoritos.set_producte(p);
		 }	
		 
		Blog_array.inicialitzar(); 
		// The loop length comes from Globals.get_num_articles_blog, 15 in Globals, not from a
		// stored count, so it always reads that many slots and fills absent ones with the
		// defaults.
		for(int i=0; i<Globals.get_num_articles_blog(); i++)
		{
			Blog_ids b = new Blog_ids();
			b.set_id(sharedPreferences.getString("blog_id"+i, "0"));
			b.set_llegit(sharedPreferences.getString("blog_llegit"+i, "no"));
			Blog_array.set_ids(b, i);
		}
	}	 

	/**
	 * Logs the user out by nulling the four login fields in Globals and removing the same four
	 * keys from "Shared"; the cart, favourites and blog keys are kept. commit writes
	 * synchronously, so a later Load_preferences finds the keys absent and restores null. The
	 * method ends by showing the toast for the error_loguin code.
	 */
	public void CerrarSession(){//Metodo que usaremos para cerar la session
		Globals.setUsername(null);
		Globals.setCustomer_ID(null);
		Globals.setPassword(null);
		Globals.setMail(null);
		
		SharedPreferences sharedPreferences = context.getSharedPreferences("Shared", Context.MODE_PRIVATE);
		SharedPreferences.Editor objEditor = sharedPreferences.edit(); 
		objEditor.remove("Usuari");
		objEditor.remove("Clau");
		objEditor.remove("Customer_ID");
		objEditor.remove("Mail");
		
		objEditor.commit();
		
		cridar_toast("error_loguin");
	}
}
