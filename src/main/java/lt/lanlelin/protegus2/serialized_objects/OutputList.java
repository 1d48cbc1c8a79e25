/*
 * Gson model for an output list reply; the JSON key pgms is exposed as getOutputs and kept as an
 * undecoded String, beside success and login flags.
 */
package lt.lanlelin.protegus2.serialized_objects;

import com.google.gson.annotations.SerializedName;

public class OutputList {

    @SerializedName(value = "success")
    private boolean success;

    @SerializedName(value = "pgms")
    private String pgms;

    @SerializedName(value = "isLoggedIn")
    private boolean isLoggedIn;



    public boolean isSuccess() {
        return success;
    }

    public String getOutputs() {
        return pgms;
    }

    public boolean getLoggedIn() {
        return isLoggedIn;
    }
}
