/*
 * Gson model holding only a success flag and an error message; error is null when the reply omits
 * it.
 */
package lt.lanlelin.protegus2.serialized_objects;

import com.google.gson.annotations.SerializedName;

public class React {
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
