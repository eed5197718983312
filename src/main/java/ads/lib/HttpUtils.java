/*
 * Sends form posts to the ad server and holds the UTF-8 and Base64 helpers callers use to build
 * them. postMultipart writes each map entry as one multipart/form-data part, reads the whole reply
 * into a string, and returns null for "[]" or any failure, so callers read null as "no ad".
 */
package ads.lib;

import android.util.Base64;
import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

public class HttpUtils {
	
	/**
	 * Public and not final, so every caller's request goes wherever this currently points.
	 */
	public static String serverUrl =  "http://adserver.example/ads.php";
	
	public static String postMultipart(Map<String, String> params) {
		String response = null;
	    try {
		      HttpURLConnection connection = (HttpURLConnection) new URL(serverUrl).openConnection();
		      String boundary = "---------------------------14737809831466499882746641449";
		      String LINE_FEED = "\r\n";
		      connection.setDoInput(true);
		      connection.setDoOutput(true);
		      connection.setUseCaches(false);
		      connection.setRequestMethod("POST");
		      connection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);		    
		      DataOutputStream request = new DataOutputStream(connection.getOutputStream());
		      
		      // Each part is a boundary line, a Content-Disposition header, a blank line, then the
		      // value as UTF-8 bytes followed by CRLF.
		      for (String key : params.keySet()) {
		    	  request.writeBytes("--" + boundary + LINE_FEED);
		    	  request.writeBytes("Content-Disposition: form-data; name=\"" + key + "\"" + "\r\n\r\n");
		    	  Log.i("Connect HTTP: ", "=====>" + key + ": " + params.get(key));
		    	  request.write(toUtf8Bytes(params.get(key) + "\r\n"));
		      }

		      request.writeBytes("--" + boundary + LINE_FEED);
		      request.flush();
		      request.close();

		      BufferedReader buf;
		      buf = new BufferedReader(new InputStreamReader(connection.getInputStream()));

		      String line;
		      String tmpString = "";
		      // readLine drops line breaks, so a multi-line reply comes back joined on one line.
		      while((line = buf.readLine()) != null) {
		        tmpString += line;
		      }
		      
		      Log.i("Connect HTTP: ", tmpString);
		      
		      // "[]" is the server's empty answer and maps to null, like a failed request.
		      response = tmpString.equals("[]") ? null : tmpString;
		      buf.close(); buf = null;
		} catch (Exception e) {
			e.printStackTrace();
		}
	      
	    return response;
	  }

	
	public static byte[] toUtf8Bytes(String str) 
	{
	    // If UTF-8 were unavailable, the platform default charset is used instead.
	    byte[] bytes = {};
	    try 
	    {
	    	bytes = str.getBytes("UTF-8");
	    } 
	    catch (UnsupportedEncodingException e) 
	    {
	        e.printStackTrace();
	        bytes = str.getBytes();
	    }
	    return bytes;
	}
	
	public static String encodeBase64(String text)
	{
		String encoded = "";
		try
		{
			// Base64.DEFAULT wraps lines and ends with a newline, so "ab" gives "YWI=\n". On
			// failure the result is an empty string.
			encoded = Base64.encodeToString(text.getBytes("UTF-8"), Base64.DEFAULT);
		}
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}
		return encoded;
	}
}
