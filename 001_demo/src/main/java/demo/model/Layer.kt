package demo.model

import java.io.File
import java.util.UUID
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

@Serializable
data class Layer(
  val id: String? = null,
  val enabled: Boolean = true,
  val time: Double = 0.0,
  val duration: Double = Double.MAX_VALUE,
  val zIndex: Int = 0,
  val target: String? = null,
  val fcurves: Map<String, String> = emptyMap(),
  val effects: Map<String, Effect> = emptyMap(),
  val prototypes: Map<String, Object> = emptyMap(),
  val objects: List<Object> = emptyList(),
  val paints: Map<String, Paint> = emptyMap(),
  val fonts: Map<String, Font> = emptyMap(),
  val camera: Camera = Camera(),
) {
  @Transient val uuid: UUID = UUID.randomUUID()

  /**
   * Hashing follows the per-instance random uuid, so each copy(), including the one resolve
   * returns, hashes differently from its source.
   */
  override fun hashCode(): Int = uuid.hashCode()

  @Transient var sourceFile: File? = null

  // Expands every object (by selector, or by times otherwise, then repetitions) into a copy
  // of this layer whose camera time is offset by the layer time.
  fun resolve(demo: Demo, selectorContext: (String) -> Any): Layer {
    val layerTime = time
    val camera = this.camera.copy(
      time = this.camera.time + layerTime,
    )
    val layer = copy(objects = objects
      .map { obj -> obj.resolve(demo, this, selectorContext, prototypes) }
      .flatMap { obj ->
        if (obj.selector == null) {
          obj.flattenTimes(layerTime)
            .flatMap { it.flattenRepetitions() }
            .map { obj -> obj.resolveId() }
        } else {
          obj.flattenSelector(selectorContext)
            .flatMap { it.flattenRepetitions() }
            .map { obj -> obj.resolveId() }
        }
      }, camera = camera)
    // sourceFile is declared in the body, so copy() does not carry it over.
    layer.sourceFile = sourceFile
    // Objects must point back to the resolved copy, which exists only after copy() runs.
    layer.objects.forEach { obj -> obj.layer = layer }
    return layer
  }
}
