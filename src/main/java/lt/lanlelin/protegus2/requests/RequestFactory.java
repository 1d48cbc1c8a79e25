package lt.lanlelin.protegus2.requests;

import lt.lanlelin.protegus2.Constants;
import lt.lanlelin.protegus2.Settings;

import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * One backend service for the whole app. The host is the region the web app set (setRegion), or
 * the default backend host; RenewService rebuilds the service after a region change.
 */
public class RequestFactory {
    private static Api service = null;

    public static synchronized Api get() {
        if (service == null) {
            RenewService();
        }
        return service;
    }

    public static synchronized void RenewService() {
        String host = Settings.get().getString(Constants.SettingParams.regionBackendUrl, "");
        if (host.contentEquals("")) {
            host = Constants.backend_HOST;
        }
        // The token is read for every request, so a new login needs no rebuild.
        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(chain -> chain.proceed(chain.request().newBuilder()
                        .header("Authorization", "Bearer " + Settings.get().getString(Constants.setting_TOKEN, ""))
                        .build()))
                .build();
        service = new Retrofit.Builder()
                .baseUrl(Constants.backend_SCHEME + host + Constants.backend_PORT + Constants.backend_PREFIX + "/")
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(Api.class);
    }
}
