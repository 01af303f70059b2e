/*
 * Gson maps a JSON-RPC reply onto these public fields, nesting result as a Result, and toString
 * turns the object back into JSON.
 */
package fi.talritix.helpers;

import androidx.annotation.NonNull;

import com.google.gson.Gson;

/*
* For JSON GSON Library
 */

public class WhoisResponse {
    public int id;
    public String jsonrpc;
    public String method;

    @NonNull
    @Override
    public String toString() {
        Gson gson = new Gson();
        return gson.toJson(this);
    }

    public Result result;
    public String params;

    public Result getResult() {
        return result;
    }



}
