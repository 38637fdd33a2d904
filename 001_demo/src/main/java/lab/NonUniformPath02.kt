/*
 * Samples points on an OBJ mesh, orders them along a Hilbert curve and threads a Hobby curve
 * through them, which is centered, rectified and turned into a pose path. Every frame runs two
 * passes; each simulates a ride along the curve to build a list of non-uniform parameter steps,
 * which drives a NonUniformPosePath3D carrying a thousand cylinders stretched by the local warp
 * speed. A faint stroke of the curve and curvature-scaled markers are drawn underneath.
 * maxCurvature is computed once and normalizes curvature for both the friction and the marker
 * size.
 */
package lab

import java.io.File
import kotlin.math.max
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
import org.pelvilin.extra.color.spaces.toOKHSVa
import org.pelvilin.extra.color.tools.matchLinearity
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
        val perm = Axis3DPermutation.ZYX
        val bits = 10
        // The fixed seed makes the sampled points the same on every run, and the Hilbert order
        // keeps consecutive points close in space, so the curve does not jump across the mesh.
        val points = meshData.uniform(30, Random(109)).hilbertOrder(order = perm, bits = bits)
            .map {
                it * 400.0
            }

        val curve = hobbyCurve(points, true)
        // center the curve around the origin
        val fitcurve = curve.transform(points.vector3Bounds.let { it.mapTo(it.movedTo(-it.dimensions() / 2.0)) })

        val rcurve = fitcurve.rectified(0.01, 20.0)
        val posT = rcurve.points
        val pose = rcurve.pose()

        val cylinder = cylinderMesh(sides = 40, radius = 5.5, length = 2.25)

        extend(ScreenRecorder()) {
            maximumDuration = 16.0
            contentScale = 1.0
            multisample = BufferMultisample.SampleCount(32)
            frameRate = 60
        }

        // Folds 100000 samples at t = 0 to 0.99999, starting from curvature(0.0), so that
        // curvature divided by this maximum stays within 0 to 1.
        val maxCurvature = (0 until 100000).fold(rcurve.curvature(0.0)) { acc, t ->
            max(acc, rcurve.curvature(t.toDouble() / 100000.0))
        }
        extend(Orbital()) {
            this.fov = 20.0
            this.far = 2500.0
        }


        extend {

            for (z in 0 until 2) {
                isolated(drawer) {
                    val steps = mutableListOf(0.0)

                    // simulate a ride along the curve: accelerate, follow gravity, slow down in curves
                    var ct = 0.0
                    var velocity = 0.0
                    // Velocity grows by 0.02 per step (0.015 on the second pass) while below 1,
                    // gains speed going downhill, and loses up to 80% at peak curvature. The clamp
                    // to 0.001 keeps ct rising so the loop ends. At velocity 1 each step adds
                    // 0.0001, about 10000 steps, and the last step may pass 1.0.
                    while (ct < 1.0) {
                        if (velocity < 1.0) {
                            velocity += 0.02 - z * 0.005
                        }
                        val g = rcurve.direction(ct).dot(Vector3(0.0, -1.0, 0.0))
                        velocity += g * 0.01



                        val friction = 0.8
                        velocity *= (1.0 - (rcurve.curvature(ct) / maxCurvature) * friction)

                        velocity = velocity.coerceIn(0.001, 100.0)

                        ct += velocity * 0.0001
                        steps.add(ct)
                    }

                    val nupose = NonUniformPosePath3D(pose, steps)

                    drawer.rotate(Vector3(0.0, 1.0, 1.0).normalized, seconds * 22.5)
                    // The view set by Orbital is replaced with a fixed camera 1400 units out, so
                    // only the model rotation of 22.5 degrees per second animates the scene.
                    drawer.view = Matrix44.IDENTITY
                    drawer.lookAt(Vector3(0.0, 0.0, 1400.0), Vector3.ZERO, Vector3.UNIT_Y)
                    drawer.strokeWeight = 10000.0
                    drawer.stroke = ColorRGBa.WHITE.shade(0.01)
                    drawer.path(fitcurve)

                    val pointCount = 1000
                    drawer.shadeStyle = shadeStyle {
                        fragmentTransform = """vec3 l = normalize(vec3(1.0));
mat4 vi = inverse(u_viewMatrix);
x_fill.rgb *= v_viewNormal * 0.5 + vec3(0.5);
x_fill.rgb *= 0.2 + 0.8 * abs(dot(v_viewNormal, l) );
vec3 camPos = (vi * vec4(0.0, 0.0, 0.0, 1.0)).xyz;
vec3 eye = normalize(camPos - v_worldPosition);
vec3 r = normalize(reflect(l, normalize(v_worldNormal)));
float spec = max(0.0, dot(-eye, r) );
spec = pow(spec, 20.0) * 0.5;
x_fill.rgb += vec3(spec);

"""
                    }

                    repeat(pointCount) {
                        isolated(drawer) {


                            // Cylinder i sits at i/1000 along the path, and all of them advance by
                            // 1/1000 of the path per second.
                            drawer.model *= nupose.pose(((seconds * 1.0) / pointCount + it.toDouble() / pointCount).mod(1.0))


                            // numerical derivative of the warp gives the local speed
                            val wt0 = nupose.warp(((seconds * 0.001) + it.toDouble() / pointCount).mod(1.0) - 0.0000001)
                            val wt1 = nupose.warp(((seconds * 0.001) + it.toDouble() / pointCount).mod(1.0) + 0.0000001)
                            // A central difference with h = 1e-7. The warp time matches the pose
                            // time above, since seconds*0.001 equals seconds/pointCount.
                            val dt = (wt1 - wt0) / 0.0000002


                            val sz = z * 0.1

                            // With dt = 1 the cross-section scales by about 0.99 and the length by
                            // 1. Larger dt gives longer, thinner cylinders, and the second pass
                            // adds 0.1 on every axis.
                            drawer.model *= Matrix44.scale(sz + 1.0 / (0.01 + dt), sz + 1.0 / (0.01 + dt), dt + sz)



                            // Repeats a hue shift of 0, 52.5, 45 and 97.5 degrees across each
                            // group of four cylinders.
                            val saturateBase =
                                ColorRGBa.PINK.toOKHSVa().shiftHue(it.mod(4) * 22.5 + (it.mod(2) * 30.0)).toRGBa()
                                    .matchLinearity(ColorRGBa.PINK)
                            drawer.fill = saturateBase.toOKHSVa().saturate(0.75).toRGBa().matchLinearity(saturateBase)

                            drawer.vertexBuffer(cylinder, DrawPrimitive.TRIANGLES)
                        }
                    }

                    posT.forEachIndexed { index, _ ->
                        if (index % 100 == 0) {
                            isolated(drawer) {
                                // With s = 0.9, s^20 is about 0.12, so the marker is about 1.2
                                // wide; markers shrink to nothing near the sharpest bends.
                                val s = (1 - (rcurve.curvature(index / (posT.size - 1.0)) / maxCurvature))
                                drawer.model =
                                    pose.pose(index / (posT.size - 1.0)) * Matrix44.scale(10 * s.pow(20.0), 10 * s.pow(20.0), 1.0)
                                drawer.vertexBuffer(cylinder, DrawPrimitive.TRIANGLES)
                            }
                        }
                    }
                }
            }
        }
    }
}
