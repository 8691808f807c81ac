/*
 * Turns a SPARQL template into a concrete query near the user and runs it asynchronously against
 * the query service, returning the rows through a listener. The constructor builds one Retrofit
 * client that every scan reuses. scan copies the requested object types, fills the template's
 * placeholders, enqueues the request and hands back the Call. Retrofit then calls back on its
 * callback executor, which is the main thread on Android, with rows, a timeout signal or a failure
 * signal.
 */
package mobi.meldatix.Model.WikiData;

import android.location.Location;

import java.net.SocketTimeoutException;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import mobi.meldatix.Helper;
import mobi.meldatix.Model.WikiData.Object.Binding;
import mobi.meldatix.Model.WikiData.Object.WikiDataResult;
import mobi.meldatix.Model.WikiDataInterface;

import okhttp3.OkHttpClient;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class WikiDataModel {
    private final WikiDataInterface wikiData;
    private final Retrofit wikiDataRetrofit;

    public interface CallbackListener {
        void scanCallback(List<Binding> bindings);
        void timeoutDetected();
        void scanFailed();
    }

    public WikiDataModel() {
        // A slow server query shows up as a SocketTimeoutException once 8 seconds pass with no
        // data, and onFailure maps that to timeoutDetected; an unreachable host fails after 2
        // seconds.
        final OkHttpClient client = new OkHttpClient().newBuilder()
                .connectTimeout(2, TimeUnit.SECONDS)
                .readTimeout(8, TimeUnit.SECONDS)
                .build();

        wikiDataRetrofit = new Retrofit.Builder()
                .baseUrl(WikiDataInterface.BASE_URL)
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        wikiData = wikiDataRetrofit.create(WikiDataInterface.class);
    }

    /**
     * Runs asynchronously and returns the enqueued call so the caller can cancel it. Exactly one
     * listener method fires per reply or failure, and none for a cancelled call.
     */
    public Call<WikiDataResult> scan(String searchQuery, Location userLocation, int scanRadius, String language, Set<String> objectTypes, int queryLimit, CallbackListener callbackListener) {
        System.err.println("m3x sparql: radius=" + scanRadius + " limit=" + queryLimit + " lang=" + language);

        // Copying into an array lets each entry be rewritten in place while leaving the caller's
        // set unchanged; the set's iteration order decides the order of the UNION branches.
        final String[] objectTypesPrepared = objectTypes.toArray(new String[objectTypes.size()]);

        // Each object type becomes a pattern matching instances of it or of its subclasses
        for (int i = 0; i < objectTypesPrepared.length; i++ ) {
            // For example "Q123" becomes "{ ?place (wdt:P31/wdt:P279*) wd:Q123 }", which follows
            // one instance-of link and then any number of subclass-of links.
            objectTypesPrepared[i] = "{ ?place (wdt:P31/wdt:P279*) wd:" + objectTypesPrepared[i] + " }";
        }

        // String.replace swaps every occurrence of a placeholder, and the values go in as raw
        // text; a radius of 5 and a limit of 50 turn "{radius}" into "5" and "{limit}" into "50".
        String searchQueryPrepared = searchQuery
                .replace("{longitude}", Double.toString(userLocation.getLongitude()))
                .replace("{latitude}", Double.toString(userLocation.getLatitude()))
                .replace("{lang}", language)
                .replace("{radius}", Integer.toString(scanRadius))
                .replace("{object_types}", Helper.implode(" UNION ", objectTypesPrepared))
                .replace("{limit}", Integer.toString(queryLimit));

        // Retrofit URL-encodes the finished query; "json" asks the service for the SPARQL JSON
        // results layout that Binding is mapped from.
        Call<WikiDataResult> scanCall = wikiData.scan(searchQueryPrepared, "json");
        scanCall.enqueue(new Callback<WikiDataResult>() {
            @Override
            public void onResponse(Call<WikiDataResult> call, Response<WikiDataResult> response) {
                // Retrofit gives a null body for an error HTTP status. Such a reply is treated
                // like a timeout, so the caller takes the same path as for a slow query.
                if (response == null || response.body() == null) {
                    callbackListener.timeoutDetected();
                    return;
                }
                // The rows sit under results.bindings in the parsed reply, and the list is handed
                // over as Gson built it.
                List<Binding> bindingList = response.body().getResults().getBindings();

                callbackListener.scanCallback(bindingList);
            }

            @Override
            public void onFailure(Call<WikiDataResult> call, Throwable t) {
                System.err.println("m3x scanning failure");

                // A timeout retries smaller; another failure, such as no network, is reported as
                // such. The caller has already moved on from a call that it cancelled.
                if (t instanceof SocketTimeoutException) {
                    callbackListener.timeoutDetected();
                } else if (!call.isCanceled()) {
                    callbackListener.scanFailed();
                }
            }
        });
        return scanCall;
    }
}
