/*
 * Gson fills the extract and the thumbnail from the summary reply. Either one stays null when the
 * reply leaves it out, so readers must check both.
 */
package mobi.meldatix.Model.WikiRest.Object;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * The Wikipedia REST page summary of one article.
 */
public class WikiRestResult implements Serializable {
    @SerializedName("extract")
    @Expose
    private String extract;
    @SerializedName("thumbnail")
    @Expose
    private Thumbnail thumbnail;

    public String getExtract() {
        return extract;
    }

    public Thumbnail getThumbnail() {
        return thumbnail;
    }
}
