// Stands in for the map host that the offline-map catalogue names as its base_url: it serves the files the catalogue lists for each package at their addresses under that base_url.
package com.bosch.ebike.stubs.maps

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.ByteArrayOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * Made from the catalogue's JSON: for each package (and sub-package) of `map_packages`, its
 * `files` at `base_url` + path. A map file (.skm) holds the package's catalogue entry; the name
 * browser archive (.zip) holds the package's name-browser files CODE.ngi (its names) and
 * CODE.ngi.dat (its bounding box); any other file holds the package code.
 */
class MapHost(catalogue: String) {
    /** Each file's address with the catalogue entry of its package. */
    private val files = HashMap<String, JsonObject>()

    init {
        val index = JsonParser.parseString(catalogue).asJsonObject
        fun add(entry: JsonObject) {
            entry.getAsJsonObject("files").entrySet().forEach { files[index.get("base_url").asString + it.value.asString] = entry }
            entry.getAsJsonArray("sub_packages")?.forEach { add(it.asJsonObject) }
        }
        index.getAsJsonArray("map_packages").forEach { add(it.asJsonObject) }
    }

    /** The file at [url], or null where the host has none (HTTP 404). */
    fun fetch(url: String): ByteArray? {
        val entry = files[url] ?: return null
        val code = entry.get("package_code").asString
        return when {
            url.endsWith(".skm") -> entry.toString().toByteArray()
            url.endsWith(".zip") -> zip(mapOf("$code.ngi" to entry.get("languages").toString(),
                "$code.ngi.dat" to entry.get("bounding_box").toString()))
            else -> code.toByteArray()
        }
    }

    private fun zip(entries: Map<String, String>): ByteArray {
        val bytes = ByteArrayOutputStream()
        ZipOutputStream(bytes).use { zip ->
            for ((name, text) in entries) {
                zip.putNextEntry(ZipEntry(name))
                zip.write(text.toByteArray())
                zip.closeEntry()
            }
        }
        return bytes.toByteArray()
    }
}
