package com.calvato.android;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.concurrent.Callable;

import org.junit.BeforeClass;

// Base de les proves: arrenca el substitut de la botiga i espera les tasques en segon pla.
public abstract class Ajudes {

	@BeforeClass
	public static void arrencar_botiga() {
		tienda.ServidorTienda.arrancar();
	}

	// Deixa córrer el fil principal fins que la condició es compleix (les AsyncTask van en fils reals).
	public static void esperar(Callable<Boolean> condicio) {
		long limit = System.currentTimeMillis() + 20000;
		try {
			while (true) {
				shadowOf(Looper.getMainLooper()).idle();
				if (condicio.call()) {
					return;
				}
				if (System.currentTimeMillis() > limit) {
					throw new AssertionError("la condició no s'ha complert a temps");
				}
				Thread.sleep(20);
			}
		} catch (AssertionError e) {
			throw e;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
