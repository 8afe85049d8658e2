/*
 * Sends form parameters to a URL, either as a POST body or as a GET query, reads the reply as
 * UTF-8 text and parses it as a JSON object. Text before the first "{" is dropped, and any failure
 * along the way is logged or printed and gives null.
 */
package np.com.softwel.cosmos_csm;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONParser {

	public JSONParser() {

	}

	public JSONObject makeHttpRequest(String url, String method, List<NameValuePair> params) {
		// Stream, text and result belong to this call, so a failed request gives null, never an
		// earlier answer.
		InputStream is = null;
		JSONObject jObj = null;
		String json = "";
		DefaultHttpClient httpClient = new DefaultHttpClient();

		try {
			// Method must be exactly "POST" or "GET"; anything else leaves the stream null.
			if (method.equals("POST")) {
				HttpPost httpPost = new HttpPost(url);

				httpPost.setEntity(new UrlEncodedFormEntity(params));
				HttpResponse httpResponse = httpClient.execute(httpPost);
				HttpEntity httpEntity = httpResponse.getEntity();
				is =  httpEntity.getContent();
			}

			else if (method.equals("GET")) {
				// Parameters become a form-encoded query, e.g. a=1 and b=2 give url?a=1&b=2; an
				// empty list leaves a trailing "?".
				String paramString = URLEncodedUtils.format(params, "utf-8");
				url = url + "?" + paramString;
				HttpGet httpGet = new HttpGet(url);

				HttpResponse httpResponse = httpClient.execute(httpGet);
				HttpEntity httpEntity = httpResponse.getEntity();
				is = httpEntity.getContent();
			}

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		// If the request failed, the stream is null, and reading it is caught below.
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(is, "utf-8"), 8)) {
			StringBuilder sbResponse = new StringBuilder();
			String sLine;
			while((sLine = reader.readLine()) != null)
			{
				// readLine strips line ends, so each is added back and the text keeps its line
				// breaks.
				sbResponse.append(sLine + "\n");
			}
			is.close();
			// Drops everything before the first brace, e.g. "ok\n{"a":1}" becomes {"a":1}. With no
			// "{", substring(-1) throws, json stays empty, and parsing then fails, giving null.
			json = sbResponse.toString().substring(sbResponse.indexOf("{"));
		}
		catch(Exception e) {
			Log.e("Buffer Error", "Error converting result " + e.toString());
		}
		finally {
			// Shuts down the client's connections after reading, whether or not reading succeeded.
			httpClient.getConnectionManager().shutdown();
		}

		try {
			// A parse failure is only logged, leaving the result null.
			jObj = new JSONObject(json);

		}
		catch (JSONException e) {
			Log.e("JSON Parser", "Error parsing data " + e.toString());
		}

		
		return jObj;

	}

}
