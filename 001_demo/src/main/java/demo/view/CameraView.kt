/*
 * Turns a camera layer's named curve strings into camera values sampled over time. Animation
 * parses each entry into a curve, passing an error handler that logs the key, the curve text and
 * the message. It then builds samplers for position, orientation, scale, projection limits and
 * path settings. Every getter samples at one shared time, so callers set that time by invoking the
 * animation before reading. transform combines the sampled position, scale and orientation into a
 * matrix.
 */
package demo.view

import demo.model.Layer
import lib.efcurveOrNull
import org.pelvilin.extra.fcurve.MultiFCurve
import org.pelvilin.extra.fcurve.double
import org.pelvilin.extra.fcurve.int
import org.pelvilin.extra.fcurve.vector3
import org.pelvilin.math.Matrix44
import org.pelvilin.math.Vector3
import org.pelvilin.math.transforms.buildTransform

class CameraView(val camera: Layer.Camera) {
    /**
     * Built on first access only, so the camera's curves are read once and later reads return the
     * same instance.
     */
    val animation: Animation by lazy {
        Animation(this@CameraView.camera.fcurves)
    }

    class Animation(fcurves:Map<String, String>): MultiFCurve(fcurves.mapValues { entry ->
        efcurveOrNull(entry.value) { t ->
            logger.error { "camera ${entry.key}:${entry.value} ${t.message}" }
        }
    }) {
        // Starts at 0.0, so reads made before any invoke sample the start of each curve.
        private var time = 0.0

        // Only updates the shared time; nothing is sampled until a getter is read.
        operator fun invoke(t:Double) {
            time = t
        }

        val positionSampler = vector3("x", "y", "z").sampler()
        val orientationSampler = vector3("rx", "ry", "rz").sampler()
        val scaleSampler = double("scale", 1.0).sampler()

        val fovSampler = double("fov", 45.0).sampler()
        val orthoNearSampler = double("ortho-near", 1000.0).sampler()
        val orthoFarSampler = double("ortho-far", -1000.0).sampler()

        val perspectiveNearSampler = double("perspective-near", 0.1).sampler()
        val perspectiveFarSampler = double("perspective-far", 1000.0).sampler()

        val magnitudeSampler = double("magnitude", 720.0).sampler()

        val position: Vector3
            get() = positionSampler(time)

        val orientation: Vector3
            get() = orientationSampler(time)

        val scale: Double
            get() = scaleSampler(time)

        val fov: Double
            get() = fovSampler(time)

        val orthoNear: Double
            get() = orthoNearSampler(time)

        val orthoFar: Double
            get() = orthoFarSampler(time)

        val perspectiveNear: Double
            get() = perspectiveNearSampler(time)

        val perspectiveFar: Double
            get() = perspectiveFarSampler(time)

        val magnitude: Double
            get() = magnitudeSampler(time)


        private val pathPositionSampler = double("path-position", 0.0).sampler()

        val pathPosition: Double
            get() = pathPositionSampler(time)

        private val pathIndexSampler = int("path-index", 0).sampler()

        val pathIndex: Int
            get() = pathIndexSampler(time)

        private val pathPoseRotationSampler = double("path-pose-rotation", 1.0).sampler()

        val pathPoseRotation: Double
            get() = pathPoseRotationSampler(time)

        private val pathScaleSampler = double("path-scale", 1.0).sampler()

        val pathScale: Double
            get() = pathScaleSampler(time)


        val transform: Matrix44
            get() {
                return buildTransform {
                    // Position is negated and divided by the scale: position (10, 4, 0) with scale
                    // 2 gives a translation of (-5, -2, 0), and a scale of 0 gives infinite or NaN
                    // components.
                    translate(position.unaryMinus()/scale)
                    scale(scale)
                    rotate(Vector3.UNIT_Z, orientation.z)
                    rotate(Vector3.UNIT_Y, orientation.y)
                    rotate(Vector3.UNIT_X, orientation.x)
                }
            }
    }


}
