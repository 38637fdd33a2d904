/*
 * Loads a glTF file through an AssetLoader and builds its scene nodes. Each glTF scene becomes a
 * new Scene holding that scene's nodes plus a hemisphere light. The file, the built node data and
 * the lit scenes are bundled into one GltfScene. The "gltf-scenes" output looks up the object's
 * first asset in the loader and returns it as a one-element list.
 */
package demo.view.objects

import demo.model.Demo
import demo.model.Layer
import demo.view.AssetLoader
import demo.view.IObjectView
import demo.view.LayerView
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.pelvilin.Program
import org.pelvilin.color.ColorRGBa
import org.pelvilin.extra.dnk3.HemisphereLight
import org.pelvilin.extra.dnk3.Scene
import org.pelvilin.extra.dnk3.gltf.buildSceneNodes
import org.pelvilin.extra.dnk3.gltf.loadGltfFromFile
import java.io.File

/**
 *  Builds lit scenes from a glTF asset
 */
@ObjectTypeName("scenes-from-gltf")
class ScenesFromGltfObjectView(override val obj: Layer.Object, override val layerView: LayerView) : IObjectView(), KoinComponent {
    private val program: Program by inject()
    private val demo: demo.model.Demo by inject()

    override val renderable: Boolean = false

    override val outputFunction: String = "gltf-scenes"

    /**
     * The loader's lambda uses only the resolved file and ignores the second argument.
     */
    private val scenes = AssetLoader(program, demo.assetPath) { file: File, _: String ->
        val gltf = loadGltfFromFile(file)
        val sceneData = buildSceneNodes(gltf)

        val scenes = sceneData.scenes.map {
            val scene = Scene()
            scene.root.children.addAll(it)

            // Every scene gets its own light, with white shaded to 0.4 from above and gray shaded
            // to 0.1 from below.
            scene.root.entities.add(
                HemisphereLight().apply {
                    upColor = ColorRGBa.WHITE.shade(0.4)
                    downColor = ColorRGBa.GRAY.shade(0.1)
                }
            )

            scene
        }
        GltfScene(gltf, sceneData, scenes)
    }

    override fun builtInFunctions(): Map<String, (Double) -> Any> {
        return mapOf("gltf-scenes" to { _: Double ->
            val s = obj.assets?.firstOrNull() ?: throw IllegalStateException("no gltf asset specified")
            listOf(scenes[s])
        })
    }

    override fun close() {
    }
}
