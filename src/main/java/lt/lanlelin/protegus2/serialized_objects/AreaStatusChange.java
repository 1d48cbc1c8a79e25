/*
 * Gson model for the reply to an area status change: success, error text, login and bad-PIN flags,
 * and any failed zones.
 */
package lt.lanlelin.protegus2.serialized_objects;

import com.google.gson.annotations.SerializedName;

public class AreaStatusChange {
    @SerializedName(value = "success")
    private boolean success;

    /**
     * The JSON key is spelled hasFailedzones, with a lower-case z.
     */
    @SerializedName(value = "hasFailedzones")
    private boolean hasFailedzones;

    /**
     * Typed Object, so Gson yields maps, lists, strings, doubles or booleans, depending on the
     * JSON.
     */
    @SerializedName(value = "failedZones")
    private Object failedZones;

    @SerializedName(value = "error")
    private String error;

    @SerializedName(value = "isLoggedIn")
    private boolean isLoggedIn;

    @SerializedName(value = "badPin")
    private boolean isBadPin;

    public boolean isSuccess() {
        return success;
    }

    public boolean getHasFailedZones() {
        return hasFailedzones;
    }

    public Object getFailedZones() {
        return failedZones;
    }

    public String getError() {
        return error;
    }

    public boolean getLoggedIn() {
        return isLoggedIn;
    }
    public boolean getBadPin(){ return isBadPin; }
}
