/*
 * Runs the product jobs end to end against a StubServer. Before each test the server is started,
 * HostContext is reset, Variable is initialized and the test waits for its instance; the server is
 * stopped afterwards. The tests then drive catalogue downloads, filter sets, colour and text
 * searches, and the raw search API. Callbacks are posted to the main looper, so the helpers idle
 * that looper in a polling loop until a field or list set by the callback is filled. Remote
 * results (preferOnline) are compared, in order and in delta E, with local results from the store
 * a download fills.
 */
package com.welnemex.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.gson.JsonObject;
import com.welnemex.Configuration;
import com.welnemex.Variable;
import host.HostContext;
import com.welnemex.color.ColorDelta;
import com.welnemex.color.ColorScan;
import com.welnemex.color.Illuminants;
import com.welnemex.color.Lab;
import com.welnemex.product.Product;
import com.welnemex.product.ProductKeyValue;
import com.welnemex.product.SearchResult;
import com.welnemex.util.CancelableTask;
import com.welnemex.util.export.ProductExporter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import okhttp3.HttpUrl;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

/** The SDK's product jobs as a caller runs them after Variable.initialize, against the server stand-in's catalogue. */
@RunWith(RobolectricTestRunner.class)
public class ProductJobsTest {
    /**
     * Started in initialize and stopped after each test.
     */
    private StubServer server;
    /**
     * Every percentage from onProgress, in arrival order, kept across downloads until the test
     * clears it.
     */
    private final List<Integer> progress = new CopyOnWriteArrayList<>();
    /**
     * Both fields stay null until a callback sets them; volatile makes the write visible to the
     * polling loop.
     */
    private volatile Boolean downloaded;
    private volatile SearchFilterSet fetched;

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs the main looper (where the SDK dispatches its callbacks) until the condition holds. */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // At most 400 rounds of 25 ms, about ten seconds, before the final assert fails the test.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            // Idling runs the tasks posted to the main looper; without it, the callbacks posted
            // there would never run under Robolectric.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Before
    public void initialize() throws Exception {
        server = StubServer.start();
        HostContext.reset();
        Variable.initialize(new Configuration.Builder(RuntimeEnvironment.getApplication())
                .setDeveloperToken("YOUR_DEVELOPER_TOKEN").create(), v -> { }, e -> { });
        // Polls until instance() returns non-null; a NullPointerException thrown before
        // initialization is done counts as not ready.
        await(() -> {
            try {
                return Variable.instance() != null;
            } catch (NullPointerException e) {
                return false;
            }
        });
    }

    /** Runs a filter call and waits for its answer. */
    private SearchFilterSet fetch(Consumer<OnSearchFilterFetchListener> call) throws InterruptedException {
        // Cleared first so that the wait sees this call's answer and not an earlier one.
        fetched = null;
        call.accept(set -> fetched = set);
        await(() -> fetched != null);
        return fetched;
    }

    private boolean download(boolean cancel) throws InterruptedException {
        // Reset so that an earlier result cannot satisfy the wait.
        downloaded = null;
        CancelableTask task = Variable.instance().getProductManager().download(new ProductManager.DownloadListener() {
            @Override
            public void onComplete(boolean success) {
                downloaded = success;
            }

            @Override
            public void onProgress(int percent) {
                progress.add(percent);
            }
        }, e -> { });
        // Cancelling straight after the start is expected to end in onComplete(false).
        if (cancel) {
            task.cancel();
        }
        await(() -> downloaded != null);
        return downloaded;
    }

    private static List<String> uuids(List<SearchResult> results) {
        List<String> uuids = new ArrayList<>();
        for (SearchResult result : results) {
            uuids.add(result.getProduct().getUUID());
        }
        return uuids;
    }

    private static SearchFilter interior() {
        // The filter room = interior, used to narrow both searches in the ranking test.
        return new SearchFilter("room", Collections.singletonList(new ProductKeyValue("room", "interior", "Room", "Interior", true)));
    }

    private static ColorScan scan(double l, double a, double b, String batchedLabs) {
        // The two-degree and ten-degree adjusted Labs are the same. batchedLabs is spliced in as
        // raw JSON array items, or left empty for none.
        String lab = "{d50L:" + l + ", d50a:" + a + ", d50b:" + b + "}";
        return ColorScan.create("{batch:'b1', serial:'s', raw_color:[0], adjusted_lab:" + lab
                + ", adjusted_lab_10_degree:" + lab + ", batched_labs:[" + batchedLabs + "]}");
    }

    @Test
    public void catalogueDownloadFillsTheLocalStoreAndFilters() throws Exception {
        ProductManager manager = Variable.instance().getProductManager();
        // A fresh test has downloaded nothing yet.
        assertTrue(manager.isDownloadRequired());
        SearchFilterSet filters = new SearchFilterSet();
        filters.add("finish", "matte", set -> { }); // a value not loaded (yet) is not selected
        assertTrue(filters.getSelectedFilters().isEmpty());
        // Before any download, the filter set has no filters at all.
        assertTrue(fetch(filters::initialize).getAllFilters().isEmpty());
        assertFalse(download(true));
        // Both downloads report failure: the first was cancelled, the second runs while the server
        // is made to fail. After server.fail() with no argument, a download is still required.
        server.fail("api.palette.example"); // neither the zip nor the status call answers
        assertFalse(download(false));
        server.fail();
        assertTrue(manager.isDownloadRequired());

        progress.clear();
        assertTrue(download(false));
        await(() -> !progress.isEmpty() && Collections.max(progress) >= 99); // progress comes through the main looper
        // Sorting a copy and comparing it with the original shows the reported percentages never
        // went down.
        List<Integer> rising = new ArrayList<>(progress);
        Collections.sort(rising);
        assertEquals(rising, progress);
        assertFalse(manager.isDownloadRequired());
        // with no value selected, every key of the catalogue's products is available
        assertEquals(new TreeSet<>(Arrays.asList("category", "finish", "room")),
                new TreeSet<>(new RealmSearchProvider().fetchFilters(false, Collections.emptyList()).keySet()));
        // A local text search for blue, after the download, returns these three products in this
        // order.
        assertEquals(Arrays.asList("p-006", "p-002", "p-003"), uuids(new ProductSearch().setSearchTerm("blue").execute()));
        fetch(filters::initialize);
        // Only finish and room are available keys for this set, although the store also holds
        // category.
        assertEquals(Arrays.asList("finish", "room"), new ArrayList<>(filters.getAvailableKeys()));
        // selected and deselected under the translated key; the inspiration "Autumn Evening" (matte, exterior) stays out
        fetch(listener -> filters.add("Sheen", "Matte", listener));
        // Selecting Matte leaves only Interior for room; removing it brings back both room values.
        assertEquals(Collections.singletonList("Interior"), new ArrayList<>(filters.getAvailableSearchFilter("room").getValues()));
        fetch(listener -> filters.remove("Sheen", "Matte", listener));
        assertEquals(2, filters.getAvailableSearchFilter("room").getValues().size());
    }

    @Test
    public void colourAndTextSearchesRankRemotelyAndLocally() throws Exception {
        // Both searches first run locally; nothing is downloaded yet, so together they find
        // nothing.
        ProductSearch colour = new ProductSearch().setColorSearchTerm(scan(48, -4, -31, "")).addSearchFilter(interior());
        ProductSearch text = new ProductSearch().setSearchTerm("Blue").addSearchFilter(interior()).addSortKey("name", false);
        assertEquals(0, colour.execute().size() + text.execute().size());
        List<SearchResult> remote = colour.preferOnline().execute();
        // The server ranks four products by colour distance for this scan.
        assertEquals(Arrays.asList("p-003", "p-002", "p-001", "p-005"), uuids(remote));
        assertEquals(Arrays.asList("p-003", "p-002"), uuids(text.preferOnline().execute()));
        // a batch measured under D65 meets the catalogue's D50 batch records converted
        SearchResult measured = new ProductSearch().setTargetIlluminant(Illuminants.D65).preferOnline().setColorSearchTerm(
                scan(48, -4, -31, "{batch:'B1', d50L:37.5, d50a:-1.2, d50b:-33, illuminant:'D65'}")).execute().get(0);
        assertEquals("p-002", measured.getProduct().getUUID());
        // The expected delta E compares the batch Lab adapted from D65 to D50 with the same
        // numbers taken as D50.
        assertEquals(new Lab(37.5, -1.2, -33, Illuminants.D65).toLab(Illuminants.D50)
                .compare(ColorDelta.Types.DeltaE2000, new Lab(37.5, -1.2, -33, Illuminants.D50)), measured.getDeltaE(), 1e-6);

        assertTrue(download(false));
        List<SearchResult> local = colour.preferOnline(false).execute();
        // Locally only two products pass the colour search; the second one's delta E must match
        // the remote second's within 0.01.
        assertEquals(Arrays.asList("p-003", "p-002"), uuids(local));
        assertEquals(remote.get(1).getDeltaE(), local.get(1).getDeltaE(), 0.01);
        // an adjusted colour under D65 is found and ranked locally as remotely
        ProductSearch d65 = new ProductSearch().setColorSearchTerm(ColorScan.create("{batch:'b1', serial:'s', raw_color:[0],"
                + " adjusted_lab:{d50L:43, d50a:33, d50b:33, illuminant:'D65'}, adjusted_lab_10_degree:{d50L:43, d50a:33, d50b:33}, batched_labs:[]}")).addSearchFilter(interior());
        SearchResult online = d65.preferOnline().execute().get(0);
        SearchResult offline = d65.preferOnline(false).execute().get(0);
        // The same D65 adjusted colour must find p-001 first both remotely and locally, with
        // matching delta E.
        assertEquals(Arrays.asList("p-001", "p-001"), Arrays.asList(online.getProduct().getUUID(), offline.getProduct().getUUID()));
        assertEquals(online.getDeltaE(), offline.getDeltaE(), 0.01);
        assertEquals(1, ProductExporter.toExportMaps(offline.getProduct()).size()); // a stored product exports
        // locally, with the inspiration flag unset, the inspiration "Coastal Morning" is found too
        assertEquals(Arrays.asList("p-003", "p-002", "p-006"), uuids(text.preferOnline(false).execute()));
    }

    @Test
    public void filtersAndInspirationsNarrowAsValuesAreSelected() throws Exception {
        // Filter values for this set are fetched from the server.
        SearchFilterSet filters = new SearchFilterSet().preferOnline(true);
        fetch(filters::initialize);
        assertEquals(new TreeSet<>(Arrays.asList("Gloss", "Matte")), new TreeSet<>(filters.getAvailableSearchFilter("finish").getValues()));

        fetch(listener -> filters.add("finish", "Matte", listener));
        assertEquals(Collections.singletonList("Interior"), new ArrayList<>(filters.getAvailableSearchFilter("room").getValues()));
        fetch(listener -> filters.remove("finish", "Matte", listener));
        assertEquals(2, filters.getAvailableSearchFilter("room").getValues().size());

        // An inspirations set offers both room values, Exterior and Interior.
        SearchFilterSet inspirations = fetch(new SearchFilterSet().isInspirationsFilterSet(true)::initialize);
        assertEquals(new TreeSet<>(Arrays.asList("Exterior", "Interior")), new TreeSet<>(inspirations.getAvailableSearchFilter("room").getValues()));
    }

    @Test
    public void pingCountAndProducts() throws Exception {
        Boolean[] pinged = {null};
        // ping reports through one of its two callbacks; the array lets the lambdas store the
        // result.
        SearchApi.ping(v -> pinged[0] = true, e -> pinged[0] = false);
        await(() -> pinged[0] != null);
        assertTrue(pinged[0]);

        Configuration configuration = Variable.instance().getConfiguration();
        // A second Retrofit client calls the search API directly, using the session token and
        // subscription id from the configuration.
        SearchApi api = new Retrofit.Builder().baseUrl(HttpUrl.get("https://products.example/ss/"))
                .addConverterFactory(GsonConverterFactory.create()).build().create(SearchApi.class);
        String session = configuration.getSessionToken();
        long subscription = configuration.getSubscriptionID();
        // The catalogue holds seven products.
        assertEquals(7, api.count(session, subscription).execute().body().get("count").getAsInt());
        HashMap<String, String> uuid = new HashMap<>();
        uuid.put("uuid", "p-004");
        JsonObject product = api.getProduct(session, subscription, uuid).execute().body();
        assertEquals("p-004", Product.create(product).getUUID());
        HashMap<String, Object> page = new HashMap<>();
        page.put("skip", 5);
        page.put("limit", 10);
        // Skipping five of the seven products with a limit of ten leaves two.
        assertEquals(2, api.getProducts(session, subscription, page).execute().body().size());
    }
}
