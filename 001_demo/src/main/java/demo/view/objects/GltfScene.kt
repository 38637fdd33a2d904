package demo.view.objects

import org.pelvilin.extra.dnk3.Scene
import org.pelvilin.extra.dnk3.gltf.GltfFile
import org.pelvilin.extra.dnk3.gltf.GltfSceneData

/**
 * A loaded glTF asset: the file, its built nodes and animations, and one lit Scene per glTF scene.
 */
class GltfScene(val gltf: GltfFile, val gltfSceneData: GltfSceneData, val scenes: List<Scene>)
