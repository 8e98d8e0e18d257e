// Stand-in for MapLibre Android's Source (org.maplibre.android.style.sources), written for the JVM
// host: a style source known by its id.
package org.maplibre.android.style.sources

abstract class Source(val id: String)
