package lorvano.updateforchromium.util;

public class Config {

    public static final String TAG = "GCMDemo";
    public static final String namepackage = "lorvano.updateforchromium_preferences";

    static String token = "Cg9BbmRyb2lkLzQwMzk2My8=";
    static String repoChromium = "https://www.googleapis.com/storage/v1/b/chromium-browser-snapshots/o?delimiter=/&prefix=Android/&fields=items(kind,mediaLink,metadata,name,size,updated),kind,prefixes,nextPageToken&pageToken=";
    public static final String webChromium = "https://storage.googleapis.com/chromium-browser-snapshots/Android/";
    public static final CharSequence[] array = {"10H", "16H", "24H", "48H", "72H"};


}
