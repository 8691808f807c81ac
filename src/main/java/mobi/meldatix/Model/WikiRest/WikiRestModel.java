/*
 * Fetches a page summary for one result row asynchronously and returns it tagged with the caller's
 * list position, so replies arriving in any order can be matched to their rows. The Retrofit
 * client is built once in the constructor, with 2-second connect and read limits, and reused by
 * every article call.
 */
package mobi.meldatix.Model.WikiRest;

import java.util.concurrent.TimeUnit;

import mobi.meldatix.Model.WikiData.Object.Binding;
import mobi.meldatix.Model.WikiRest.Object.WikiRestResult;

import okhttp3.OkHttpClient;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class WikiRestModel {
    private final WikiRestInterface wikiRest;
    private final Retrofit wikiRestRetrofit;

    public interface CallbackListener {
        void articleCallback(int position, WikiRestResult wikiRestResult);
    }

    public WikiRestModel() {
        final OkHttpClient client = new OkHttpClient().newBuilder()
                .connectTimeout(2, TimeUnit.SECONDS)
                .readTimeout(2, TimeUnit.SECONDS)
                .build();

        // The summary URLs passed through @Url are absolute, so their own host replaces this base
        // URL.
        wikiRestRetrofit = new Retrofit.Builder()
                .baseUrl("https://wikipedia.org/")
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        wikiRest = wikiRestRetrofit.create(WikiRestInterface.class);
    }

    public void article(final int position, Binding binding, final CallbackListener callbackListener) {
        // The row must carry an article; a row without one throws NullPointerException here,
        // before any request is made.
        String article = binding.getArticle().getValue();

        // Turn the article page URL into its REST summary URL
        article = article.replace("/wiki/", "/api/rest_v1/page/summary/");

        wikiRest.article(article).enqueue(new Callback<WikiRestResult>() {
            @Override
            public void onResponse(Call<WikiRestResult> call, Response<WikiRestResult> response) {
                // An error HTTP status yields a null body, which is still passed on, so the
                // listener must accept a null result.
                callbackListener.articleCallback(position, response.body());
            }

            @Override
            public void onFailure(Call<WikiRestResult> call, Throwable t) {
                // Failures are only logged: the listener is not called, and that position never
                // receives a result.
                System.err.println("m3x article: " + t.getMessage());
            }
        });
    }
}
