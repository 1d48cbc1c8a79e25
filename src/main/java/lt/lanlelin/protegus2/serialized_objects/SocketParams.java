/*
 * Gson model for socket connection settings: port, token, client options as a generic Object, and
 * a list of system ids.
 */
package lt.lanlelin.protegus2.serialized_objects;

import com.google.gson.annotations.SerializedName;

public class SocketParams {
    @SerializedName(value = "port")
    private int port;

    /**
     * A JSON array mapped to int[]; getSystemIds returns null if the key is missing, and port
     * reads 0 when it is absent.
     */
    @SerializedName(value = "systemId")
    private int[] systemId;

    @SerializedName(value = "token")
    private String token;

    @SerializedName(value = "clientOptions")
    private Object clientOptions;

    public int getPort() {
        return port;
    }

    public String getToken() {
        return token;
    }

    public int[] getSystemIds() {
        return systemId;
    }

    public Object getOptions() {
        return clientOptions;
    }
}
