/*
 * Fills a Realm product store with three products and runs product searches against it. The
 * @Before method installs the SDK singleton by reflection, validates the product Realm and writes
 * all products in one transaction. Each test then builds a ProductSearch with a term and filters,
 * and checks which products come back and in what order, or that an error reaches the handler.
 */
package com.welnemex.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.welnemex.Configuration;
import com.welnemex.RealmManager;
import com.welnemex.Variable;
import com.welnemex.color.BatchedLabColor;
import com.welnemex.color.ColorScan;
import com.welnemex.color.Illuminants;
import com.welnemex.color.Observer;
import com.welnemex.error.VariableException;
import com.welnemex.product.ProductAttribute;
import com.welnemex.product.ProductKeyValue;
import com.welnemex.product.SearchResult;
import com.welnemex.product.SpectrumColor;

import io.realm.Realm;
import io.realm.RealmList;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Searches of the local product store, which the catalogue download fills (here written directly).
 */
@RunWith(RobolectricTestRunner.class)
public class RealmSearchProviderTest {
    /**
     * Gson's parseString reads leniently, so the unquoted keys and single-quoted strings in these
     * literals parse.
     */
    private static JsonObject json(String text) {
        return JsonParser.parseString(text).getAsJsonObject();
    }

    /**
     * Gives a Lab record at L with a and b at 0; with a null batch it has only the adjusted Lab,
     * otherwise it also has a batched Lab at the same L.
     */
    private static BatchedLabRecord record(String uuid, String batch, float l, String illuminant) {
        JsonObject adjusted = json("{hex:'#808080', comp:100, lab:{d50L:" + l + ", d50a:0, d50b:0}}");
        BatchedLabRecord record = batch == null ? new BatchedLabRecord(uuid, 0, adjusted)
                : new BatchedLabRecord(uuid, 0, adjusted, json("{batch:'" + batch + "', lab:{d50L:" + l + ", d50a:0, d50b:0}}"));
        record.setIlluminantName(illuminant);
        record.getObserverAngle();
        return record;
    }

    /**
     * The colour attribute's value is lowercased while its label keeps the given case; the one
     * spectral colour is in batch s1.
     */
    private static OfflineProduct product(String uuid, String name, String colour, String finish, BatchedLabRecord... colors) {
        OfflineProduct product = new OfflineProduct(json("{uuid:'" + uuid + "', hex:'#808080', sorts:{name:'" + name + "'}}"),
                new RealmList<>(colors),
                new RealmList<>(new ProductKeyValue("colour", colour.toLowerCase(), "Colour", colour, false)),
                new RealmList<>(new ProductKeyValue("finish", finish, "Finish", finish, true)));
        product.realmSet$spectralColors(new RealmList<>(new SpectrumColor(uuid, 0, json("{model:'12.0', batch:'s1',"
                + " spectrum:{start:400, step:10, curve:[0.5]}, spectrum_labs:[]}"))));
        return product;
    }

    /**
     * Lists several finish values; the first test shows that a product matching any one of them is
     * kept.
     */
    private static SearchFilter finish(String... values) {
        return new SearchFilter("finish", Arrays.<ProductAttribute>asList(Arrays.stream(values)
                .map(v -> new ProductKeyValue("finish", v, "Finish", v, true)).toArray(ProductAttribute[]::new)));
    }

    @Before
    public void fillProductStore() throws Exception {
        Configuration configuration = new Configuration.Builder(RuntimeEnvironment.getApplication())
                .setDeveloperToken("token").setPackageID(7).create();
        // what Variable.initialize keeps once the SDK is authorised
        Constructor<Variable> constructor = Variable.class.getDeclaredConstructor(Configuration.class);
        constructor.setAccessible(true);
        Field instance = Variable.class.getDeclaredField("INSTANCE");
        instance.setAccessible(true);
        instance.set(null, constructor.newInstance(configuration));
        RealmManager.validateProductRealm(configuration, false);

        // p1 Beta/Red/matt: unbatched L50, then D65 records s2 L62, s1 L60, s1 L61; p2
        // Alpha/Red/gloss: unbatched L52; p3 Gamma/Blue/matt: unbatched L90 and b1 L51.
        try (Realm realm = Realm.getInstance(RealmManager.getProductRealmConfiguration(configuration))) {
            realm.executeTransaction(r -> {
                r.insertOrUpdate(product("p1", "Beta", "Red", "matt", record("p1", null, 50, "D50"),
                        record("p1", "s2", 62, "D65"), record("p1", "s1", 60, "D65"), record("p1", "s1", 61, "D65")));
                r.insertOrUpdate(product("p2", "Alpha", "Red", "gloss", record("p2", null, 52, "D50")));
                r.insertOrUpdate(product("p3", "Gamma", "Blue", "matt", record("p3", null, 90, "D50"), record("p3", "b1", 51, "D50")));
            });
        }
    }

    @Test
    public void textSearchMatchesWholeValuesIgnoringCaseWithinFiltersSorted() {
        // RED equals the stored red ignoring case, so both red products pass the matt-or-gloss
        // filter and come back by name: Alpha (p2) before Beta (p1); p3 is blue.
        List<SearchResult> results = new ProductSearch().setSearchTerm("RED").addSearchFilter(finish("matt", "gloss")).execute();
        assertEquals(Arrays.asList("p2", "p1"), Arrays.asList(results.get(0).getProduct().getUUID(), results.get(1).getProduct().getUUID()));
        // A partial value finds nothing, so the term must equal a whole attribute value.
        assertEquals(0, new ProductSearch().setSearchTerm("re").execute().size());
    }

    @Test
    public void colorSearchReachesProductsThroughTheBacklinkByAdjustedOrBatchedLab() {
        ColorScan scan = ColorScan.create("{batch:'b1', serial:'s', raw_color:[0], adjusted_lab:{d50L:50, d50a:0, d50b:0},"
                + " adjusted_lab_10_degree:{d50L:50, d50a:0, d50b:0}, batched_labs:[{batch:'b1', lab:{d50L:50, d50a:0, d50b:0}}]}");
        // The matt filter drops p2; the scan's adjusted and b1 batched Labs are both L50.
        List<SearchResult> results = new ProductSearch().setColorSearchTerm(scan).addSearchFilter(finish("matt")).execute();

        assertEquals(2, results.size());
        // p1 matches exactly through its unbatched L50 record, hence deltaE 0; p3's adjusted L90
        // is far, so it is reached through its b1 batched record at L51.
        assertEquals("p1", results.get(0).getProduct().getUUID());
        assertEquals("p3", results.get(1).getProduct().getUUID());
        assertEquals(0, (double) results.get(0).getDeltaE(), 1e-6);

        // the copied product's spectral colour reads its own batch's Labs back from the store, one per illuminant and observer
        SpectrumColor spectrum = (SpectrumColor) results.get(0).getProduct().getSpectralColors().get(0);
        List<BatchedLabColor> labs = spectrum.getBatchedLabColors(Illuminants.D65, Observer.TWO_DEGREE);
        // Of p1's D65 records, the s2 one belongs to another batch, and of the two s1 ones (L60
        // then L61) only L60 comes back.
        assertEquals(1, labs.size());
        assertEquals(60, labs.get(0).getL(), 1e-6);
    }

    @Test
    public void aSearchThatFailsInTheBackgroundReachesTheErrorHandler() throws InterruptedException {
        // A one-slot array lets the lambda store the error.
        VariableException[] error = {null};
        // the store has no field "colour" to sort on
        new ProductSearch().removeSortKey("name").addSortKey("colour", true).execute((search, results) -> { }, e -> error[0] = e);
        // The error comes through a background thread and then the main looper, so each pass idles
        // the looper and sleeps; 200 passes of 25 ms give about five seconds.
        for (int i = 0; i < 200 && error[0] == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertNotNull(error[0]);
    }
}
