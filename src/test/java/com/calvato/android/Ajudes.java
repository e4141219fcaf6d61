package com.calvato.android;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.concurrent.Callable;

import android.widget.TextView;
import android.widget.Toast;

import org.junit.BeforeClass;
import org.robolectric.shadows.ShadowToast;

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

	// El text que es veu al darrer toast (la seva vista pròpia), o null si no n'hi ha cap.
	public static String toast_visible() {
		Toast t = ShadowToast.getLatestToast();
		return t == null ? null : ((TextView) t.getView().findViewById(R.id.text_toast)).getText().toString();
	}

	public static String md5(String s) {
		try {
			return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
