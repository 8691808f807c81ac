/*
 * Top of the Gson model for the query reply. Only its "results" object is read; results is null if
 * the reply lacks it.
 */
package mobi.meldatix.Model.WikiData.Object;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The SPARQL JSON results reply of the WikiData query service.
 */
public class WikiDataResult {
    @SerializedName("results")
    @Expose
    private Results results;

    public Results getResults() {
        return results;
    }
}
