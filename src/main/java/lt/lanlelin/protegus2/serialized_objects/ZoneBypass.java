/*
 * Gson model for a zone bypass reply; BypassZones broadcasts getError only when isSuccess is
 * false.
 */
package lt.lanlelin.protegus2.serialized_objects;

import com.google.gson.annotations.SerializedName;

public class ZoneBypass {
    @SerializedName(value = "success")
    private boolean success;

    @SerializedName(value = "error")
    private String error;

    public boolean isSuccess() {
        return success;
    }

    public String getError() {
        return error;
    }
}
