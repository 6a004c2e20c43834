/*
 * Shared pieces for the plugins: a record of one queued request that can answer the game, and an
 * HTTP form POST that runs off the main thread. RequestListItem.result hands a code and message to
 * PluginUtils.onPluginResultAsync only for non-negative request codes. HttpRequestTask collects
 * its form fields through setParams or setGenerateParams before it is executed, encodes and sends
 * them in doInBackground, and the success flag set there decides what onPostExecute reports to the
 * callback.
 */
package com.velverel.plugin;

import android.os.AsyncTask;

import com.velverel.lib.StaticUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class BaseUtil {

    /**
     * One queued request of a plugin; a negative request code marks an internal one that answers
     * no caller.
     */
    public static class RequestListItem {
        private int requestCode;
        private int func;
        private Object pluginParam;
        private JSONObject params;

        public RequestListItem(int requestCode, int func, Object pluginParam, JSONObject params) {
            this.requestCode = requestCode;
            this.func = func;
            this.pluginParam = pluginParam;
            this.params = params;
        }

        public int getRequestCode() {
            return requestCode;
        }

        public int getFunc() {
            return func;
        }

        public Object getPluginParam() {
            return pluginParam;
        }

        public JSONObject getParams() {
            return params;
        }

        public void result(int code, String msg) {
            if (requestCode >= 0) {
                PluginUtils.onPluginResultAsync(requestCode, code, msg);
            }
        }
    }

    public interface TaskCallback {
        void onTaskCallback(boolean success, String response);
    }

    /**
     * POSTs a form off the main thread and calls back on the main thread: (true, body) on HTTP
     * 200, else (false, the error).
     */
    public static class HttpRequestTask extends AsyncTask<Void, Void, String> {
        private String url;
        private TaskCallback callback;
        private Map<String, String> params = new HashMap<>();
        /**
         * Written in doInBackground on the background thread and read in onPostExecute; AsyncTask
         * runs these in that order, so the value is settled by then.
         */
        private boolean success = false;

        public HttpRequestTask(String url, TaskCallback callback) {
            this.url = url;
            this.callback = callback;
        }

        public void setParams(Map<String, String> params) {
            // Adds to the fields already set; a repeated key takes the new value.
            this.params.putAll(params);
        }

        /**
         * Example: clientId 5, func "login", params {"a":1} give the fields clientId=5,
         * func=login, a=1, with optString turning non-string values into text; a params key named
         * clientId or func overrides those two.
         */
        public void setGenerateParams(int clientId, String func, JSONObject params) {
            this.params.put("clientId", String.valueOf(clientId));
            this.params.put("func", func);
            if (params != null) {
                Iterator<String> it = params.keys();
                while (it.hasNext()) {
                    String key = it.next();
                    this.params.put(key, params.optString(key));
                }
            }
        }

        @Override
        protected String doInBackground(Void... voids) {
            try {
                StringBuilder form = new StringBuilder();
                for (Map.Entry<String, String> e : params.entrySet()) {
                    // An ampersand goes only between pairs, so the form has none at its start or
                    // end.
                    if (form.length() > 0) form.append('&');
                    // Each key and value is URL-encoded, so a value like "a&b" reaches the server
                    // as one field, a%26b.
                    form.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
                            .append(URLEncoder.encode(e.getValue(), "UTF-8"));
                }
                HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStream out = conn.getOutputStream();
                out.write(form.toString().getBytes("UTF-8"));
                out.close();
                int code = conn.getResponseCode();
                // A non-200 status returns early with success still false, and the body is not
                // read.
                if (code != HttpURLConnection.HTTP_OK) {
                    return "HTTP " + code;
                }
                String body = StaticUtil.readStream(conn.getInputStream());
                success = true;
                return body;
            } catch (IOException e) {
                // Any network or encoding failure becomes the error text, with success left false.
                return e.toString();
            }
        }

        @Override
        protected void onPostExecute(String response) {
            callback.onTaskCallback(success, response);
        }
    }
}
