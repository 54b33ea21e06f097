// Stand-in for Realm's runtime: copy flags handed through the mediators (none changes the stand-in's copies).
package io.realm;

public enum ImportFlag { CHECK_SAME_VALUES_BEFORE_SET }
