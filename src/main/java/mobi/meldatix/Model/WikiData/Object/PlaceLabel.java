/*
 * Holds a place's label text from the reply; MainActivity uses it as the bottom sheet's title.
 */
package mobi.meldatix.Model.WikiData.Object;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class PlaceLabel implements Serializable {
    @SerializedName("value")
    @Expose
    private String value;

    public String getValue() {
        return value;
    }
}
