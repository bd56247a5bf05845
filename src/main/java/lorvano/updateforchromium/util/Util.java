/*
 * Fetches JSON pages from a Chromium repository endpoint and extracts build identifiers from them.
 * jsonWeb builds its URL from a page token kept in shared preferences, and ultimaversion advances
 * that token page by page, so both methods share the stored token and each request depends on the
 * previous one.
 */
package lorvano.updateforchromium.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.StrictMode;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Util {

    private Context context;

    private SharedPreferences preferences;

    /**
     * Opens the private preferences file that holds the "token" key read by jsonWeb and written by
     * ultimaversion.
     */
    public Util(Context context)throws IOException {
        this.context=context;
        preferences=context.getSharedPreferences(Config.namepackage, Context.MODE_PRIVATE);
    }

    /**
     * Returns the "cr-commit-position-number" metadata of the first item on the last page reached;
     * throws JSONException if that page lacks "items" or that field.
     */
    public String ultimaversion()throws JSONException, IOException{
        int contador=0;
        boolean salida=true;
        JSONObject msgVersiones = new JSONObject();

        // Follow the stored page token until a page without "nextPageToken" is reached
        while(salida){

            msgVersiones=new JSONObject(jsonWeb());
            try {
                String nextToken = msgVersiones.getString("nextPageToken");
                SharedPreferences.Editor editor=preferences.edit();
                editor.putString("token", nextToken);
                // commit writes synchronously, so the next jsonWeb call already builds its URL
                // from this token.
                editor.commit();
            }catch(JSONException e){
                e.printStackTrace();
                // A page without "nextPageToken" ends the loop.
                salida=false;
            }
            contador++;
            if(contador==5){
                salida=true;
            }

        }

        JSONArray items=(JSONArray)msgVersiones.get("items");
        JSONObject item=new JSONObject(items.get(0).toString());
        JSONObject metadata=new JSONObject(item.get("metadata").toString());

        return (String)metadata.get("cr-commit-position-number");
    }

    /**
     * Lists up to 15 prefixes from the end of the current page, newest index first, with every
     * "Android" and "/" removed.
     */
    public ArrayList<String> versiones()throws IOException,JSONException{
        ArrayList<String> lista=new ArrayList<>();
        JSONObject pagina=new JSONObject(jsonWeb());
        JSONArray prefixes=(JSONArray)pagina.get("prefixes");

        // With 20 prefixes, i runs from 19 down to 5 (15 entries); with 3, the i>=0 check stops
        // after index 0.
        for(int i=(prefixes.length()-1);i>prefixes.length()-16 && i>=0;i--){
            lista.add(prefixes.getString(i).replace("Android","").replace("/",""));
        }

        return lista;
    }

    /**
     * Returns the raw response body decoded as UTF-8.
     */
    public String jsonWeb() throws IOException {
        // Permitting all StrictMode checks allows this blocking network read on the calling
        // thread.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        String url;

        String token=preferences.getString("token", "");
        // A missing or one-character stored token falls back to Config.token.
        if(token.length()<2) {
            url = Config.repoChromium + Config.token;
        }else{
            url = Config.repoChromium + token;
        }

        try (InputStream is= new URL(url).openStream();
             BufferedReader rd = new BufferedReader(new InputStreamReader(is, Charset.forName("UTF-8")))) {

            StringBuilder sb = new StringBuilder();

            int cp;
            while ((cp = rd.read()) != -1) {
                sb.append((char) cp);
            }
            return sb.toString();
        }
    }


}
