/*
 * Gson model for an output switch reply: success and error, plus pgm and system typed Object, so
 * Gson hands them back as generic maps, lists or primitives.
 */
package lt.lanlelin.protegus2.serialized_objects;

import com.google.gson.annotations.SerializedName;

public class SetOutputStatusResult {
    @SerializedName(value = "success")
    private boolean success;

    @SerializedName(value = "pgm")
    private Object pgm;

    @SerializedName(value = "system")
    private Object system;

    @SerializedName(value = "error")
    private String error;

    public boolean isSuccess() {
        return success;
    }

    public String getError() {
        return error;
    }

    public Object getPgm() {
        return pgm;
    }

    public Object getSystem() {
        return system;
    }
}
