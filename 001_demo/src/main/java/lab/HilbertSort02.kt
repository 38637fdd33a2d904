/*
 * Loads a mesh, scatters 36 seeded sets of 1000 surface points, and turns each set into a closed,
 * rectified Hilbert-ordered curve. The render loop views the curves from a fixed camera, spins the
 * scene and draws one short, moving slice of each curve in its own hue while the session is
 * recorded.
 */
package lab

import java.io.File
import kotlin.random.Random
import org.pelvilin.application
import org.pelvilin.color.ColorRGBa
import org.pelvilin.draw.BufferMultisample
import org.pelvilin.extra.camera.Orbital
import org.pelvilin.extra.color.spaces.ColorOKHSVa
import org.pelvilin.extra.color.tools.saturate
import org.pelvilin.extra.color.tools.shiftHue
import org.pelvilin.extra.mesh.noise.uniform
import org.pelvilin.extra.objloader.loadOBJMeshData
import org.pelvilin.extra.shapes.hobbycurve.hobbyCurve
import org.pelvilin.extra.shapes.ordering.Axis3DPermutation
import org.pelvilin.extra.shapes.ordering.hilbertOrder
import org.pelvilin.extra.shapes.rectify.rectified
import org.pelvilin.ffmpeg.ScreenRecorder
import org.pelvilin.math.Vector3

fun main() = application {

    configure {
        width = 800
        height = 800
    }

    program {
        val meshData = loadOBJMeshData(File("demos/markov-chant/assets/3d/average_female.obj")).toMeshData()

        val pointCount = 1000
        val seeds = (0 until 36)
        // Seeding with the set index makes the sampled points repeat from run to run.
        val points = seeds.map {
            val rng = Random(it)
            meshData.uniform(pointCount, rng)
        }

        // each point set gets a random axis order for its Hilbert sort, then becomes a closed curve
        val curves = points.map {
            // The axis permutation comes from the unseeded default Random, so curve shapes still
            // differ between runs; points are scaled by 200 only after ordering.
            hobbyCurve(
                it.hilbertOrder(order = Axis3DPermutation.entries.random(), bits = 10)
                    .map { it * 200.0 },
                true
            )
        }.map { it.rectified() }

        extend(ScreenRecorder()) {
            // Twenty seconds matches the 360/20 degrees-per-second spin below, so the clip holds
            // exactly one full turn.
            maximumDuration = 20.0
            frameRate = 30
            contentScale = 1.0
            multisample = BufferMultisample.SampleCount(4)
        }
        extend(Orbital()) {
            fov = 12.5
            far = 4000.0
        }

        extend {

            drawer.lookAt(Vector3(0.0, 170.0, -1800.0), Vector3(0.0, 170.0, 0.0))
            drawer.rotate(Vector3.UNIT_Y, seconds * 360.0 / 20.0)

            drawer.strokeWeight = 10.0
            for ((i, curve) in curves.withIndex()) {
                // Hue shift grows by 5 per index, so curve 35 is shifted by 175.
                drawer.stroke = ColorRGBa.RED.shiftHue<ColorOKHSVa>(5.0 * i).saturate<ColorOKHSVa>(0.5)
                // The window starts at i/36 plus 0.05 per second, so after 20 seconds every window
                // has moved by 1.0; its length stays 1/36.
                drawer.path(curve.sub(i / 36.0 + seconds * 0.05, i / 36.0 + seconds * 0.05 + 1.0 / 36.0))
            }
        }
    }
}
