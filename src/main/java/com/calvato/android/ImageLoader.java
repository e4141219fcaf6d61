package com.calvato.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Carrega les imatges dels productes en segon pla: memoria, fitxer al directori de cache i, si no hi
 * son, descarrega. La imatge es descodifica reduida a la mida demanada.
 */
public class ImageLoader {

	// Un sol grup de fils per a tots els loaders, que es creen a cada adapter
	private static final ExecutorService fils = Executors.newFixedThreadPool(4, new ThreadFactory() {
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "ImageLoader");
			t.setDaemon(true);
			return t;
		}
	});

	private final int stub_id = R.drawable.prod_list_placeholder_blank;
	private Map<String, Bitmap> memoria = Collections.synchronizedMap(new HashMap<String, Bitmap>());
	private Map<ImageView, String> vistes = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
	private Handler handler = new Handler(Looper.getMainLooper());
	private File directori;
	private int mida;

	public ImageLoader(Context context, int mida) {
		this.mida = mida;
		directori = new File(context.getCacheDir(), "imatges");
		directori.mkdirs();
	}

	public void DisplayImage(String url, ImageView imageView, int size) {
		vistes.put(imageView, url == null ? "" : url);
		if (url == null || url.length() == 0) {
			imageView.setImageResource(stub_id);
			return;
		}
		// Es descodifica com a minim a la mida del loader
		final int mida_final = Math.max(mida, size);
		Bitmap bitmap = memoria.get(url + "#" + mida_final);
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
			return;
		}
		imageView.setImageResource(stub_id);
		final String url_f = url;
		final ImageView imageView_f = imageView;
		fils.submit(new Runnable() {
			public void run() {
				if (!url_f.equals(vistes.get(imageView_f))) return;
				final Bitmap bmp = getBitmap(url_f, mida_final);
				if (bmp != null) memoria.put(url_f + "#" + mida_final, bmp);
				handler.post(new Runnable() {
					public void run() {
						// Nomes si la vista encara espera aquesta url
						if (bmp != null && url_f.equals(vistes.get(imageView_f)))
							imageView_f.setImageBitmap(bmp);
					}
				});
			}
		});
	}

	private Bitmap getBitmap(String url, int mida_final) {
		File f = new File(directori, String.valueOf(url.hashCode()));
		if (f.exists()) {
			Bitmap b = decodeFile(f, mida_final);
			if (b != null) return b;
		}
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(30000);
			conn.setReadTimeout(30000);
			conn.setInstanceFollowRedirects(true);
			InputStream is = conn.getInputStream();
			// Fitxer propi del fil, per si dues files baixen la mateixa url
			File tmp = new File(directori, f.getName() + "." + Thread.currentThread().getId());
			OutputStream os = new FileOutputStream(tmp);
			byte[] buffer = new byte[8192];
			int n;
			while ((n = is.read(buffer)) != -1) os.write(buffer, 0, n);
			os.close();
			is.close();
			conn.disconnect();
			tmp.renameTo(f);
			return decodeFile(f, mida_final);
		} catch (Exception e) {
			e.printStackTrace();
			f.delete();
			return null;
		}
	}

	// Redueix la imatge per potencies de 2 fins que s'acosta a la mida demanada
	private Bitmap decodeFile(File f, int mida_final) {
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(f.getPath(), o);
		int amplada = o.outWidth, alcada = o.outHeight;
		int escala = 1;
		while (amplada / 2 >= mida_final && alcada / 2 >= mida_final) {
			amplada /= 2;
			alcada /= 2;
			escala *= 2;
		}
		BitmapFactory.Options o2 = new BitmapFactory.Options();
		o2.inSampleSize = escala;
		return BitmapFactory.decodeFile(f.getPath(), o2);
	}

	public void clearCache() {
		memoria.clear();
		File[] fitxers = directori.listFiles();
		if (fitxers != null)
			for (File f : fitxers) f.delete();
	}
}
