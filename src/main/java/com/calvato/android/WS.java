package com.calvato.android;

import android.app.Activity;
import android.os.Bundle;

// Dades de connexió amb el WebService de l'aplicació.
public class WS extends Activity{
		private static final String URL = "http://www.webshop.example/ws/ws.php?wsdl";
		// SOAP Action
		private static final String SOAP_ACTION = "comprobar_usuario";
		// Namespace del Web Service
		private static final String NAMESPACE = "http://www.webshop.example";
		// Metodo que consume el Web Service o servicio web.
		private static final String METHOD_NAME = "comprobar_usuario";
		@Override
		 public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			  Bundle bundle = this.getIntent().getExtras();
			  String nombre=bundle.getString("Nombre");
			  String clave=bundle.getString("Clave");
		 } 
		}
