/*
 * Stores one measured or adjusted CIELAB color of a product composition as a Realm row and serves
 * it through the color interfaces. The JSON constructors fill in the product UUID, composition
 * position, hex, makeup share and Lab values, and mark the row either with a named batch or with
 * the "adjusted" batch. Illuminant and observer reads fall back to D50 and TWO_DEGREE when unset.
 * Related rows are found by opening the product Realm and matching owning product UUID plus
 * composition position. A batched row finds its adjusted sibling this way, and any row finds its
 * batched siblings unless setCachedBatchedColors supplied an in-memory list.
 */
package com.welnemex.search;

import android.graphics.Color;
import android.text.TextUtils;

import com.google.gson.JsonObject;
import com.welnemex.RealmManager;
import com.welnemex.Variable;
import com.welnemex.color.BatchedLabColor;
import com.welnemex.color.ColorDelta;
import com.welnemex.color.Illuminants;
import com.welnemex.color.Lab;
import com.welnemex.color.LabColor;
import com.welnemex.color.Observer;
import com.welnemex.product.ProductColor;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.RealmResults;
import io.realm.annotations.Ignore;
import io.realm.annotations.Index;
import io.realm.annotations.LinkingObjects;
import io.realm.annotations.RealmClass;
import io.realm.annotations.Required;

import java.util.List;

import java8.util.stream.Collectors;
import java8.util.stream.StreamSupport;

/**
 * Realm persists instances under the table name VRLMBatchedLab, and queries elsewhere refer to the
 * Java field names below as strings, so renaming a field breaks them.
 */
@RealmClass(name="VRLMBatchedLab")
public class BatchedLabRecord extends RealmObject implements BatchedLabColor, ProductColor {

    /**
     * Batch name that marks the adjusted row of a composition position; getAdjustedLabColor,
     * getBatchedLabColors and the search queries compare against it by string equality.
     */
    public static final String ADJUSTED_BATCH = "adjusted";

    /**
     * CIELAB lightness and a/b values; the constructors fill them from either d50-prefixed or
     * plain JSON keys, and search queries filter on these field names directly.
     */
    float d50L, d50A, d50B;
    /**
     * Position of this color within its product's composition; together with owningProductUUID it
     * ties batched rows to their adjusted sibling.
     */
    @Index
    int owningCompositionDetailPosition;

    //hex representation of the color
    @Required
    String hex;
    String model;
    String name;

    /**
     * Either ADJUSTED_BATCH or a batch name taken from JSON; one composition position can hold
     * several rows that differ only by batch, illuminant and observer.
     */
    @Index
    @Required
    String batch;
    /**
     * Stored as a name string; getObserverAngle replaces an empty value with TWO_DEGREE before
     * parsing, while queries compare it against Observer.name().
     */
    @Index
    @Required
    String observer;
    /**
     * Stored as a name string; getIlluminant substitutes D50 when null, and queries compare it
     * against Illuminants.name(), so only values written in that form are found.
     */
    @Index
    @Required
    String illuminant;

    /**
     * UUID of the owning product, used instead of the products backlink when looking up sibling
     * rows.
     */
    @Index
    @Required
    String owningProductUUID;


    /**
     * Share of the composition, read from the JSON "comp" value.
     */
    float percentageMakeup;

    /**
     * Backlink filled by Realm with each OfflineProduct whose colors list holds this row; search
     * queries reach product filters and flags through it.
     */
    @LinkingObjects("colors")
    private RealmResults<OfflineProduct> products;

    /**
     * Kept in memory only, not stored by Realm; when set, getBatchedLabColors filters this list
     * instead of opening a Realm.
     */
    @Ignore
    private List<BatchedLabRecord > cachedBatchedColors;


    /**
     * Realm needs a public no-argument constructor to create managed instances.
     */
    public BatchedLabRecord() {
        setOwners(null);
    }

    /**
     * Builds the adjusted record. "hex", "comp" and "lab" must be present, or the Gson get returns
     * null and the call throws; "name" is optional.
     */
    public BatchedLabRecord(String productUuid, int index, JsonObject adjusted) {
        setOwners(null);
        this.setProductUuid(productUuid);
        this.setHex(adjusted.get("hex").getAsString());
        this.setPercentageMakeup(adjusted.get("comp").getAsFloat());
        this.setIndex(index);
        // Always the adjusted batch, whatever the JSON holds, unlike the four-argument
        // constructor.
        this.setBatch(BatchedLabRecord.ADJUSTED_BATCH);

        final JsonObject lab = adjusted.get("lab").getAsJsonObject();
        readLab(lab);
        readLabFromObject(lab);

        if(adjusted.has("name")) {
            setName(adjusted.get("name").getAsString());
        }

    }



    /**
     * Builds a batched record: identity, hex and composition share come from the adjusted object,
     * while batch name and Lab values come from the batch object. A batch object without "batch"
     * yields an adjusted row, and one without "lab" makes the call throw.
     */
    public BatchedLabRecord(String productUuid, int index, JsonObject adjusted, JsonObject batch) {
        setOwners(null);
        this.setProductUuid(productUuid);
        this.setHex(adjusted.get("hex").getAsString());
        this.setPercentageMakeup(adjusted.get("comp").getAsFloat());
        this.setIndex(index);

        if(batch.has("batch")) {
            this.setBatch(batch.get("batch").getAsString());
        } else {
            this.setBatch(BatchedLabRecord.ADJUSTED_BATCH);
        }


        final JsonObject batchedLab = batch.get("lab").getAsJsonObject();
        readLabFromObject(batchedLab);

        if(adjusted.has("name")) {
            setName(adjusted.get("name").getAsString());
        }


    }

    /**
     * Reads d50L/d50a/d50b only when all three keys are present and otherwise falls back to L/a/b;
     * e.g. {"L":52,"a":-3,"b":18} stores 52, -3 and 18, while a missing fallback key makes get
     * return null and the call throw.
     */
    private void readLab(JsonObject lab) {

        if(lab.has("d50L") && lab.has("d50a") && lab.has("d50b")) {
            setLabL(lab.get("d50L").getAsFloat());
            setLabA(lab.get("d50a").getAsFloat());
            setLabB(lab.get("d50b").getAsFloat());
        } else {
            setLabL(lab.get("L").getAsFloat());
            setLabA(lab.get("a").getAsFloat());
            setLabB(lab.get("b").getAsFloat());
        }
    }

    /**
     * Compares the parsed enums, so a row with no illuminant name counts as D50 and one with an
     * empty observer counts as TWO_DEGREE.
     */
    private static boolean matchesIlluminantAndObserver(Illuminants illuminant, Observer observer, BatchedLabRecord realmResult) {
        return java.util.Objects.equals(realmResult.getIlluminant(), illuminant) && java.util.Objects.equals(realmResult.getObserverAngle(), observer);
    }


    /**
     * Same key rule as readLab: the d50 set wins only when complete, so an object holding d50L and
     * d50a but no d50b is read from L, a and b.
     */
    private void readLabFromObject(JsonObject lab) {

        if (lab.has("d50L") && lab.has("d50a") && lab.has("d50b")) {
            setLabL(lab.get("d50L").getAsFloat());
            setLabA(lab.get("d50a").getAsFloat());
            setLabB(lab.get("d50b").getAsFloat());
        } else {
            setLabL(lab.get("L").getAsFloat());
            setLabA(lab.get("a").getAsFloat());
            setLabB(lab.get("b").getAsFloat());
        }

    }

    public String getBatchValue() {
        return batch;
    }

    public void setPercentageMakeup(float percentageMakeup) {
        this.percentageMakeup = percentageMakeup;
    }

    public void setIndex(int index) {
        this.owningCompositionDetailPosition = index;
    }

    public void setOwners(RealmResults<OfflineProduct> owners) {
        this.products = owners;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public void setCachedBatchedColors(List<BatchedLabRecord> cachedBatchedColors) {
        this.cachedBatchedColors = cachedBatchedColors;
    }

    public String getModelValue() {
        return model;
    }

    public void setLabB(float labB) {
        this.d50B = labB;
    }

    public void setBatch(String batch) {
        this.batch = batch;
    }

    public String getHexValue() {
        return hex;
    }

    public void setLabA(float labA) {
        this.d50A = labA;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Compares raw Lab values without converting illuminants, with this color always passed first.
     * Any type without its own case uses CIEDE2000 through default; the CMC cases pass weights
     * 2.0/1.0 or 1.0/1.0, and the 1994 cases pass the textile or graphic-arts constant.
     */
    @Override
    public double compare(ColorDelta.Types compareType, LabColor adjustedColor) {
        switch (compareType) {
            default:
                return ColorDelta.delta2000(this.getL(), this.getA(), this.getB(), adjustedColor.getL(),adjustedColor.getA(),adjustedColor.getB());
            case DeltaCMC_1_1:
                return ColorDelta.deltaCMC(1.0, 1.0,this.getL(), this.getA(), this.getB(), adjustedColor.getL(),adjustedColor.getA(),adjustedColor.getB());
            case DeltaCMC_2_1:
                return ColorDelta.deltaCMC(2.0, 1.0, this.getL(), this.getA(), this.getB(), adjustedColor.getL(),adjustedColor.getA(),adjustedColor.getB());
            case DeltaE_1976:
                return ColorDelta.delta1976(this.getL(), this.getA(), this.getB(), adjustedColor.getL(),adjustedColor.getA(),adjustedColor.getB());
            case DeltaE_1994_Textiles:
                return ColorDelta.delta1994(ColorDelta.CIE_1994_TEXTILES_TYPE, this.getL(), this.getA(), this.getB(), adjustedColor.getL(),adjustedColor.getA(),adjustedColor.getB());
            case Delta_1994_GraphicArts:
                return ColorDelta.delta1994(ColorDelta.CIE_1994_GRAPHIC_ARTS_TYPE, this.getL(), this.getA(), this.getB(), adjustedColor.getL(),adjustedColor.getA(),adjustedColor.getB());
        }
    }


    public String getNameValue() {
        return name;
    }

    public void setLabL(float labL) {
        this.d50L = labL;
    }

    public void setHex(String hex) {
        this.hex = hex;
    }

    public int getIndexValue() {
        return owningCompositionDetailPosition;
    }


    public void setProductUuid(String uuid) {
        owningProductUUID = uuid;
    }

    public String getProductUuid() {
        return owningProductUUID;
    }

    public void setObserverAngle(String angle) {
        observer = angle;
    }

    public String getIlluminantName() {
        return illuminant;
    }

    public void setIlluminantName(String ill) { illuminant = ill; }

    public float getLabL() {
        return d50L;
    }


    public String getObserverAngleName() {
        return observer;
    }

    public float getPercentageMakeupValue() {
        return percentageMakeup;
    }

    @Override
    public double getA() {
        return getLabA();
    }

    public float getLabB() {
        return d50B;
    }

    public float getLabA() {
        return d50A;
    }

    /**
     * An adjusted row returns its own Lab with its illuminant and observer. Any other row looks up
     * the adjusted row with the same product UUID and composition position and recurses into it;
     * the recursion builds a detached Lab before the Realm closes. Returns null when no such row
     * exists.
     */
    @Override
    public LabColor getAdjustedLabColor() {
        if(getBatchValue().equals(ADJUSTED_BATCH)) {
            return new Lab(getLabL(),getLabA(),getLabB(),getIlluminant(),getObserverAngle());
        } else {
            final String productUUID = getProductUuid();
            try(Realm realm = Realm.getInstance(RealmManager.getProductRealmConfiguration(Variable.instance().getConfiguration()))) {
                BatchedLabRecord record = realm.where(BatchedLabRecord.class).equalTo("owningProductUUID", productUUID).equalTo("owningCompositionDetailPosition", getIndexValue()).equalTo("batch", ADJUSTED_BATCH).findFirst();
                if(record != null) {
                    return record.getAdjustedLabColor();
                } else {
                    return null;
                }
            }
        }
    }

    @Override
    public double getB() {
        return getLabB();
    }

    @Override
    public String getBatch() {
        return getBatchValue();
    }

    /**
     * Returns rows for the same product and position that are not adjusted and match the
     * illuminant and observer. The Realm path copies results out so they stay readable after
     * close, and returns null rather than an empty list when none match; the cached path can
     * return an empty list.
     */
    @Override
    public List<BatchedLabRecord> getBatchedLabColors(Illuminants illuminant, Observer observer) {
        if(cachedBatchedColors != null) {
            return StreamSupport.stream(cachedBatchedColors).filter(realmResult -> matchesIlluminantAndObserver(illuminant, observer, realmResult)).collect(Collectors.toList());
        } else {
            final String productUUID = getProductUuid();
            try(Realm realm = Realm.getInstance(RealmManager.getProductRealmConfiguration(Variable.instance().getConfiguration()))) {
                RealmResults<BatchedLabRecord> results = realm.where(BatchedLabRecord.class).equalTo("owningProductUUID", productUUID).equalTo("owningCompositionDetailPosition", getIndexValue()).notEqualTo("batch", ADJUSTED_BATCH).equalTo("illuminant", illuminant.name()).equalTo("observer", observer.name()).findAll();
                if(!results.isEmpty())
                    return realm.copyFromRealm(results);
                else
                    return null;
            }
        }
    }

    /**
     * A null name is replaced with "D50" and written back to the field before parsing, so later
     * reads see it as well.
     */
    @Override
    public Illuminants getIlluminant() {
        if(getIlluminantName() == null) {
            setIlluminantName("D50");
        }
        return Illuminants.fromString(getIlluminantName());
    }

    @Override
    public int getIndex() {
        return getIndexValue();
    }

    @Override
    public double getL() {
        return getLabL();
    }

    /**
     * Null and empty both yield "", so callers never receive null here.
     */
    @Override
    public String getModel() {
        if(TextUtils.isEmpty(getModelValue()))
            return "";
        else
            return getModelValue();
    }

    @Override
    public String getName() {
        return getNameValue();
    }

    /**
     * Null and empty names are treated alike and stored as TWO_DEGREE before parsing.
     */
    @Override
    public Observer getObserverAngle() {
        if(TextUtils.isEmpty(getObserverAngleName()))
            setObserverAngle("TWO_DEGREE");

        return Observer.fromString(getObserverAngleName());
    }


    @Override
    public double getPercentageMakeup() {
        return getPercentageMakeupValue();
    }

    public RealmResults<OfflineProduct> getOwners() {
        return products;
    }

    /**
     * Takes the first linked product; at least one owner is required, since RealmResults.first
     * throws on an empty result.
     */
    OfflineProduct getOwner() {
        return getOwners().first();
    }


    /**
     * Color.parseColor throws IllegalArgumentException when the stored hex is not a form it
     * accepts, such as "#RRGGBB".
     */
    @Override
    public int toColor() {
        return Color.parseColor(getHexValue());
    }

    @Override
    public String toHex() {
        return getHexValue();
    }

    /**
     * Builds a Lab in the stored illuminant and observer and lets Lab convert it to the target
     * illuminant.
     */
    @Override
    public LabColor toLab(Illuminants toIlluminant) {
        return new Lab(getLabL(), getLabA(), getLabB(), getIlluminant(), getObserverAngle()).toLab(toIlluminant);
    }
}
