/*
 * Samples 30 points from a mesh loaded from an OBJ file and orders them along a Hilbert curve. It
 * fits a closed Hobby curve through them, centres that curve on the origin and rectifies it. A
 * simulated speed along the curve then produces a list of parameters, which are combined with the
 * curve's pose into a NonUniformPosePath3D. Each frame draws the curve as a faint wide stroke,
 * then 1000 shaded cylinders moving along that non-uniform path, then one marker for every 100th
 * rectified point, sized by curvature.
 */
package lab

import java.io.File
import kotlin.math.pow
import kotlin.random.Random
import lib.NonUniformPosePath3D
import lib.pose
import org.pelvilin.application
import org.pelvilin.color.ColorRGBa
import org.pelvilin.draw.BufferMultisample
import org.pelvilin.draw.DrawPrimitive
import org.pelvilin.draw.isolated
import org.pelvilin.draw.shadeStyle
import org.pelvilin.extra.camera.Orbital
import org.pelvilin.extra.color.spaces.ColorOKHSVa
import org.pelvilin.extra.color.tools.saturate
import org.pelvilin.extra.color.tools.shiftHue
import org.pelvilin.extra.mesh.noise.uniform
import org.pelvilin.extra.meshgenerators.cylinderMesh
import org.pelvilin.extra.objloader.loadOBJMeshData
import org.pelvilin.extra.shapes.hobbycurve.hobbyCurve
import org.pelvilin.extra.shapes.ordering.Axis3DPermutation
import org.pelvilin.extra.shapes.ordering.hilbertOrder
import org.pelvilin.extra.shapes.rectify.rectified
import org.pelvilin.ffmpeg.ScreenRecorder
import org.pelvilin.math.Matrix44
import org.pelvilin.math.Vector3
import org.pelvilin.math.transforms.scale
import org.pelvilin.shape.vector3Bounds

fun main() = application {
    configure {
        width = 1024
        height = 1024
    }
    program {
        val meshData = loadOBJMeshData(File("demos/markov-chant/assets/3d/average_female.obj")).toMeshData()

        val ptsOG = meshData.uniform(30, Random(109)).hilbertOrder(order = Axis3DPermutation.ZYX, bits = 10).map { it * 400.0 }
        val curve = hobbyCurve(ptsOG, true)
        // The mapping keeps the bounding box's size but moves its corner to minus half its
        // dimensions, so the curve becomes centred on the origin.
        val t = ptsOG.vector3Bounds.mapTo(ptsOG.vector3Bounds.movedTo(-ptsOG.vector3Bounds.dimensions() / 2.0))
        val fitcurve = curve.transform(t)
        val rcurve = fitcurve.rectified(0.01, 20.0)

        val posT = rcurve.points

        val pose = rcurve.pose()

        val cylinder = cylinderMesh(sides = 40, radius = 5.5, length = 2.25)

        val steps = mutableListOf(0.0)
        // Curvature is sampled at 100000 parameters to get a maximum that the speed damping and
        // the marker sizes are divided by.
        val maxCurvature = (0 until 100000).maxOf { rcurve.curvature(it / 100000.0) }
        println(maxCurvature)

        // simulate a velocity along the curve; steps collects the resulting curve parameters
        var ct = 0.0
        var velocity = 0.0
        // Speed ramps up by 0.02 per step until it reaches 1. Heading downward along -Y adds
        // speed, and curvature removes up to 60% of it per step. At speed 1 each step advances ct
        // by 0.0001, giving roughly 10000 entries. The last entry may pass 1.
        while (ct < 1) {
            if (velocity < 1) {
                velocity += 0.02
            }
            velocity += rcurve.direction(ct).dot(Vector3(0.0, -1.0, 0.0)) * 0.01
            velocity *= 1.0 - (rcurve.curvature(ct) / maxCurvature * 0.6)
            // The lower bound keeps ct advancing by at least 1E-9, so the loop ends.
            velocity = velocity.coerceIn(1E-5, 100.00)
            ct += velocity * 0.0001
            steps.add(ct)
        }

        val nupose = NonUniformPosePath3D(pose, steps)

        extend(ScreenRecorder()) {
            maximumDuration = 16.0
            contentScale = 1.0
            multisample = BufferMultisample.SampleCount(32)
            frameRate = 60
        }

        extend(Orbital()) {
            fov = 20.0
            far = 2500.0
        }
        extend {
            drawer.rotate(Vector3(0.0, 1.0, 0.0).normalized, seconds * 22.5)
            // The view is replaced by a fixed camera 1400 units along +Z that looks at the origin.
            drawer.view = Matrix44.IDENTITY
            drawer.lookAt(Vector3(0.0, 0.0, 1400.0), Vector3(0.0, 0.0, 0.0), Vector3.UNIT_Y)
            drawer.strokeWeight = 10000.0
            drawer.stroke = ColorRGBa.WHITE.shade(0.01)
            drawer.path(fitcurve)

            val pointCount = 1000
            drawer.shadeStyle = shadeStyle {
                fragmentTransform = """
                        vec3 l = normalize(vec3(1.0));
                        mat4 vi = inverse(u_viewMatrix);
                        x_fill.rgb *= v_viewNormal * 0.5 + vec3(0.5);
                        x_fill.rgb *= 0.2 + 0.8 * abs(dot(v_viewNormal, l) );
                        vec3 camPos = (vi * vec4(0.0, 0.0, 0.0, 1.0)).xyz;
                        vec3 eye = normalize(camPos - v_worldPosition);
                        vec3 r = normalize(reflect(l, normalize(v_worldNormal)));
                        float spec = max(0.0, dot(-eye, r) );
                        spec = pow(spec, 20.0) * 0.5;
                        x_fill.rgb += vec3(spec);


                    """.trimIndent()
            }

            repeat(pointCount) {
                drawer.isolated {
                    // Each cylinder is offset by index/1000 and advances 0.001 per second, with
                    // mod wrapping it around the closed curve.
                    drawer.model *= nupose.pose((seconds * 1.0 / pointCount + it.toDouble() / pointCount).mod(1.0))

                    // central difference of the warp around the current parameter
                    val wt0 = nupose.warp((seconds * 0.001 + it.toDouble() / pointCount).mod(1.0) - 1E-7)
                    val wt1 = nupose.warp((seconds * 0.001 + it.toDouble() / pointCount).mod(1.0) + 1E-7)
                    // This central difference uses h = 1E-7, so the span divides by 2E-7.
                    val dt = (wt1 - wt0) / 2E-7

                    // The cylinder is stretched along z by the warp rate and thinned in x and y by
                    // its inverse. The 0.01 keeps the divisor from being zero. For example, dt = 2
                    // gives about 0.498, 0.498 and 2.
                    drawer.model *= Matrix44.scale(1.0 / (0.01 + dt), 1.0 / (0.01 + dt), dt)


                    // Four hue shifts repeat over the indices: 0, 52.5, 45 and 97.5.
                    drawer.fill = ColorRGBa.PINK.shiftHue<ColorOKHSVa>(it.mod(4) * 22.5 + it.mod(2) * 30.0).saturate<ColorOKHSVa>(0.75)
                    drawer.vertexBuffer(cylinder, DrawPrimitive.TRIANGLES)
                }
            }


            posT.forEachIndexed { index, _ ->
                if (index % 100 == 0) {
                    drawer.isolated {
                        val amp = rcurve.curvature(index / (posT.size - 1.0) ) / maxCurvature
                        // A flat spot (amp 0) gives scale 10. With amp 0.1 the scale is 0.9^20 ×
                        // 10, about 1.22.
                        val s = (1.0 - amp).pow(20.0) * 10.0
                        // Assigning the model, instead of multiplying it, places each marker
                        // directly at the pose for its parameter.
                        drawer.model = pose.pose(index / (posT.size - 1.0)) * Matrix44.scale(s, s, 1.0)
                        drawer.vertexBuffer(cylinder, DrawPrimitive.TRIANGLES)
                    }
                }
            }
        }
    }
}
