package io.fendario.wallet.sdk.network;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A non-2xx response: its message gives the code and the server's message.
 */
public class ServerErrorException extends RuntimeException {
    private ServerErrorException(String message) {
        super(message);
    }

    /**
     * The message is the "message" field of a JSON body, else the body itself.
     */
    public static ServerErrorException create(HttpResponse response, Context context) {
        String message = response.getBody();
        try {
            message = new JSONObject(message).optString("message", message);
        } catch (JSONException | NullPointerException ignored) {
        }
        return new ServerErrorException("Server error " + response.getCode() + ": " + message);
    }
}
