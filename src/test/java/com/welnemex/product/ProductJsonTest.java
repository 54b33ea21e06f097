/*
 * Tests that products and scans survive a trip from JSON to a map, through Gson and back, and that
 * the exporter picks out the expected fields. The PRODUCT JSON has one colour with its own Lab and
 * two batch records. One record has only a Lab; the other has a spectrum and a spectral Lab.
 * Because each holds a different L, the asserts show which part each accessor reads.
 */
package com.welnemex.product;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.welnemex.bluetooth.spectro.SpectroScan;
import com.welnemex.color.BatchedLabColor;
import com.welnemex.color.ColorScan;
import com.welnemex.color.Illuminants;
import com.welnemex.color.LabColor;
import com.welnemex.color.Observer;
import com.welnemex.search.BatchedLabRecord;
import com.welnemex.search.OfflineProduct;
import com.welnemex.util.export.ProductExporter;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import io.realm.RealmList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProductJsonTest {
    /**
     * b1 carries only a Lab of L 41. b2 carries a model, a three-point spectrum from 400 at step
     * 10, and a spectral Lab of L 42.
     */
    static final String PRODUCT = "{uuid:'u1', hex:'#336699', sorts:{name:'Slate'},"
            + " product_attributes:[{k:'colour', v:'blue', kt:'Colour', vt:'Blue'}],"
            + " colors:[{hex:'#336699', comp:12.5, name:'Slate', lab:{d50L:40, d50a:-5, d50b:-20}, mcs:["
            + "  {batch:'b1', lab:{d50L:41, d50a:-4, d50b:-21}},"
            + "  {model:'12.0', batch:'b2', spectrum:{start:400, step:10, curve:[0.3, 0.3, 0.3]},"
            + "   spectrum_labs:[{d50L:42, d50a:-3, d50b:-22}]}]}]}";

    @Test
    public void productAndScanGoFromJsonToAMapAndBack() {
        Product product = Product.create(PRODUCT);
        BatchedLabRecord adjusted = (BatchedLabRecord) product.getProductColors().get(0);
        // The first batched Lab under D50 and two degrees is b1's L 41, not the colour's own 40.
        assertEquals(41, adjusted.getBatchedLabColors(Illuminants.D50, Observer.TWO_DEGREE).get(0).getL(), 1e-6);

        // toMap is serialised to JSON and parsed again, so every field checked below must survive
        // that trip.
        Product again = Product.create(new Gson().toJson(product.toMap()));
        assertEquals("u1", again.getUUID());
        assertEquals(12.5, ((ProductColor) again.getProductColors().get(0)).getPercentageMakeup(), 1e-6);
        assertEquals(40, ((ProductColor) again.getProductColors().get(0)).getAdjustedLabColor().getL(), 1e-4);
        // The spectral colours list holds b2, the record with a spectrum.
        assertEquals("b2", ((SpectralProductColor) again.getSpectralColors().get(0)).getBatch());
        assertEquals("Blue", ((ProductAttribute) again.getAttributes().get(0)).getTranslatedValue());

        // The two-degree and ten-degree Labs differ (L 40 and 41), so the last assert tells them
        // apart.
        ColorScan scan = ColorScan.create("{batch:'b1', serial:'s1', model:'4.0', raw_color:[0.1, 0.2, 0.3],"
                + " adjusted_lab:{d50L:40, d50a:-5, d50b:-20}, adjusted_lab_10_degree:{d50L:41, d50a:-5, d50b:-20},"
                + " batched_labs:[{batch:'b7', lab:{d50L:39, d50a:-6, d50b:-19}}]}");
        ColorScan scanAgain = ColorScan.create(new Gson().toJson(scan.toMap()));
        List<BatchedLabColor> batched = scanAgain.getBatchedLabColors(Illuminants.D50, Observer.TWO_DEGREE);
        assertEquals("b7", batched.get(0).getBatch());
        assertEquals(39, batched.get(0).getL(), 1e-4);
        // TEN_DEGREE selects adjusted_lab_10_degree, whose L is 41.
        assertEquals(41, scanAgain.getAdjustedLabColor(Illuminants.D50, Observer.TEN_DEGREE).getL(), 1e-4);
    }

    @Test
    public void spectroScanReadsItsCurveAtItsOwnWavelengths() {
        double[] curve = new double[32];
        for (int i = 0; i < curve.length; i++) {
            // 32 rising values from 0 to 1, one for each 10 nm step from 380 to 690.
            curve[i] = i / 31.0;
        }
        // The curve's start, end and step are given as 380, 690 and 10.
        SpectroScan scan = new SpectroScan("s1", "11.0", "b1", -1f, new float[]{0.5f}, null, null, curve, 380, 690, 10, -1);
        // the exported start and step rebuild the same curve, so the same Lab
        LabColor lab = scan.getAdjustedLabColor();
        // The Lab rebuilt from the exported map must match to 1e-6, so the export must keep the
        // curve's own start and step.
        LabColor again = ColorScan.create(new Gson().toJson(scan.toMap())).getAdjustedLabColor();
        assertArrayEquals(new double[]{again.getL(), again.getA(), again.getB()}, new double[]{lab.getL(), lab.getA(), lab.getB()}, 1e-6);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void exportGivesThePercentageAndEachSpectralBatch() {
        List<Map<String, Object>> colors = ProductExporter.toExportMaps(Product.create(PRODUCT));
        assertEquals(1, colors.size());
        assertEquals(12.5, ((Number) colors.get(0).get("comp")).doubleValue(), 1e-6);
        List<Map<String, Object>> measured = (List<Map<String, Object>>) colors.get(0).get("mcs");
        // Only b2, the batch with a spectrum, appears under mcs; b1 is left out.
        assertEquals(1, measured.size());
        assertEquals("b2", measured.get(0).get("batch"));
        // The exported Lab is b2's spectral Lab, L 42, under the key L.
        assertEquals(42, (double) ((Map<String, Object>) measured.get(0).get("lab")).get("L"), 1e-4);
        // assertEquals with an int and an Object boxes 400 and compares with equals, so start must
        // be exported as an Integer, not a Double.
        assertEquals(400, ((Map<String, Object>) measured.get(0).get("spectrum")).get("start"));
    }

    @Test
    public void imageValuesGoFromJsonToAMapAndBackWhole() {
        // An empty thumb value and a value containing a pipe must both come back whole and in
        // order.
        Product product = Product.create("{uuid:'u2', hex:'#336699', sorts:{}, imgs:[{thumb:''}, {full:'a|b.png'}]}");
        Product again = Product.create(new Gson().toJson(product.toMap()));
        assertEquals(Arrays.asList("", "a|b.png"), again.getImages());
        // a stored product built without images has none
        assertEquals(Collections.emptyList(), new OfflineProduct(new Gson().fromJson("{uuid:'u3', hex:'#336699', sorts:{}}", JsonObject.class),
                new RealmList<>(), new RealmList<>(), new RealmList<>()).getImages());
    }
}
