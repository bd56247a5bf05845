/*
 * Static settings shared by the app: the preferences file name, the snapshot listing query and
 * download base, and the labels for the check frequencies.
 */
package lorvano.updateforchromium.util;

public class Config {

    public static final String TAG = "GCMDemo";
    public static final String namepackage = "lorvano.updateforchromium_preferences";

    static String token = "Cg9BbmRyb2lkLzQwMzk2My8=";
    //-Dchromium.storage=http://127.0.0.1:PUERTO lleva ambas direcciones a otro servidor
    private static final String storage = System.getProperty("chromium.storage");
    /**
     * Ends with an empty pageToken value so a caller can append the next page's token; the query
     * limits results to the Android prefix and the listed fields.
     */
    static String repoChromium = (storage == null ? "https://www.googleapis.com" : storage) + "/storage/v1/b/chromium-browser-snapshots/o?delimiter=/&prefix=Android/&fields=items(kind,mediaLink,metadata,name,size,updated),kind,prefixes,nextPageToken&pageToken=";
    public static final String webChromium = (storage == null ? "https://storage.googleapis.com" : storage) + "/chromium-browser-snapshots/Android/";
    public static final CharSequence[] frecuencias = {"10H", "16H", "24H", "48H", "72H"};


}
