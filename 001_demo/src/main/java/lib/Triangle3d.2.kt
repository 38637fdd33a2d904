package lib

import org.pelvilin.extra.noise.uniform
import org.pelvilin.math.Vector3
import org.pelvilin.math.Vector4
import kotlin.jvm.JvmName

@JvmName("triangle3duniform")
fun List<Triangle3d>.uniform(count: Int): List<Vector3> {
    val totalArea = sumByDouble { it.area }
    // Thresholds are sorted so one pass over the cumulative area can place every point. A triangle
    // gets about count * area / totalArea points.
    val randoms = (0 until count).map { Double.uniform(0.0, totalArea) }.sorted()
    val result = mutableListOf<Vector3>()
    var triangle = 0
    var area = 0.0
    for (t in this) {
        area += t.area
        // Each threshold below the running area falls inside triangle t, so t takes one point per
        // such threshold.
        while (triangle < randoms.size && area > randoms[triangle]) {
            result.add(t.randomPoint())
            triangle++
        }
    }
    return result
}

fun List<TriangleWithAttributes3d>.uniform(count: Int): List<Pair<Vector3, List<Vector4>>> {
    val totalArea = sumByDouble { it.area }
    val randoms = (0 until count).map { Double.uniform(0.0, totalArea) }.sorted()
    val result = mutableListOf<Pair<Vector3, List<Vector4>>>()
    var triangle = 0
    var area = 0.0
    for (t in this) {
        area += t.area
        while (triangle < randoms.size && area > randoms[triangle]) {
            result.add(t.randomPoint())
            triangle++
        }
    }
    return result

}

fun List<Triangle3d>.uniformWithNormals(count: Int): List<Pair<Vector3, Vector3>> {
    val totalArea = sumByDouble { it.area }
    val randoms = (0 until count).map { Double.uniform(0.0, totalArea) }.sorted()
    val result = mutableListOf<Pair<Vector3, Vector3>>()
    var triangle = 0
    var area = 0.0
    for (t in this) {
        area += t.area
        while (triangle < randoms.size && area > randoms[triangle]) {
            result.add(t.randomPoint() to t.normal)
            triangle++
        }
    }
    return result

}

fun List<Triangle3d>.regularWithNormals(count: Int): List<Pair<Vector3, Vector3>> {
    val totalArea = sumByDouble { it.area }
    // Thresholds are evenly spaced rather than random. With count 4 and totalArea 8 they are 0, 2,
    // 4 and 6.
    val randoms = (0 until count).map { it.toDouble() / count * totalArea }.sorted()
    val result = mutableListOf<Pair<Vector3, Vector3>>()
    var triangle = 0
    var area = 0.0
    for (t in this) {
        area += t.area
        while (triangle < randoms.size && area > randoms[triangle]) {
            // Every point placed in one triangle is the same centroid.
            result.add(t.centroid to t.normal)
            triangle++
        }
    }
    return result

}
