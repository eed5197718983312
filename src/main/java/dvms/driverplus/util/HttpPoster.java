/*
 * Sends a map as a URL-encoded form POST and waits for the answer. buildPostData turns the map
 * into the body, and post writes it over an HttpURLConnection. post then reads the input stream
 * for status 200 or the error stream for any other status, and joins the lines into the reply
 * body. The call blocks the calling thread until the server answers or a 60-second timeout
 * expires.
 */
package dvms.driverplus.util;

import dvms.driverplus.model.HttpReply;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Sends a form POST and packs the result into an HttpReply: the code holds the HTTP status and the
 * body holds the response body.
 */
public class HttpPoster
{

    public static String serverUrl = "http://server.example/api.php";
    private static final String logTag = "dvms.driverplus.h.b";
    public static String responseText = "";


    /**
     * Never throws. Any exception is printed, and the HttpReply is returned with only the fields
     * set before the failure.
     */
    public static HttpReply post(String serverUrl, Map<String, String> data)
    {
        String response = "";
        HttpReply reply = null;
        try
        {

            // The reply is created before any network step, so an exception later still returns a
            // reply with only the fields already set.
            reply = new HttpReply();
            URL url = new URL(serverUrl);
            byte[] postData = buildPostData(data).getBytes("UTF-8");
            DriverUtils.logInfo(url.toString());

            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            // 60000 ms is 60 seconds. The read timeout covers each wait for incoming data, and the
            // connect timeout covers opening the connection.
            connection.setReadTimeout(60000);
            connection.setConnectTimeout(60000);
            connection.setRequestMethod("POST");
            connection.setDoInput(true);
            connection.setDoOutput(true);
            DriverUtils.logDebug("Vao post data");

            if (!postData.equals(""))
            {
                DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
                wr.write(postData);
                wr.flush();
                wr.close();
            }

            // getResponseCode completes the request if needed and blocks until the status line
            // arrives.
            int responseCode = connection.getResponseCode();
            String responseMessage = connection.getResponseMessage();
            DriverUtils.logDebug("Server send message ==> " + responseMessage);
            DriverUtils.logDebug("Response code = " + responseCode);
            // Only 200 reads the normal input stream. Every other status, including other 2xx
            // codes, reads the error stream.
            if (responseCode == 200)
            {
                reply.setCode(connection.getResponseCode());
                BufferedReader in = new BufferedReader(
                        new InputStreamReader(connection.getInputStream(), "UTF-8"));
                String buffer;
                while ((buffer = in.readLine()) != null)
                {
                    // readLine drops line terminators, so a body of "a\nb" is stored as "ab".
                    response += buffer;
                }
                in.close();
            } else
            {
                reply.setCode(connection.getResponseCode());
                DriverUtils.logInfo("thong bao loi~~~~~~~~~~");
                BufferedReader in = new BufferedReader(new InputStreamReader(
                        connection.getErrorStream(), "UTF-8"));
                String buffer;
                while ((buffer = in.readLine()) != null)
                {
                    response += buffer;
                }
                in.close();
            }
            // The body is set only after the whole stream has been read, so an exception while
            // reading leaves it unset.
            reply.setBody(response);
            connection.disconnect();
            DriverUtils.logInfo("response = " + response);
        } catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return reply;
    }

    // Joins the map into a URL-encoded form body (key=value pairs separated by '&').
    private static String buildPostData(Map<String, String> data)
    {
        // Pairs follow the map's keySet order. For example, {a="1 2", b="x&y"} becomes
        // "a=1+2&b=x%26y", because URLEncoder encodes a space as '+' and '&' as %26.
        String postData = "";
        for (String key : data.keySet())
        {
            try
            {
                // A null value makes encode throw a NullPointerException. It is not caught here,
                // so it ends post through post's own catch.
                postData += URLEncoder.encode(key, "UTF-8") + "=" + URLEncoder.encode(data.get(key), "UTF-8") + "&";
            } catch (UnsupportedEncodingException ex)
            {
                ex.printStackTrace();
            }
        }
        if (!postData.equals(""))
        {
            // Drops the trailing '&' left by the loop. An empty map yields "" and skips this step.
            postData = postData.substring(0, postData.length() - 1);
            DriverUtils.logInfo("postData = " + postData);
        }
        return postData;
    }

}
