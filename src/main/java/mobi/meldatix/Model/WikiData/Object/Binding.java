/*
 * Gson target for one row of a SPARQL JSON reply, where each key matches a variable selected by
 * the query. Each column is a small object of its own rather than a plain string, because the
 * reply wraps every value with its type. A variable missing from a row leaves its field null.
 */
package mobi.meldatix.Model.WikiData.Object;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Binding implements Serializable {
    @SerializedName("article")
    @Expose
    private Article article;
    @SerializedName("distance")
    @Expose
    private Distance distance;
    @SerializedName("latitude")
    @Expose
    private Latitude latitude;
    @SerializedName("longitude")
    @Expose
    private Longitude longitude;
    @SerializedName("placeLabel")
    @Expose
    private PlaceLabel placeLabel;

    public PlaceLabel getPlaceLabel() {
        return placeLabel;
    }

    public void setPlaceLabel(PlaceLabel placeLabel) {
        this.placeLabel = placeLabel;
    }

    public Article getArticle() {
        return article;
    }

    public void setArticle(Article article) {
        this.article = article;
    }

    public Distance getDistance() {
        return distance;
    }

    public void setDistance(Distance distance) {
        this.distance = distance;
    }

    public Latitude getLatitude() {
        return latitude;
    }

    public void setLatitude(Latitude latitude) {
        this.latitude = latitude;
    }

    public Longitude getLongitude() {
        return longitude;
    }

    public void setLongitude(Longitude longitude) {
        this.longitude = longitude;
    }
}
