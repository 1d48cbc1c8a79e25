/*
 * Retrofit endpoints of the backend; each method returns a Call that the services run with
 * execute(). The paths have no leading slash, so Retrofit resolves them below the prefix that
 * RequestFactory's base URL ends with "/". @Path values fill in the URL, @Query values are
 * appended, and in @FormUrlEncoded methods the @Field values form the request body.
 */
package lt.lanlelin.protegus2.requests;

import com.google.gson.JsonObject;

import java.util.List;

import lt.lanlelin.protegus2.serialized_objects.AreaList;
import lt.lanlelin.protegus2.serialized_objects.AreaStatus;
import lt.lanlelin.protegus2.serialized_objects.AreaStatusChange;
import lt.lanlelin.protegus2.serialized_objects.GetOutputStatusResult;
import lt.lanlelin.protegus2.serialized_objects.LanguageList;
import lt.lanlelin.protegus2.serialized_objects.OutputList;
import lt.lanlelin.protegus2.serialized_objects.React;
import lt.lanlelin.protegus2.serialized_objects.SetOutputStatusResult;
import lt.lanlelin.protegus2.serialized_objects.ZoneBypass;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * The backend calls the services make. Every request carries the login token (see RequestFactory).
 */
public interface Api {
    @GET("api/areas")
    Call<AreaList> getAreaList(@Query("subaction") String subaction);

    @GET("api/area/{id}")
    Call<AreaStatus> getAreaStatus(@Path("id") int areaId);

    @FormUrlEncoded
    @POST("api/area/{id}/status")
    Call<AreaStatusChange> setAreaStatus(@Path("id") int areaId, @Field("pin") String pin, @Field("status") String newState);

    /**
     * Retrofit sends one zones[] pair for each list entry, so zones "3" and "7" become two form
     * fields.
     */
    @FormUrlEncoded
    @POST("api/area/{id}/bypass")
    Call<ZoneBypass> bypassZones(@Field("system_id") int systemId, @Path("id") int areaId, @Field("pin") String pin, @Field("zones[]") List<String> zones);

    @GET("api/pgms")
    Call<OutputList> getOutputList();

    @GET("api/pgm/{id}")
    Call<GetOutputStatusResult> getPgmStatus(@Path("id") String pgmId);

    @POST("api/pgm/{id}/switch")
    Call<SetOutputStatusResult> setPgmStatus(@Path("id") int pgmId);

    @FormUrlEncoded
    @POST("api/react")
    Call<React> react(@Field("system_id") int systemId, @Field("area_id") int areaId, @Field("lat") double lat, @Field("lon") double lon);

    @FormUrlEncoded
    @POST("api/coordinates")
    Call<React> sendCoords(@Field("lat") double lat, @Field("lon") double lon, @Field("type") int type, @Field("system_id") int systemId, @Field("area_id") int areaId);

    @GET("api/languages")
    Call<LanguageList> getLanguages();

    /**
     * The reply is kept as a raw JsonObject; GetTranslations reads its "success", "version" and
     * "translations" members.
     */
    @GET("api/translations/{lang}")
    Call<JsonObject> getTranslations(@Path("lang") String lang);

    @GET("api/ping")
    Call<React> checkConnection();
}
