package ads.lib;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

public class ImageLoader {
	// simple in-memory cache of downloaded bitmaps
	private Map<String, Bitmap> memoryCache = Collections.synchronizedMap(new HashMap<String, Bitmap>());
	
	private File cacheDir;
	private Context context;
	private ImageListener listener;

	ImageQueue queue = new ImageQueue();
	LoaderThread loaderThread = new LoaderThread();
	
	public interface ImageListener {
		void onSmallLoading(ImageHolder h);
		void onSmallLoaded(ImageHolder h, Bitmap b);
		
		void onFullLoading(ImageHolder h);
		void onFullLoaded(ImageHolder h, Bitmap b);
	}
	
	public ImageLoader(Context context) {
		this.context = context;
		loaderThread.setPriority(Thread.NORM_PRIORITY-1);
		
		//Find the dir to save cached images
		String sdState = Environment.getExternalStorageState();
		if (sdState.equals(Environment.MEDIA_MOUNTED)) {
			File sdDir = Environment.getExternalStorageDirectory();
			cacheDir = new File(sdDir,"ads");
		} else
			cacheDir = context.getCacheDir();
		if (!cacheDir.exists())
			cacheDir.mkdirs();
	}
	
	private Bitmap decodeSampledBitmap(File file) {
		Bitmap bitmap = null;
		
		try {
			//Decode image size
			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inJustDecodeBounds = true;
			FileInputStream stream1 = new FileInputStream(file);
			BitmapFactory.decodeStream(stream1,null,o);
			stream1.close();
	       
			//Find the correct scale value. It should be the power of 2.
			final int REQUIRED_SIZE = 500;
			int scale = 1; 
			if (o.outHeight > REQUIRED_SIZE || o.outWidth > REQUIRED_SIZE) {
				scale = (int) Math.pow(2, (int) Math.round(Math.log(REQUIRED_SIZE / (double) Math.max(o.outHeight, o.outWidth)) / Math.log(0.5)));
			}
		       
			//Decode with inSampleSize
			BitmapFactory.Options o2 = new BitmapFactory.Options();
			o2.inSampleSize = scale;
			FileInputStream stream2 = new FileInputStream(file);
			bitmap = BitmapFactory.decodeStream(stream2, null, o2);
			stream2.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	       
		return bitmap;
	}

	private Bitmap loadBitmap(String url) {
		Bitmap bitmap = null;
		String filename = null;
	  	try {
	  		filename = URLEncoder.encode(url, "utf-8");
	  	} catch (UnsupportedEncodingException e) {
	  		e.printStackTrace();
	  	}
		File f = new File(cacheDir, filename);
	       
		//Is the bitmap in our cache?
		if (f.exists())
			return decodeSampledBitmap(f);
	       
		//Nope, have to download it
		try {
			String escapedUrl = url.replaceAll(" ", "%20")
										.replaceAll("\\[", "%5B")
										.replaceAll("\\]", "%5D");
			InputStream is = new URL(escapedUrl).openStream();
			OutputStream os = new FileOutputStream(f);
			copyStream(is, os);
			os.close();
			
			bitmap = decodeSampledBitmap(f);
		} catch (Exception ex) {
			ex.printStackTrace();
			// a download cut off midway must not stay in the cache
			f.delete();
		}				
	       
		return bitmap;            
	}

	//Task for the queue
	class ImageRequest{
		public String url;
		public ImageHolder holder;
		public ImageRequest(String u, ImageHolder h) 
		{
			url=u;
			holder = h;
		}
	}

	private void copyStream(InputStream is, OutputStream os) throws IOException
	{
		try
		{
		    final int buffer_size=1024;
	             byte[] bytes=new byte[buffer_size];
	             for(;;)
	             {
	                int count=is.read(bytes, 0, buffer_size);
	                if(count==-1)
	                    break;
	                os.write(bytes, 0, count);
	             }
		 }
		 catch(Exception e){e.printStackTrace(); throw e;}
	}

	//stores list of images to download
	class ImageQueue 
	{
		public Stack<ImageRequest> pending = new Stack<ImageRequest>();
	
		//removes all instances of this ImageHolder
		public void removePending(ImageHolder h) {
			for(int i=0;i<pending.size();i++) {
				ImageRequest r=pending.get(i);
				if(r.holder==h) {
					pending.remove(i);
					i--;
				}
			} 
		}
	}

	//a thread which pull tasks off the queue and downloads them
	class LoaderThread extends Thread 
	{		
		public void run() {
			try 
			{
				while(true) 
				{
					Log.i("", "waiting for image from server ...");
					//thread waits until there are images in the
					//queue to be retrieved
					synchronized(queue.pending) {
						if(queue.pending.size()==0)
							queue.pending.wait();
					}
					
					//pulls an image off the queue to load
					if(queue.pending.size()!=0)
					{
						ImageRequest imageToLoad;
						synchronized(queue.pending)
						{
							imageToLoad = queue.pending.pop();
						}

						//load image to bitmap
						Bitmap bmp = loadBitmap(imageToLoad.url);
						// a failed load is not cached, so a later display tries again
						if (bmp != null)
							memoryCache.put(imageToLoad.url, bmp);

						String  tag = imageToLoad.holder.getTag();

						//only display if the holder still expects this image
						if (tag!=null && tag.equals(imageToLoad.url))
						{ 
							ImageDisplayTask bmpDisplayer = new ImageDisplayTask(bmp, imageToLoad.holder);
							((Activity)imageToLoad.holder.getImageView().getContext()).runOnUiThread(bmpDisplayer);
						}
					}
					if (Thread.interrupted()) {
						break;
					}
				}
			} catch (InterruptedException e) {}
		}
	}

	// Add a display task to display the image
	class ImageDisplayTask implements Runnable 
	{
		Bitmap bitmap;
		ImageHolder holder;

		public ImageDisplayTask(Bitmap b, ImageHolder h) 
		{
			bitmap = b;
			holder = h;
		}

		public void run() 
		{
			if (bitmap != null && listener != null) {
				// both callbacks are notified; each listener reacts to the one for its banner type
				listener.onFullLoaded(holder, bitmap);
				listener.onSmallLoaded(holder, bitmap);
			}
		}
	}

	private void enqueue(String url, Context c, ImageHolder h)
	{
		ImageRequest p=new ImageRequest(url,h); 
		synchronized(queue.pending) 
		{
			queue.removePending(h);
			queue.pending.push(p);				
			queue.pending.notifyAll();
		}

		// start thread if it's not started yet
	    if(loaderThread.getState() == Thread.State.NEW)
	      loaderThread.start();    
	}
	
	public void setListener(ImageListener listener) {
		this.listener = listener;
	}
	
	public void display(String url, ImageHolder holder, String typeBanner) {
		Log.i("", "Chay lay hinh anh");
		//check for previous cached images
		if(memoryCache.containsKey(url)) {
			Log.i("", "Da~ co hinh set ngay va lun");
			// return the cached bitmap
			Bitmap bmp = memoryCache.get(url);
			if (listener != null) {
				if (typeBanner.equals("Full")) {
					listener.onFullLoaded(holder, bmp);
				} else if (typeBanner.equals("Small")) {
					listener.onSmallLoaded(holder, bmp);
				}
			}
		} else {
			Log.i("", "Chua co hinh, tai hinh thoi");
			//Queue image to be loaded	
			enqueue(url,context,holder);	
			if (listener != null) {
				if (typeBanner.equals("Full")) {
					listener.onFullLoading(holder);
				} else if (typeBanner.equals("Small")) {
					listener.onSmallLoading(holder);
				}
			}
		}               
	}
}
