/*
 * Plays a skinned glTF animation by moving its vertices in a compute shader each frame. The
 * program loads the model, adds a hemisphere light, finds the mesh on the node named "fox" and
 * makes one empty vertex buffer per mesh primitive. Each frame it samples an animation clip and
 * updates the scene so joint world transforms are current. computeSkinning then writes the posed
 * vertices into those buffers, and target buffer 0 is drawn as triangles.
 */
package lab

import java.io.File
import org.pelvilin.application
import org.pelvilin.color.ColorRGBa
import org.pelvilin.draw.DrawPrimitive
import org.pelvilin.draw.VertexBuffer
import org.pelvilin.draw.computeStyle
import org.pelvilin.draw.execute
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

fun main() = application {
    program {
        val gltf = loadGltfFromFile(File("demos/markov-chant/assets/3d/Fox.glb"))
        val data = gltf.buildSceneNodes()
        val topLevelNodes = data.scenes.first()


        val scene = Scene()
        scene.root.children.addAll(topLevelNodes)


        scene.root.entities.add(HemisphereLight().also {
            it.upColor = ColorRGBa.WHITE.shade(0.4)
            it.downColor = ColorRGBa.GRAY.shade(0.1)
        })

        val sceneRenderer = dryRenderer()

        val node = findNodeByName(scene, "fox")
        println(node)
        // The cast fails with an exception when no node is found. Once it passes, node is known to
        // be non-null, so it can be passed to computeSkinning.
        val skinnedMesh = (node?.entities?.first() as SkinnedMesh)


        // Each target buffer copies its source's vertex format and count, so the shader can copy
        // vertices one-for-one by index.
        val targetVBOs = skinnedMesh.primitives.map { vertexBuffer(it.geometry.vertexBuffers.first().vertexFormat, it.geometry.vertexBuffers.first().vertexCount) }

        println(skinnedMesh.primitives)

        extend(Orbital())
        val shadows = targetVBOs.map { it.shadow }
        extend {
            for (i in 0 until 1) {
                drawer.isolated {
                    val animation = data.animations[2]
                    drawer.translate(i * 50.0, 0.0, 0.0)
                    // loop the animation time over a 1.2 second period
                    val s = (seconds + i * 0.05).mod(1.2)
                    animation.applyToTargets(s)
                    // Runs after sampling the clip so the joints' world transforms match time s
                    // before the joint matrices are built.
                    scene.update()
                    computeSkinning(targetVBOs, node, skinnedMesh, targetVBOs)

                    sceneRenderer.draw(drawer, scene)

                    drawer.vertexBuffer(targetVBOs[0], DrawPrimitive.TRIANGLES)

                    for (t in shadows) {
                        t.download()
                    }

                }
            }
        }
    }
}

private fun computeSkinning(targetVBOs: List<VertexBuffer>, node: SceneNode, skinnedMesh: SkinnedMesh, targets: List<VertexBuffer>) {
    for (i in skinnedMesh.primitives.indices) {
        val computeSkinning = computeStyle {
            // One invocation per vertex blends four joint matrices by their weights. It copies the
            // whole vertex and then replaces only the position, so the other attributes pass
            // through unchanged.
            computeTransform = """
        int idx = int(gl_GlobalInvocationID.x);
        uvec4 j = b_input.vertex[idx].joints;
        vec4 w = b_input.vertex[idx].weights;
mat4 skinTransform = p_jointTransforms[j.x] * w.x 
+ p_jointTransforms[j.y] * w.y 
+ p_jointTransforms[j.z] * w.z 
+ p_jointTransforms[j.w] * w.w;
        b_output.vertex[idx] = b_input.vertex[idx];
        b_output.vertex[idx].position = (skinTransform * vec4(b_input.vertex[idx].position.xyz, 1.0)).xyz;"""
        }

        computeSkinning.buffer(
            "input",
            skinnedMesh.primitives[i].geometry.vertexBuffers[0].shaderStorageBufferView()
        )
        computeSkinning.buffer("output", targetVBOs[i].shaderStorageBufferView())
        // Each matrix takes a vertex from bind pose to the joint's current pose. Multiplying by
        // the node's inverse world transform keeps the result in the node's local space.
        val mat = node.worldTransform.inversed
        val jt = skinnedMesh.joints.zip(skinnedMesh.inverseBindMatrices).map { (j, ibm) ->
            mat * j.worldTransform * ibm
        }
        computeSkinning.parameter("jointTransforms", jt.toTypedArray())
        // Dispatched with the target's vertex count, one per vertex.
        computeSkinning.execute(targetVBOs[i].vertexCount)
    }
}
