/*
 * Gson model for an output status query: on and enabled states, display name, icon, pgm and system
 * ids, and an error string.
 */
package lt.lanlelin.protegus2.serialized_objects;

import com.google.gson.annotations.SerializedName;

public class GetOutputStatusResult {
    @SerializedName(value = "success")
    private boolean success;

    @SerializedName(value = "on")
    private boolean on;

    @SerializedName(value = "enabled")
    private boolean enabled;

    @SerializedName(value = "name")
    private String name;

    @SerializedName(value = "icon")
    private String icon;

    /**
     * pgm_id and system_id are Integer, so they read as null when the reply omits them, and
     * unboxing them then throws NullPointerException.
     */
    @SerializedName(value = "pgm_id")
    private Integer pgm_id;

    @SerializedName(value = "system_id")
    private Integer system_id;

    @SerializedName(value = "error")
    private String error;

    public boolean isSuccess() {
        return success;
    }

    public boolean isOn() {
        return on;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public String getName() {
        return name;
    }

    public String getIcon() {
        return icon;
    }

    public Integer getPgm_id() {
        return pgm_id;
    }

    public Integer getSystem_id() {
        return system_id;
    }

    public String getError() {
        return error;
    }
}
