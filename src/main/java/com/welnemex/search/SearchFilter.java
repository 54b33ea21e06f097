package com.welnemex.search;

import com.welnemex.product.ProductAttribute;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

import java8.util.function.Predicate;

/**
 * To create this object you must supply a name of the column
 * you want us to filter with, as well as the set of acceptable
 * values.
 *
 */
public class SearchFilter {
    /**
     * Ordered and de-duplicated by translated value, ignoring case, so two attributes whose
     * translated values differ only in case count as one.
     */
    private final TreeSet<ProductAttribute> attributes;
    private final String key;

    /**
     * Creates a new filter for the given key.
     *
     * @param key Attribute name (e.g WEIGHT) associated with the new SearchFilter
     */
    public SearchFilter(String key) {
        this.key = key;
        attributes = new TreeSet<>(SearchFilter::compareTranslatedValues);
    }

    /**
     * Creates a new filter for the given key and pre-populates it with the given
     * values
     *
     * @param key    Attribute name (e.g WEIGHT) associated with the new SearchFilter
     * @param values Values collection to pre-populate the filter with.
     */
    public SearchFilter(String key, Collection<ProductAttribute> values) {
        this(key);
        this.attributes.addAll(values);
    }

    /**
     * Both translated values must be non-null, since compareToIgnoreCase is called on one and
     * receives the other.
     */
    private static int compareTranslatedValues(ProductAttribute o1, ProductAttribute o2) {
        return o1.getTranslatedValue().compareToIgnoreCase(o2.getTranslatedValue());
    }

    /**
     * Adds a new value to the filter. Returns <code>true</code> if
     * that attribute was successfully added, returns <code>false</code>
     * otherwise.
     *
     * @param attribute The attribute value to add.
     * @return True if successful, false otherwise.
     */
    public boolean add(ProductAttribute attribute) {
        // Returns false when an attribute with the same translated value, ignoring case, is
        // already present.
        return this.attributes.add(attribute);
    }

    /**
     * Merge two search filter value sets. The order in which
     * these values are added is undefined.
     * There are some circumstances in
     * which not all values in the collection are added.
     * For example if the collection contains two identical
     * value instances, only one of them is added.
     *
     * @param values Attribute values collection
     */
    public void addAll(Collection<ProductAttribute> values) {
        this.attributes.addAll(values);
    }

    /**
     * Checks if a particular value is already in the filter.
     * Uses the predicate to check for membership.
     *
     * @param condition A function that evaluates to true when we are searching
     *                  for the current attribute.
     */
    public boolean containsValue(Predicate<ProductAttribute> condition) {
        for (ProductAttribute attribute : this.attributes) {
            if (condition.test(attribute)) return true;
        }
        return false;
    }

    /**
     * Compare a value with this search filter object.
     *
     * @param obj The object to test for equality.
     * @return True when it is another @see SearchFilter instance, with the same hashcode.
     */
    @Override
    public boolean equals(Object obj) {
        // Equality uses only the key hash code, so filters with the same key are equal whatever
        // their values.
        return obj instanceof SearchFilter && obj.hashCode() == hashCode();
    }

    /**
     * Retrieves a particular value from this set.
     * Uses the predicate to locate the value.
     *
     * @param condition A function that evaluates to true when we are searching
     *                  for the current attribute.
     * @return A ProductAttribute instance, or null
     */
    public ProductAttribute getAttribute(Predicate<ProductAttribute> condition) {
        for (ProductAttribute attribute : this.attributes) {
            if (condition.test(attribute)) return attribute;
        }
        return null;
    }

    /**
     * @return a set copy of the attributes in this search filter object.
     */
    public Collection<ProductAttribute> getAttributes() {
        // The HashSet copy drops the sorted order, and changes to it do not affect this filter.
        return new HashSet<>(attributes);
    }

    /**
     * Retrieves the key associated with this particular SearchFilter instance.
     *
     * @return The key string, untranslated.
     */
    public String getKey() {
        return this.key;
    }

    /**
     * Generates a collection of all translated values inside this search
     * filter.
     *
     * @return The allow value set.
     */
    public Set<String> getValues() {
        Set<String> result = new HashSet<>();
        for (ProductAttribute attribute : this.attributes) {
            result.add(attribute.getTranslatedValue());
        }
        return result;
    }

    /**
     * @return A hashcode associated with the key string of this object.
     */
    @Override
    public int hashCode() {
        // A null key makes this throw.
        return this.key.hashCode();
    }

    /**
     * Removes an item from the value set matching it to the supplied
     * predicate object.
     * Returns <code>true</code> if an attribute was removed,
     * returns <code>false</code> otherwise.
     *
     * @param predicate The predicate by which to determine removal candidates
     * @return True if at least one value was removed, false otherwise.
     */
    public boolean remove(Predicate<ProductAttribute> predicate) {
        // Removal goes through the iterator to avoid ConcurrentModificationException, and every
        // match is removed, not just the first.
        Iterator<ProductAttribute> removeIterator = attributes.iterator();
        boolean mutate = false;
        while (removeIterator.hasNext()) {
            if (predicate.test(removeIterator.next())) {
                removeIterator.remove();
                mutate = true;
            }
        }
        return mutate;
    }

    /**
     * @return The size of the allowed values set.
     */
    public int sizeOfValues() {
        return this.attributes.size();
    }

    /**
     * @return A string array containing the filter's allowed value set.
     */
    public String[] toValuesArray() {
        // Holds raw values, not translated ones, in translated-value order.
        String[] arr = new String[this.attributes.size()];
        Iterator<ProductAttribute> iter = this.attributes.iterator();
        int i = 0;
        while (iter.hasNext()) {
            arr[i] = iter.next().getValue();
            i++;
        }
        return arr;
    }

    /**
     * @return A long array containing the hash codes of attributes in this filter set.
     */
    public Long[] toValuesHashArray() {
        // Follows the same order as toValuesArray.
        Long[] arr = new Long[this.attributes.size()];
        Iterator<ProductAttribute> iter = attributes.iterator();
        int i = 0;
        while (iter.hasNext()) {
            arr[i] = ProductAttribute.hashCode(iter.next());
            i++;
        }
        return arr;
    }
}
