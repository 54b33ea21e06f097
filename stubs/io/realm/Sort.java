// Stand-in for Realm's runtime: sort direction.
package io.realm;

public enum Sort { ASCENDING, DESCENDING }
