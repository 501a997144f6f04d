package com.jaltenex.jiezu.passenger.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.ImageView;

import com.jaltenex.commons.ApiCall;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * A asyn thread to download image from a certain URL
 * USAGE:  
 * AsynImageLoader imageLoader = new AsynImageLoader(ctx, default_image_id); 
 * Call imageLoader.display(view_image) to display image asyn # Should make sure the
 * tag of the view image not changed, or the downloaded image will be display on
 * a wrong screen 
 * Call imageLoader.exit() before you quit from application.
 */
public class AsynImageLoader extends Thread {

	/**
	 * Soft references let the VM reclaim cached bitmaps under memory pressure, so every lookup
	 * must also check get() for null.
	 */
	private Map<String, SoftReference<Bitmap>> cache = Collections.synchronizedMap(new HashMap<String, SoftReference<Bitmap>>());

	private final String DIR = "CACHE";

	private volatile Handler inHandler;

	/** Waits until run() has created inHandler. */
	private synchronized void waitForHandler() {
		while (inHandler == null) {
			try {
				wait();
			} catch (InterruptedException e) {
			}
		}
	}

	/**
	 * Created on the thread that constructs the loader, so that thread must have a Looper; results
	 * are posted here to touch views off the worker thread.
	 */
	private final Handler outHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			ImageRequest request = (ImageRequest) msg.obj;
			switch (msg.what) {
			// What 0 means: the bitmap is now cached, so display() is called again and takes the
			// cache-hit branch.
			case 0:
				display(request.view);
				break;
			// What 1 means: the download failed, so the view is reset to the default image.
			case 1:
				request.view.setImageResource(defaultResID);
				break;
			default:
				break;
			}
		}
	};

	private int defaultResID;
	private File cacheDir;

	public AsynImageLoader(Context context, int defaultResID) {
		this.defaultResID = defaultResID;
		if (StateUtil.sdcardMounted()) {
			cacheDir = new File(Environment.getExternalStorageDirectory(), DIR);
		} else {
			cacheDir = context.getCacheDir();
		}
		if (!cacheDir.exists()) {
			cacheDir.mkdirs();
		}
	}

	/**
	 * The view's tag is used as the image URL, so a null tag throws here; the tag must not change
	 * before the download returns.
	 */
	public void display(ImageView img) {
		ImageRequest request = new ImageRequest(img, img.getTag().toString());
		if (cache.containsKey(request.url) && cache.get(request.url).get() != null) {
			img.setImageBitmap(cache.get(request.url).get());
		} else {
			img.setImageResource(defaultResID);
			// inHandler is only assigned inside run(), so start() must be called before display().
			waitForHandler();
			inHandler.sendMessageDelayed(inHandler.obtainMessage(0, request), 10);
		}
	}

	/**
	 * Quitting the looper ends run(); any requests still queued are dropped.
	 */
	public void exit() {
		waitForHandler();
		inHandler.getLooper().quit();
	}

	@Override
	public void run() {

		// Must come before the Handler is created, since a Handler binds to the current thread's
		// Looper.
		Looper.prepare();

		inHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				ImageRequest request = (ImageRequest) msg.obj;
				try {
					Bitmap bitmap = getBitmap(request.url);
					if (bitmap != null) {
						// The cache map is written here on the worker thread and read in display()
						// on the UI thread, so it is a synchronized map.
						cache.put(request.url, new SoftReference<Bitmap>(bitmap));
						outHandler.sendMessageDelayed(outHandler.obtainMessage(0, request), 10);
					} else {
						outHandler.sendMessage(outHandler.obtainMessage(1, request));
					}
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
			}
		};

		synchronized (this) {
			notifyAll();
		}
		Looper.loop();
	}

	private Bitmap getBitmap(String url) throws FileNotFoundException {
		System.out.println("url=" + url);
		// The file name is the URL's hash, so two URLs with the same hashCode share one file and
		// overwrite each other.
		String fileName = String.valueOf(url.hashCode());
		File f = new File(cacheDir, fileName);
		try {
			URL imageUrl = new URL(url);
			// The image is fetched with a POST connection, and the stream is copied to disk before
			// decoding.
			InputStream in = ApiCall.createHttpURLConnectionPost(imageUrl).getInputStream();
			IOUtil.copy(in, f);
			return BitmapUtil.getBmp(f);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	public static class ImageRequest {
		public ImageView view;
		public String url;

		public ImageRequest(ImageView view, String url) {
			this.view = view;
			this.url = url;
		}
	}
}
