/*
 * Declares a GET whose complete address is supplied per call; @Url overrides the Retrofit base
 * URL.
 */
package mobi.meldatix.Model.WikiRest;

import mobi.meldatix.Model.WikiRest.Object.WikiRestResult;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Url;

public interface WikiRestInterface {
    @GET
    Call<WikiRestResult> article(@Url String articleUrl);
}
