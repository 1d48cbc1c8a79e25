/*
 * Gson model for the language list reply: the list arrives as a String and versions as a raw
 * JsonObject tree, alongside a success flag and the client language.
 */
package lt.lanlelin.protegus2.serialized_objects;

import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

public class LanguageList {
    @SerializedName(value = "success")
    private boolean success;

    @SerializedName(value = "list")
    private String languageList;

    /**
     * A JsonObject accepts any set of keys; entries are read by key with get().
     */
    @SerializedName(value = "versions")
    private JsonObject versions;

    @SerializedName(value = "clientLanguage")
    private String clientLanguage;



    public boolean isSuccess() {
        return success;
    }

    public String getLanguageList() {
        return languageList;
    }

    public JsonObject getVersions() {return versions;
    }

    public String getClientLanguage() {
        return clientLanguage;
    }
}
