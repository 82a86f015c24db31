/*
 * Carries out a GET or POST request for a WebView and shows the result in it. Builder collects the
 * view, URL, method name and parameters, and build() runs the whole request from the constructor.
 * For GET the parameters are merged into the URL's query and the view loads it; for POST they are
 * sent as a form body over HttpURLConnection, and the view then loads a URL taken from a JSON
 * reply or renders returned HTML. Any other method name does nothing, and exceptions are printed
 * rather than thrown.
 */
package com.galteno.aoneappwv1;

import android.net.Uri;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.WebView;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestConnection {
    private WebView webView=null;
    private String url=null;
    private String method=null;
    private HashMap<String,String> params=null;
    private RequestConnection(Builder builder) {
        this.webView=builder.webView;
        this.url=builder.url;
        this.method=builder.method;
        this.params=builder.params;
        // A null method throws here and is caught below, so no request is made.
        try{

            if (method.equalsIgnoreCase("get")){
                String cUrl=getCombinedUrl(url,params);
                webView.loadUrl(cUrl);
            }
            else if(method.equalsIgnoreCase("post")) {
                postUrl();
            }
            else if(method.equalsIgnoreCase("put")) {
            }
            else if(method.equalsIgnoreCase("delete")) {
            }
        }
        catch (Exception e){e.printStackTrace();}
    }

    public WebView getWebView() {
        return webView;
    }

    public String getUrl() {
        return url;
    }

    public String getMethod() {
        return method;
    }

    public HashMap<String, String> getParams() {
        return params;
    }
    /**
     * Extra params are URL-encoded first, then query params already in the URL are added over
     * them, each value encoded once. On a duplicate key the URL's value wins. The resulting order
     * of params is not fixed, because a HashMap is used.
     */
    private String getCombinedUrl(String urlRecievedFromClient,HashMap<String,String> extraParam) {
        Uri uri = Uri.parse(urlRecievedFromClient);
        Set<String> params = uri.getQueryParameterNames();

        HashMap<String, String> hashMap = new HashMap<String, String>();

        for(Map.Entry<String,String> item : extraParam.entrySet()){
            try {
                hashMap.put(item.getKey(), URLEncoder.encode(item.getValue(), "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                throw new RuntimeException(e);
            }
        }
        for (String param : params) {
            // getQueryParameter returns the decoded value, so it is encoded again like the extra ones.
            hashMap.put(param, Uri.encode(uri.getQueryParameter(param)));
        }
        // Scheme, authority and path are rebuilt by the URI constructor, which quotes any
        // character that is illegal in those parts.
        String server = uri.getAuthority();

        String path = uri.getPath();

        String protocol=uri.getScheme();

        String query = formatQueryParams(hashMap);

        String fragment = uri.getFragment();

        String url=null;

        try {
            // If this throws, null is returned.
            // The query is already encoded: the URI constructor would quote its '%' a second time.
            url= new URI(protocol, server, path, null, null) + "?" + query
                    + (fragment == null ? "" : "#" + uri.getEncodedFragment());

        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
        System.out.println("getCombinedUrl url: "+url);
        return url;

    }
    /**
     * Joins entries as key=value with '&' and no encoding, so values must already be encoded; an
     * empty map gives "".
     */
    protected String formatQueryParams(Map<String, String> params)
    {
        return params.entrySet()
                .stream()
                .map(p -> p.getKey() + "=" + p.getValue())
                .reduce((p1, p2) -> p1 + "&" + p2)
                .orElse("");
    }
    /**
     * Runs on the calling thread and blocks until the whole response has been read.
     */
    private void postUrl(){
        System.out.println("postUrl url: "+this.url);
        String result="";
        try {
            URL lUrl =new URL(url);
            HttpURLConnection httpURLConnection = (HttpURLConnection) lUrl.openConnection();
            httpURLConnection.setRequestMethod("POST");
            httpURLConnection.setDoOutput(true);
            // The body is form-encoded; getOutputStream opens the connection itself, so the later
            // connect() call has no effect.
            httpURLConnection.getOutputStream().write(getPostDataString(params).getBytes(StandardCharsets.UTF_8));
            httpURLConnection.connect();
            System.out.println(""+httpURLConnection.getResponseCode());
            // Only the first value of each header is logged.
            Map<String,List<String>> headerFields = httpURLConnection.getHeaderFields();
            for(Map.Entry<String, List<String>> e : headerFields.entrySet()){
                System.out.println("header key: "+e.getKey());
                List<String> lValue = e.getValue();
                String value = "";
                if (!lValue.isEmpty()) {
                    value=lValue.get(0);
                }
                System.out.println("header "+e.getKey()+" value: "+value);
            }
            System.out.println("httpURLConnection.getContentType(): "+httpURLConnection.getContentType());

            // Status 200 to 399 counts as success; any other status renders the error body
            // instead.
            if (httpURLConnection.getResponseCode()>=200 && httpURLConnection.getResponseCode()< 400) {


                // A null content type throws and lands in the generic catch; a type that is
                // neither JSON nor HTML loads nothing.
                if (httpURLConnection.getContentType().contains("application/json")) {
                    InputStream response = httpURLConnection.getInputStream();
                    result = inputStreamToString(response);
                    // The JSON reply must hold a string field "url"; without it the JSONException
                    // is caught and the view stays as it was.
                    String rUrl = new JSONObject(result).getString("url");
                    CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
                    this.webView.loadUrl(rUrl);
                    System.out.println("result: " + result);
                }else if(httpURLConnection.getContentType().contains("text/html")) {
                    CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
                    result = readStream(httpURLConnection.getInputStream());
                    System.out.println("result html: " + result);
                    // With a null base URL, relative links in the page resolve against
                    // about:blank, not the server.
                    this.webView.loadDataWithBaseURL(null, result, "text/html", "UTF-8", null);
                }

            }else {//error
                System.out.println("postUrl getResponseMessage: "+httpURLConnection.getResponseMessage());
                InputStream response = httpURLConnection.getErrorStream();
                result = inputStreamToString(response);
                System.out.println("postUrl result: "+result);
                CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
                this.webView.loadDataWithBaseURL(null, result, "text/html","UTF-8",null);
            }



        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("Exception");
        }
    }
    /**
     * Each line is kept with a '\n' after it.
     */
    private String readStream(InputStream in) {
        BufferedReader reader = null;
        StringBuffer response = new StringBuffer();
        try {
            reader = new BufferedReader(new InputStreamReader(in));
            String line = "";
            while ((line = reader.readLine()) != null) {
                response.append(line).append('\n');
                System.out.println(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
            System.out.println("catch");
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            System.out.println("finally");
        }
        return response.toString();
    }

    /**
     * Collects all bytes before decoding them once as UTF-8, so multi-byte characters are never
     * split; the stream is not closed here.
     */
    private String inputStreamToString(InputStream inputStream) throws IOException {
        BufferedInputStream bis = new BufferedInputStream(inputStream);
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        for (int result = bis.read(); result != -1; result = bis.read()) {
            buf.write(result);
        }
        return buf.toString("UTF-8");
    }
    /**
     * Keys and values are both URL-encoded, e.g. {"a b": "c&d"} gives "a+b=c%26d". A null value
     * makes URLEncoder throw, and then the whole body becomes empty.
     */
    private String getPostDataString(HashMap<String, String> params) throws UnsupportedEncodingException {
        StringBuilder result = new StringBuilder();
        boolean first = true;
        try {
            for(Map.Entry<String, String> entry : params.entrySet()){
                if (first)
                    first = false;
                else
                    result.append("&");

                result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
                result.append("=");
                result.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
            }
        }catch( Exception e){
            Log.d("HttpConnectionService", "Problem in getPostDataString while handling params.");
            e.printStackTrace();
            return "";
        }
        return result.toString();
    }


    public static class Builder {
        private WebView webView=null;
        private String url=null;
        private String method=null;
        /**
         * Starts as an empty map so putParam works without a prior setParams.
         */
        private HashMap<String,String> params=new HashMap<String,String>();
        public Builder(WebView webView,String url,String method) {
            this.webView=webView;
            this.url=url;
            this.method=method;
        }
        public Builder setParams(HashMap<String,String> params) {
            // The caller's map is kept by reference and replaces any params added before.
            this.params=params;
            return this;
        }

        public Builder putParam(String name,String value) {
            params.put(name,value);
            return this;
        }
        /**
         * Each call sends a new request, since the constructor performs it.
         */
        public RequestConnection build() {
            return  new RequestConnection(this);
        }
    }
}
