/*
 * Gson model of the reply's "results" object; bindings stays null if the reply has no such field.
 */
package mobi.meldatix.Model.WikiData.Object;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Results {
    @SerializedName("bindings")
    @Expose
    private List<Binding> bindings;

    public List<Binding> getBindings() {
        return bindings;
    }
}
