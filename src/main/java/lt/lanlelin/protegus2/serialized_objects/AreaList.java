/*
 * Gson model for an area-list reply: success and login flags plus the areas payload, which is kept
 * as a raw String rather than decoded into objects.
 */
package lt.lanlelin.protegus2.serialized_objects;

import com.google.gson.annotations.SerializedName;

public class AreaList {
    @SerializedName(value = "success")
    private boolean success;

    @SerializedName(value = "areas")
    private String areas;

    @SerializedName(value = "isLoggedIn")
    private boolean isLoggedIn;



    public boolean isSuccess() {
        return success;
    }

    public String getAreas() {
        return areas;
    }

    public boolean getLoggedIn() {
        return isLoggedIn;
    }
}
