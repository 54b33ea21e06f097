// Stand-in for Realm's runtime: case handling of string queries.
package io.realm;

public enum Case { SENSITIVE, INSENSITIVE }
