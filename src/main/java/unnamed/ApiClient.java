/*
 * Builds Retrofit clients with Gson conversion whose callbacks are posted to the main thread, one
 * on baseUrl and one on sectionsBaseUrl.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ApiClient {

    /**
     * Can be overridden through the api.url system property.
     */
    public static String baseUrl = System.getProperty("api.url", "https://api.bookstore.example/index.php/");
    public static String sectionsBaseUrl;

    public static Retrofit getClient() {
        return build(baseUrl);
    }

    public static Retrofit getSectionsClient() {
        // sectionsBaseUrl must be set before this call; Retrofit needs a base URL ending in "/",
        // so one is appended when missing.
        return build(sectionsBaseUrl.endsWith("/") ? sectionsBaseUrl : sectionsBaseUrl + "/");
    }

    private static Retrofit build(String url) {
        return new Retrofit.Builder()
                .baseUrl(url)
                .addConverterFactory(GsonConverterFactory.create())
                .callbackExecutor(new Handler(Looper.getMainLooper())::post)
                .build();
    }
}
