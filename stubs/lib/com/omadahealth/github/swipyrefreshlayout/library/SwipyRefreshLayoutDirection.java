// Stands in for com.omadahealth.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection of
// SwipyRefreshLayout 1.2.3 (not served by Maven Central): the edge a pull to refresh started from.
package com.omadahealth.github.swipyrefreshlayout.library;

public enum SwipyRefreshLayoutDirection {
    TOP, BOTTOM, BOTH
}
