/*
 * Samples 100 points from a mesh surface, orders them along a Hilbert curve and along a Morton
 * curve, turns each order into a Hobby curve scaled by 200, and draws both in an orbiting 3D view.
 */
package lab

import java.io.File
import kotlin.random.Random

import org.pelvilin.application
import org.pelvilin.color.ColorRGBa
import org.pelvilin.extra.camera.Orbital
import org.pelvilin.extra.mesh.noise.uniform
import org.pelvilin.extra.objloader.loadOBJMeshData
import org.pelvilin.extra.shapes.hobbycurve.hobbyCurve
import org.pelvilin.extra.shapes.ordering.Axis3DPermutation
import org.pelvilin.extra.shapes.ordering.hilbertOrder
import org.pelvilin.extra.shapes.ordering.mortonOrder

fun main() = application {
    configure {
        width = 800
        height = 800
    }
    program {


        val meshData = File("demos/markov-chant/assets/3d/average_female.obj").loadOBJMeshData().toMeshData()
        // The fixed seed keeps the sampled points repeatable across runs.
        val points = meshData.uniform(100, Random(0))

        // The points are ordered before scaling, so scaling only changes drawing size.
        val curve = points.hilbertOrder(order = Axis3DPermutation.ZYX, bits = 10).map { it * 200.0 }.hobbyCurve(true, 0.0)
        val curve2 = points.mortonOrder(order = Axis3DPermutation.ZYX).map { it * 200.0 }.hobbyCurve(true, 0.0)

        extend(Orbital())
        extend {
            drawer.stroke = ColorRGBa.WHITE
            drawer.translate(-50.0,0.0,0.0)
            drawer.path(curve)
            drawer.stroke = ColorRGBa.RED
            // Translations accumulate, so this shift moves the red curve from -50 to +50.
            drawer.translate(100.0,0.0,0.0)
            drawer.path(curve2)
        }
    }
}
