/*
 * Performs blocking HTTP GET and POST calls with Apache HttpClient and returns a string: the
 * response body on status 200, or a small status object naming the failure. Each call builds its
 * own DefaultHttpClient with 30-second connect and read timeouts and shuts its connection manager
 * down after reading the response. Because the calls block, they have to run off the UI thread.
 */
package com.dalvera.yyyl.monovo.util;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class HttpClient {
	public static String GetJSONFromUrl(String url) {
		// Stays empty if a protocol or IO error is caught below, so callers then get an empty
		// string rather than a status object.
		String strResult="";
		
		HttpGet httpGet = new HttpGet(url);  
        try {  
        	DefaultHttpClient httpClient = new DefaultHttpClient();

        	httpClient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 30000);
        	httpClient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 30000);

        	HttpResponse httpResponse;
        
        	try {
        		httpResponse = httpClient.execute(httpGet);
        	} catch (ConnectTimeoutException e) {
        		// These three failures map to distinct status values that callers can tell apart;
        		// any other IO error falls through to the outer catch.
        		return "{status:\"ConnectTimeout\"}";
        	}catch (IllegalArgumentException e){
        		return "{status:\"DomainError\"}";
        	}catch (HttpHostConnectException e){
        		return "{status:\"ConnectException\"}";
        	}
        
        	// For example, a 404 reply produces {status:"ServerError","ErrorCode":404}.
        	if (httpResponse.getStatusLine().getStatusCode() == 200)
        		strResult = EntityUtils.toString(httpResponse.getEntity());
        	else
        		strResult = "{status:\"ServerError\",\"ErrorCode\":"+httpResponse.getStatusLine().getStatusCode()+"}";
        	httpClient.getConnectionManager().shutdown();
        } catch (ClientProtocolException e) {  
            e.printStackTrace();  
        } catch (IOException e) {  
            e.printStackTrace();
        }
		
		return strResult;
	}
	public static String PostDataToUrl(String url, String postData) {
		
		// Unlike the GET path, an error caught below leaves this null, so null is returned instead
		// of an empty string.
		String rsp = null;
		
		HttpPost httpPost = new HttpPost(url);
		try {
			DefaultHttpClient httpClient = new DefaultHttpClient();
        	httpClient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 30000);
        	httpClient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 30000);
			
			// The whole payload travels as one form field named postData, URL-encoded as UTF-8.
			List<NameValuePair> parameters = new ArrayList<NameValuePair>();
    		parameters.add(new BasicNameValuePair("postData", postData));
			UrlEncodedFormEntity entity = new UrlEncodedFormEntity(parameters, HTTP.UTF_8);
			httpPost.setEntity(entity);
				
			HttpResponse response;
			try{
				response = httpClient.execute(httpPost);
			}catch (ConnectTimeoutException e) {
				// Each failure status also carries a readable message in its data field.
				return "{status:\"ConnectTimeout\",\"data\":\"连接服务器超时。\"}";
			}catch (IllegalArgumentException e){
				return "{status:\"DomainError\",\"data\":\"服务器地址错误。\"}";
			}catch (HttpHostConnectException e){
				return "{status:\"ConnectException\",\"data\":\"连接MONOVO服务器失败。\"}";
			}
        	// A non-200 reply puts its status code inside the data message.
        	if (response.getStatusLine().getStatusCode() == 200)
        		rsp = EntityUtils.toString(response.getEntity());
        	else
        		rsp = "{status:\"ServerError\",\"data\":\"服务器错误，代码："+response.getStatusLine().getStatusCode()+"\"}";
        	httpClient.getConnectionManager().shutdown();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
        } catch (IOException e) {
        	e.printStackTrace();
        }
		
		return rsp;
	}
}
