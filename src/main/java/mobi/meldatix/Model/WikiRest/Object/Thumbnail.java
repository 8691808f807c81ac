/*
 * Gson model of a page summary's thumbnail; only its "source" field is read.
 */
package mobi.meldatix.Model.WikiRest.Object;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Thumbnail implements Serializable {
    @SerializedName("source")
    @Expose
    private String source;

    public String getSource() {
        return source;
    }
}
