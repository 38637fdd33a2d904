/*
 * Loads a glTF fox, skins its vertices on the GPU each frame and draws seven time-shifted copies
 * as chains of small colored spheres. For each copy the animation is sampled at a shifted time and
 * the scene is updated. computeSkinning then writes the posed vertices into targetVBOs. Their
 * shadows are downloaded, read back as triangles, sampled with random points, ordered along a
 * Hilbert curve, joined by a closed Hobby curve and resampled into sphere positions.
 */
package lab

import java.io.File
import kotlin.math.cos
import kotlin.random.Random
import org.pelvilin.application
import org.pelvilin.color.ColorRGBa
import org.pelvilin.color.rgb
import org.pelvilin.draw.BufferMultisample
import org.pelvilin.draw.DrawPrimitive
import org.pelvilin.draw.VertexBuffer
import org.pelvilin.draw.computeStyle
import org.pelvilin.draw.isolated
import org.pelvilin.draw.vertexBuffer
import org.pelvilin.extra.camera.Orbital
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
import org.pelvilin.extra.meshgenerators.sphereMesh
import org.pelvilin.extra.shapes.hobbycurve.hobbyCurve
import org.pelvilin.extra.shapes.ordering.hilbertOrder
import org.pelvilin.ffmpeg.ScreenRecorder
import org.pelvilin.math.Vector3

fun main() = application {
    configure {
        width = 720
        height = 720
    }
    program {


        val gltf = loadGltfFromFile(File("demos/markov-chant/assets/3d/Fox.glb"))

        val globalScene = buildSceneNodes(gltf)
        // Only the first scene in the file is used.
        val scene = globalScene.scenes.first()

        val darkNight = arrayOf(
            rgb("008475"),
            rgb("e45c4d"),
            rgb("1c85ff"),
            rgb("f5d475"),
            rgb("8631a7")
        )

        val colors = darkNight.toList()
        val sphere = sphereMesh(radius = 4.0)


        val myScene = Scene()
        myScene.root.children.addAll(scene)

        myScene.root.entities.add(HemisphereLight().also {
            it.upColor = ColorRGBa.WHITE.shade(0.4)
            it.downColor = ColorRGBa.GRAY.shade(0.1)
        })
        dryRenderer()


        val skinnedFoxNode = findNodeByName(myScene, "fox")
        println(skinnedFoxNode)

        // Throws if the node is not found or its first entity is not a SkinnedMesh.
        val skinnedFox = skinnedFoxNode?.entities?.first() as SkinnedMesh

        // One output buffer per primitive, with the same format and vertex count as that
        // primitive's first buffer, because the shader copies each vertex whole and replaces only
        // its position.
        val targetVBOs = skinnedFox.primitives.map {
            vertexBuffer(
                it.geometry.vertexBuffers.first().vertexFormat,
                it.geometry.vertexBuffers.first().vertexCount
            )
        }
        println(skinnedFox.primitives)

        extend(ScreenRecorder()) {
            this.contentScale = 1.0
            this.frameRate = 24
            this.multisample = BufferMultisample.SampleCount(64)
            // Recording stops after 12 seconds, which is exactly one full turn of the rotation
            // below.
            maximumDuration = 12.0
        }

        extend(Orbital()) {
            this.fov = 25.0
            this.far = 2000.0
            this.eye = Vector3(300.0, 300.0, -300.0)
        }


        val shadows = targetVBOs.map { it.shadow }
        extend {
            drawer.clear(ColorRGBa.WHITE)

            // One full turn every 12 seconds; at 3 seconds the scene is at 90 degrees.
            drawer.rotate(Vector3.UNIT_Y, seconds / 12.0 * 360.0)


            for (i in -3 .. 3) {
                drawer.isolated {
                    drawer.translate(i * 150.0, 0.0, 0.0)
                    val foxAnimation = globalScene.animations[2]

                    // Each of the seven copies runs 0.12 s apart in the 1.2 s cycle.
                    // mod wraps an early negative time such as -0.26 to 0.94, inside the clip.
                    val timeA = (seconds + i * 0.12).mod(1.2)

                    // The order matters: the animation moves the joints, update() recomputes their
                    // world transforms, and only then does computeSkinning read those transforms.
                    foxAnimation.applyToTargets(timeA)
                    myScene.update()
                    computeSkinning(targetVBOs, skinnedFoxNode, skinnedFox, targetVBOs)


                    drawer.fill = ColorRGBa.PINK

                    for (vbo in shadows) {
                        vbo.download()
                        val fvbo = vbo.reader()
                        fvbo.rewind()

                        val data = mutableListOf<Vector3>()

                        val vbos = targetVBOs[0]
                        val v = vbos.vertexCount
                        // Each vertex is read field by field in this order, which has to match the
                        // buffer's vertex format. Only the position is kept.
                        for (i in 0 until v) {
                            val joints = fvbo.readIntVector4()
                            val position = fvbo.readVector3()
                            val rw = fvbo.readFloat()
                            val normal = fvbo.readVector4()
                            val texCoords = fvbo.readVector4()
                            data.add(position)
                        }


                        // Every three consecutive vertices form one triangle. Leftover vertices
                        // are dropped by the integer division, so 10 vertices give 3 triangles.
                        val indexedPolygons = (0 until data.size / 3).map {
                            IndexedPolygon(listOf(it * 3, it * 3 + 1, it * 3 + 2),
                                emptyList(), emptyList(), emptyList(), emptyList(), emptyList())
                        }


                        val md = MeshData(VertexData(data), indexedPolygons)

                        // The sample count swings between 100 (cos = -1) and 4100 (cos = 1).
                        // Random(i) gives each copy a fixed seed, with i being the copy index
                        // here.
                        val points = md.uniform((2100.0 + cos(i + (seconds / 12.0 * Math.PI) * 4.0) * 2000.0).toInt(), Random(i))
                        // Hilbert ordering puts nearby points next to each other, so the curve
                        // through them takes short steps.
                        val hpoints = points.hilbertOrder(bits = 10)

                        drawer.stroke = ColorRGBa.BLACK.opacify(0.75)
                        drawer.strokeWeight = 50.0
                        val curve = hobbyCurve(hpoints, true)

                        val ipoints = curve.equidistantPositions(130000, 0.001)

                        // Each position is paired with its index before filtering, so coloring can
                        // still use the original position along the curve.
                        val indexedPoints = ipoints.mapIndexed { index, vector3 -> Pair(vector3, index) }

                        // drop points in a rhythmic pattern along the curve
                        val spoints = indexedPoints.filterIndexed {  index, pair ->
                            !((index / 10).mod(9) >= 2 && (index / 20).mod(9) >= 4 && (index / 30).mod(9) >= 4)
                        }

                        // A point is dropped only when all three tests hold. Index 150 gives 6, 7
                        // and 5 and is dropped, while index 80 fails the third test (2) and is
                        // kept.
                        for (spoint in spoints) {
                            drawer.isolated {
                                // The color changes every 3000 original indices and cycles through
                                // the five colors; index 16000 gives 5 % 5 = 0, the first color.
                                drawer.fill = colors[(spoint.second / 3000) % (colors.size)]
                                drawer.translate(spoint.first)
                                // The radius 4 sphere is scaled to a radius of 0.5.
                                drawer.scale(1.0 / 8.0)
                                drawer.vertexBuffer(sphere, DrawPrimitive.TRIANGLES)
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Runs one compute dispatch per primitive. It blends the four weighted joint matrices of each
 * vertex and writes the transformed position into the output buffer, copying every other field
 * from the input.
 */
private fun computeSkinning(
    targetVBOs: List<VertexBuffer>,
    skinnedFoxNode: SceneNode,
    skinnedFox: SkinnedMesh,
    targets: List<VertexBuffer>
) {
    for (i in skinnedFox.primitives.indices) {
        val cs = computeStyle {
            computeTransform = """
        int idx = int(gl_GlobalInvocationID.x);
        uvec4 j = b_input.vertex[idx].joints;
        vec4 w = b_input.vertex[idx].weights;
mat4 skinTransform = p_jointTransforms[j.x] * w.x 
+ p_jointTransforms[j.y] * w.y 
+ p_jointTransforms[j.z] * w.z 
+ p_jointTransforms[j.w] * w.w;
        b_output.vertex[idx] = b_input.vertex[idx];
        b_output.vertex[idx].position = (skinTransform * vec4(b_input.vertex[idx].position.xyz, 1.0)).xyz;
            """.trimIndent()
        }

        cs.buffer(
            "input",
            skinnedFox.primitives[i].geometry.vertexBuffers[0].shaderStorageBufferView()
        )
        cs.buffer(
            "output",
            targetVBOs[i].shaderStorageBufferView()
        )

        // Multiplying by the inverse of the node's world transform keeps the skinned positions in
        // the node's own space, so the node's placement is not applied twice.
        val nodeInverse = skinnedFoxNode.worldTransform.inversed()

        val jointTransforms = skinnedFox.joints.zip(skinnedFox.inverseBindMatrices).map { (joint, inverseMatrix) ->
            nodeInverse * joint.worldTransform * inverseMatrix
        }

        cs.parameter("jointTransforms", jointTransforms.toTypedArray())
        // The dispatch size is the vertex count, matching the gl_GlobalInvocationID.x index in the
        // shader.
        cs.execute(targetVBOs[i].vertexCount)
    }
}
