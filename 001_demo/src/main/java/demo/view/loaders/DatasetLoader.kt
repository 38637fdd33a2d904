/*
 * Loads named data sets from JSON and CBOR files in a datasets folder and serves them through
 * environment, a function from a set's name to its value. JSON trees and CBOR maps end up in the
 * same shape: objects become lookup functions from key to value, arrays become lists, and numbers
 * become Doubles. Because of this, callers see the same result whichever format a set was stored
 * in.
 */
package demo.view.loaders

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.dataformat.cbor.databind.CBORMapper
import demo.model.Demo
import io.github.oshai.kotlinlogging.KotlinLogging
import java.io.File
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull

private val logger = KotlinLogging.logger {}

class DatasetLoader(val demo: Demo) {
    /**
     * Keys are file names without extension. Values are JsonElement trees from JSON files, or
     * plain maps, lists and Doubles from CBOR files.
     */
    private val datasets = mutableMapOf<String, Any>()

    /**
     * The inner lambda reads datasets on every call, so it also sees sets loaded after its first
     * use. An unknown name gives null.
     */
    val environment : ((String) -> Any?) by lazy {
        {
            // JSON first: a JsonObject is also a Map, whose values would stay JsonElements.
            when (val ds = datasets[it]) {
                is JsonElement -> process(ds)
                is Map<*, *> -> process(ds)
                else -> ds
            }
        }
    }

    /**
     * Keys are resolved only when asked, so a map nested at any depth becomes another lookup on
     * demand.
     */
    private fun process(map: Map<*, *>): (String) -> Any? {
        return {
            when (val prop = map[it]) {
                is Map<*, *> -> process(prop)
                is List<*> -> {
                    // Only maps placed directly in the list become lookups; a list inside the list
                    // is returned unchanged.
                    prop.map { if (it is Map<*, *>) process(it) else it }
                }

                else -> prop
            }
        }
    }

    private fun process(element: JsonElement): Any? {
        return when (element) {
            is JsonPrimitive -> {
                // Numbers are read as Doubles, so a JSON integer 3 comes back as 3.0; booleans
                // stay booleans and null stays null.
                if (element.isString) element.content else element.booleanOrNull ?: element.doubleOrNull
            }
            is JsonArray -> {
                // Elements are converted recursively, so an array of objects becomes a list of
                // lookup functions.
                element.map { x -> process(x) }
            }
            is JsonObject -> { n: String -> element[n]?.let { process(it) } }
        }
    }

    fun loadDatasets() {
        val dataSetsDir = File(demo.dataBase, "datasets")
        // With no folder nothing is loaded, and environment returns null for every name.
        if (!dataSetsDir.exists()) {
            return
        }

        dataSetsDir.listFiles()?.filter { it.extension == "json" }?.forEach {
            logger.info { "loading data set ${it.path}" }
            val json = Json.parseToJsonElement(it.readText())
            datasets[it.nameWithoutExtension] = json
        }

        // CBOR files are read after the JSON files, so a CBOR file with the same base name
        // replaces the JSON set.
        dataSetsDir.listFiles()?.filter { it.extension == "cbor" }?.forEach {
            logger.info { "loading data set ${it.path}" }
            val cborMapper: ObjectMapper = CBORMapper()

            val value = cborMapper.readValue(it.readBytes(), Any::class.java)
            datasets[it.nameWithoutExtension] = value.numbersAsDoubles()
        }
    }

    // CBOR whole numbers come back as Int or Long; like JSON numbers they are read as Doubles.
    private fun Any.numbersAsDoubles(): Any = when (this) {
        is Number -> toDouble()
        is Map<*, *> -> mapValues { it.value?.numbersAsDoubles() }
        is List<*> -> map { it?.numbersAsDoubles() }
        else -> this
    }
}
