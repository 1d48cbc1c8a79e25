/*
 * Gson model for one area's status reply, read through plain getters. The JSON keys come from the
 * @SerializedName values, so a Java field can be renamed without effect, but each annotation
 * string must match the reply exactly.
 */
package lt.lanlelin.protegus2.serialized_objects;

import com.google.gson.annotations.SerializedName;

public class AreaStatus {
    @SerializedName(value = "success")
    private boolean success;

    @SerializedName(value = "status")
    private String status;

    @SerializedName(value = "name")
    private String name;

    /**
     * These ids are Integer, so a missing key reads as null rather than 0, and unboxing such an id
     * throws NullPointerException.
     */
    @SerializedName(value = "area_id")
    private Integer area_id;

    @SerializedName(value = "system_id")
    private Integer system_id;

    @SerializedName(value = "ask_for_pin")
    private boolean ask_for_pin;

    /**
     * The Java name differs from the JSON key here and at can_react; the annotation, not the field
     * name, does the binding.
     */
    @SerializedName(value = "no_stay_sleep_buttons")
    private boolean no_stay_sleep;

    @SerializedName(value = "error")
    private String error;

    @SerializedName(value = "alarmed")
    private boolean alarmed;

    @SerializedName(value = "can_react")
    private boolean react;

    @SerializedName(value = "use_password")
    private boolean usePassword;

    /**
     * These two are ints although they are named like flags, so the JSON values must be numbers; a
     * JSON true or false here makes Gson fail the whole parse.
     */
    @SerializedName(value = "is_bound_to_pgm")
    private int isAreaBoundToPgm;

    @SerializedName(value = "pgm_enabled")
    private int isPgmEnabled;

    @SerializedName(value = "use_away")
    private boolean useAway;

    @SerializedName(value = "isLoggedIn")
    private boolean isLoggedIn;

    public boolean isSuccess() {
        return success;
    }

    public String getStatus() {
        return status;
    }

    public String getName() {
        return name;
    }

    public Integer getArea_id() {
        return area_id;
    }

    public Integer getSystem_id() {
        return system_id;
    }

    public boolean isAsk_for_pin() {
        return ask_for_pin;
    }

    public boolean isNo_stay_sleep() {
        return no_stay_sleep;
    }

    public String getError() {
        return error;
    }

    public boolean isAlarmed() {
        return alarmed;
    }

    public boolean isReact() {
        return react;
    }

    public boolean isUsePassword() {
        return usePassword;
    }

    public int isAreaBoundToPgm() {
        return isAreaBoundToPgm;
    }

    public int isPgmEnabled() {
        return isPgmEnabled;
    }

    public boolean getLoggedIn() {
        return isLoggedIn;
    }

    public boolean isUseAway(){
        return useAway;
    }
}
