/*
 * Declares the SPARQL GET endpoint; its base URL comes from the meldatix.wikidata system property
 * when set, and it is read once when the interface is initialized.
 */
package mobi.meldatix.Model;

import mobi.meldatix.Model.WikiData.Object.WikiDataResult;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface WikiDataInterface {
    String BASE_URL = System.getProperty("meldatix.wikidata", "https://query.wikidata.org/");

    @GET("sparql")
    Call<WikiDataResult> scan(@Query("query") String searchQuery, @Query("format") String format);
}
