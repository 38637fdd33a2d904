/*
 * Loads a glTF fox model, poses one of its animations for each of seven copies spread along x,
 * skins the mesh on the GPU with a compute shader and reads the skinned vertices back to the CPU.
 * The vertices become a triangle mesh, random points are sampled on its surface, and those points
 * are drawn as a thick, Hilbert-ordered closed curve. Each copy runs the same steps in order:
 * apply animation, update the scene, skin, download, then sample and draw. All copies reuse the
 * same target buffers and shadows, so each copy overwrites the previous one's results before
 * drawing.
 */
package lab

import java.io.File
import kotlin.math.PI
import kotlin.math.cos
import kotlin.random.Random
import org.pelvilin.application
import org.pelvilin.color.ColorRGBa
import org.pelvilin.draw.BufferMultisample
import org.pelvilin.draw.VertexBuffer
import org.pelvilin.draw.computeStyle
import org.pelvilin.draw.isolated
import org.pelvilin.draw.vertexBuffer
import org.pelvilin.extra.dnk3.HemisphereLight
import org.pelvilin.extra.dnk3.Scene
import org.pelvilin.extra.dnk3.SceneNode
import org.pelvilin.extra.dnk3.SkinnedMesh
import org.pelvilin.extra.dnk3.gltf.buildSceneNodes
import org.pelvilin.extra.dnk3.gltf.loadGltfFromFile
import org.pelvilin.extra.dnk3.query.findNodeByName
import org.pelvilin.extra.dnk3.renderers.dryRenderer
import org.pelvilin.extra.mesh.IndexedPolygon
import org.pelvilin.extra.mesh.MeshData
import org.pelvilin.extra.mesh.VertexData
import org.pelvilin.extra.mesh.noise.uniform
import org.pelvilin.extra.shapes.hobbycurve.hobbyCurve
import org.pelvilin.extra.shapes.ordering.hilbertOrder
import org.pelvilin.extra.shapes.rectify.rectified
import org.pelvilin.ffmpeg.ScreenRecorder
import org.pelvilin.math.Vector3

fun main() = application {
    configure {
        width = 720
        height =  720
    }
    program {

        val gltf = loadGltfFromFile(File("demos/markov-chant/assets/3d/Fox.glb"))
        val data = buildSceneNodes(gltf)
        val scene = data.scenes.first().let { roots ->
            Scene().apply {
                root.children.addAll(roots)

            }
        }
        scene.root.entities.add(HemisphereLight().apply {
            upColor = ColorRGBa.WHITE.shade(0.4)
            downColor = ColorRGBa.GRAY.shade(0.1)
        })

        dryRenderer()



        val node = scene.findNodeByName("fox")
        println(node)

        // The first entity of the node named fox is taken as the skinned mesh whose joints drive
        // the compute pass.
        val skinnedMesh = (node?.entities?.first()  ) as SkinnedMesh

        // One output buffer per primitive, with the same format and vertex count as that
        // primitive's first vertex buffer, so the shader can copy each vertex across whole.
        val targetVBOs = skinnedMesh.primitives.map {
            vertexBuffer(it.geometry.vertexBuffers.first().vertexFormat, it.geometry.vertexBuffers.first().vertexCount)
        }

        skinnedMesh.primitives.let {
            println(it)

        }

        extend(ScreenRecorder()) {
            contentScale = 1.0
            frameRate = 24
            // Recording stops after 12 seconds, which matches the 12 second turn period used for
            // the rotation below.
            multisample = BufferMultisample.SampleCount(64)
            maximumDuration = 12.0
        }

        extend(org.pelvilin.extra.camera.Orbital()) {
            fov = 25.0
            far = 2000.0
            eye = Vector3(300.0, 300.0, -300.0)
        }

        // Skins every primitive on the GPU, writing the transformed vertices into targetVBOs
        fun computeSkinning(targetVBOs: List<VertexBuffer>, node: SceneNode, skinnedMesh: SkinnedMesh, targets: List<VertexBuffer>) {


            for (i in skinnedMesh.primitives.indices) {
                // Each invocation blends four joint matrices by their weights, copies the input
                // vertex, then overwrites only its position; the other attributes are left as they
                // were.
                val cs = computeStyle {
                    computeTransform = """        int idx = int(gl_GlobalInvocationID.x);
        uvec4 j = b_input.vertex[idx].joints;
        vec4 w = b_input.vertex[idx].weights;
mat4 skinTransform = p_jointTransforms[j.x] * w.x 
+ p_jointTransforms[j.y] * w.y 
+ p_jointTransforms[j.z] * w.z 
+ p_jointTransforms[j.w] * w.w;
        b_output.vertex[idx] = b_input.vertex[idx];
        b_output.vertex[idx].position = (skinTransform * vec4(b_input.vertex[idx].position.xyz, 1.0)).xyz;"""

                }
                cs.buffer("input", skinnedMesh.primitives[i].geometry.vertexBuffers[0].shaderStorageBufferView())
                cs.buffer("output", targetVBOs[i].shaderStorageBufferView())

                val nodeInverse = node.worldTransform.inversed()

                // joint transforms relative to the mesh node, with the inverse bind matrices applied
                val jointTransforms = skinnedMesh.joints.zip(skinnedMesh.inverseBindMatrices).map {
                    nodeInverse * it.first.worldTransform * it.second
                }

                cs.parameter("jointTransforms", jointTransforms.toTypedArray())

                cs.execute(targetVBOs[i].vertexCount)
            }
        }

        // CPU-side copies of the target buffers, refilled by download after every skinning pass.
        val shadows = targetVBOs.map { it.shadow }

        extend {


            drawer.clear(ColorRGBa.WHITE)


            // 360 degrees per 12 seconds gives one full turn over the recording.
            drawer.rotate(Vector3.UNIT_Y, seconds / 12.0 * 360.0)

            // Seven copies at x = -450 to 450 in steps of 150.
            for (i in -3 until 4) {
                drawer.isolated {
                    drawer.translate(i * 150.0, 0.0, 0.0)


                    data.animations[2].apply {
                        // Each copy is offset by 0.12 seconds and wrapped into [0, 1.2); for i =
                        // -3 at time 0, -0.36 mod 1.2 gives 0.84.
                        applyToTargets((seconds + i * 0.12).mod(1.2))
                    }

                    // Must follow the animation step so joint world transforms reflect this pose
                    // before computeSkinning reads them.
                    scene.update()

                    computeSkinning(targetVBOs, node, skinnedMesh, targetVBOs)

                    drawer.fill = ColorRGBa.PINK



                    for (shadow in shadows) {
                        shadow.download()
                        val reader = shadow.reader()
                        // Rewinding starts reading from the first vertex after each download.
                        reader.rewind()
                        val vertices = mutableListOf<Vector3>()

                        for (v in 0 until targetVBOs[0].vertexCount) {
                            // The reads follow the vertex layout in order, and only the position
                            // is kept.
                            val j = reader.readIntVector4()
                            val p = reader.readVector3()
                            val w = reader.readFloat()
                            val n = reader.readVector4()
                            val u = reader.readVector4()
                            vertices.add(p)
                        }
                        // Every three consecutive vertices form one triangle, so 9 vertices give
                        // (0,1,2), (3,4,5) and (6,7,8); any remainder after dividing by three is
                        // dropped.
                        val polygons = (0 until vertices.size/3).map { IndexedPolygon(listOf(it*3,it*3+1, it*3+2), emptyList(), emptyList(), emptyList(), emptyList(), emptyList()) }

                        val md = MeshData(VertexData(vertices), polygons)
                        // The count swings between 100 and 4100; at i = 0 and time 0, cos(0) = 1
                        // gives 4100. Seeding with i keeps each copy's sample pattern fixed
                        // between frames.
                        val points = md.uniform((2000 * (cos(i  + (seconds / 12.0)* PI*4.0)) + 2100).toInt(), Random(i))

                        // Hilbert ordering makes consecutive points lie close together, so the
                        // closed curve through them stays local.
                        val hpoints = points.hilbertOrder(bits = 10)

                        drawer.stroke = ColorRGBa.BLACK.opacify(0.75)
                        drawer.strokeWeight = 50.0
                        // The visible window always spans 0.7 of the rectified curve; for i = 1 at
                        // time 0 it runs from 0.25 to 0.95.
                        drawer.path(hpoints.hobbyCurve(true).rectified().sub((i/4.0+seconds/12.0), (i/4.0+seconds/12.0)+0.7))
                    }

                }
            }
        }
    }
}
