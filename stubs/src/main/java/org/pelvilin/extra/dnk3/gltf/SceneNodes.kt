// Stand-in for the framework's glTF scene building: nodes, skinned meshes (CPU-side vertex data) and keyframe animations.
package org.pelvilin.extra.dnk3.gltf

import kotlin.math.acos
import kotlin.math.sin
import kotlin.math.sqrt
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.pelvilin.draw.VertexElementType
import org.pelvilin.draw.vertexBuffer
import org.pelvilin.draw.vertexFormat
import org.pelvilin.extra.dnk3.Geometry
import org.pelvilin.extra.dnk3.Mesh
import org.pelvilin.extra.dnk3.MeshPrimitive
import org.pelvilin.extra.dnk3.SceneNode
import org.pelvilin.extra.dnk3.SkinnedMesh
import org.pelvilin.math.IntVector4
import org.pelvilin.math.Matrix44
import org.pelvilin.math.Vector2
import org.pelvilin.math.Vector3
import org.pelvilin.math.Vector4

/** Translation, rotation (quaternion x, y, z, w) and scale of a glTF node; animations write these. */
internal class NodePose(val node: SceneNode, val t: DoubleArray, val r: DoubleArray, val s: DoubleArray) {
    fun apply() {
        val (x, y, z, w) = r.toList()
        node.transform = Matrix44(
            (1 - 2 * (y * y + z * z)) * s[0], 2 * (x * y - z * w) * s[1], 2 * (x * z + y * w) * s[2], t[0],
            2 * (x * y + z * w) * s[0], (1 - 2 * (x * x + z * z)) * s[1], 2 * (y * z - x * w) * s[2], t[1],
            2 * (x * z - y * w) * s[0], 2 * (y * z + x * w) * s[1], (1 - 2 * (x * x + y * y)) * s[2], t[2],
            0.0, 0.0, 0.0, 1.0
        )
    }
}

/** One animated property of one node: key times, key values and the interpolation (LINEAR, STEP; CUBICSPLINE uses its values linearly). */
internal class Channel(val pose: NodePose, val path: String, val times: List<Double>, val values: List<DoubleArray>, val step: Boolean) {
    fun apply(t: Double) {
        val target = when (path) {
            "translation" -> pose.t
            "rotation" -> pose.r
            "scale" -> pose.s
            else -> return
        }
        val i = times.indexOfLast { it <= t }
        val v = when {
            i < 0 -> values.first()
            i >= times.size - 1 || step -> values[i]
            else -> {
                val f = (t - times[i]) / (times[i + 1] - times[i])
                if (path == "rotation") slerp(values[i], values[i + 1], f)
                else DoubleArray(target.size) { c -> values[i][c] * (1 - f) + values[i + 1][c] * f }
            }
        }
        v.copyInto(target, endIndex = target.size)
    }
}

private fun slerp(a: DoubleArray, b0: DoubleArray, f: Double): DoubleArray {
    var dot = (0 until 4).sumOf { a[it] * b0[it] }
    val b = if (dot < 0) DoubleArray(4) { -b0[it] }.also { dot = -dot } else b0
    val (wa, wb) = if (dot > 0.9995) Pair(1 - f, f) else {
        val theta = acos(dot.coerceAtMost(1.0))
        Pair(sin((1 - f) * theta) / sin(theta), sin(f * theta) / sin(theta))
    }
    val q = DoubleArray(4) { a[it] * wa + b[it] * wb }
    val n = sqrt(q.sumOf { it * it })
    return DoubleArray(4) { q[it] / n }
}

/** A glTF animation: [applyToTargets] poses its target nodes at time t (seconds), clamped to the key range. */
class SceneAnimation internal constructor(private val channels: List<Channel>) {

    fun applyToTargets(t: Double) {
        for (c in channels) c.apply(t)
        channels.map { it.pose }.distinct().forEach { it.apply() }
    }
}

class GltfSceneData(val scenes: List<List<SceneNode>>, val animations: List<SceneAnimation>)

private fun columnMajor(m: DoubleArray) = Matrix44(
    m[0], m[4], m[8], m[12], m[1], m[5], m[9], m[13], m[2], m[6], m[10], m[14], m[3], m[7], m[11], m[15]
)

/** Vertex layout of the primitives: joints, position, normal, texture coordinate, weights (64 bytes). */
private val skinnedFormat by lazy {
    vertexFormat {
        attribute("joints", VertexElementType.VECTOR4_UINT32)
        position(3)
        normal(3)
        textureCoordinate(2)
        attribute("weights", VertexElementType.VECTOR4_FLOAT32)
    }
}

/** Triangles of a primitive, de-indexed into one vertex buffer. */
private fun GltfFile.primitive(p: JsonObject): MeshPrimitive {
    val attributes = p["attributes"]!!.jsonObject
    fun attr(name: String) = attributes.int(name)?.let { accessor(it) }
    val positions = attr("POSITION") ?: error("primitive without POSITION in ${file.name}")
    val normals = attr("NORMAL")
    val uvs = attr("TEXCOORD_0")
    val joints = attr("JOINTS_0")
    val weights = attr("WEIGHTS_0")
    val indices = p.int("indices")?.let { accessor(it).map { i -> i[0].toInt() } } ?: positions.indices.toList()
    val vb = vertexBuffer(skinnedFormat, indices.size)
    vb.put {
        for (i in indices) {
            val j = joints?.get(i)
            write(if (j == null) IntVector4.ZERO else IntVector4(j[0].toInt(), j[1].toInt(), j[2].toInt(), j[3].toInt()))
            positions[i].let { write(Vector3(it[0], it[1], it[2])) }
            write(normals?.get(i)?.let { Vector3(it[0], it[1], it[2]) } ?: Vector3.ZERO)
            write(uvs?.get(i)?.let { Vector2(it[0], it[1]) } ?: Vector2.ZERO)
            write(weights?.get(i)?.let { Vector4(it[0], it[1], it[2], it[3]) } ?: Vector4.ZERO)
        }
    }
    // This stub puts the indices into the vertex buffer and gives the primitive no material,
    // unlike the framework, whose mesh primitives keep an index buffer and a material built from
    // the glTF material.
    return MeshPrimitive(Geometry(listOf(vb)))
}

/** Builds the node tree of every glTF scene, the meshes (skinned where the node has a skin) and the animations. */
fun buildSceneNodes(gltf: GltfFile): GltfSceneData = with(gltf) {
    val nodeJson = array("nodes")
    val poses = nodeJson.mapIndexed { i, n ->
        val pose = NodePose(
            SceneNode(n["name"]?.jsonPrimitive?.content ?: "node$i"),
            n["translation"]?.doubles()?.toDoubleArray() ?: doubleArrayOf(0.0, 0.0, 0.0),
            n["rotation"]?.doubles()?.toDoubleArray() ?: doubleArrayOf(0.0, 0.0, 0.0, 1.0),
            n["scale"]?.doubles()?.toDoubleArray() ?: doubleArrayOf(1.0, 1.0, 1.0)
        )
        val matrix = n["matrix"]?.doubles()
        if (matrix != null) pose.node.transform = columnMajor(matrix.toDoubleArray()) else pose.apply()
        pose
    }
    val nodes = poses.map { it.node }
    val meshes = array("meshes").map { m -> m["primitives"]!!.jsonArray.map { primitive(it.jsonObject) } }
    val skins = array("skins")
    nodeJson.forEachIndexed { i, n ->
        n["children"]?.doubles()?.forEach { nodes[i].children.add(nodes[it.toInt()]) }
        val mesh = n.int("mesh") ?: return@forEachIndexed
        val skin = n.int("skin")?.let { skins[it] }
        nodes[i].entities.add(
            if (skin == null) Mesh(meshes[mesh]) else {
                val joints = skin["joints"]!!.doubles().map { nodes[it.toInt()] }
                val ibms = skin.int("inverseBindMatrices")?.let { accessor(it).map { m -> columnMajor(m) } }
                    ?: joints.map { Matrix44.IDENTITY }
                SkinnedMesh(meshes[mesh], joints, ibms)
            }
        )
    }
    val childIndices = nodeJson.flatMap { n -> n["children"]?.doubles()?.map { it.toInt() } ?: emptyList() }.toSet()
    val scenes = array("scenes").map { s -> s["nodes"]?.doubles()?.map { nodes[it.toInt()] } ?: emptyList() }
        .ifEmpty { listOf(nodes.filterIndexed { i, _ -> i !in childIndices }) }
    val animations = array("animations").map { a ->
        val samplers = a["samplers"]!!.jsonArray.map { it.jsonObject }
        SceneAnimation(a["channels"]!!.jsonArray.map { it.jsonObject }.mapNotNull { c ->
            val target = c["target"]!!.jsonObject
            val node = target.int("node") ?: return@mapNotNull null
            val sampler = samplers[c.int("sampler")!!]
            val interpolation = sampler["interpolation"]?.jsonPrimitive?.content ?: "LINEAR"
            val times = accessor(sampler.int("input")!!).map { it[0] }
            val output = accessor(sampler.int("output")!!)
            val values = if (interpolation == "CUBICSPLINE") output.filterIndexed { i, _ -> i % 3 == 1 } else output
            Channel(poses[node], target["path"]!!.jsonPrimitive.content, times, values, interpolation == "STEP")
        })
    }
    GltfSceneData(scenes, animations)
}

@JvmName("buildSceneNodesOf")
fun GltfFile.buildSceneNodes(): GltfSceneData = buildSceneNodes(this)
