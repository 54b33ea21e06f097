// Stand-in for Realm's runtime: per-class column data a proxy's nested ColumnInfo extends (rows are keyed by name).
package io.realm.internal;

public abstract class ColumnInfo {
}
