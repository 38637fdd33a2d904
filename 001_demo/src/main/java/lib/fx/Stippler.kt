/*
 * Turns an image into a field of colored dots by moving particles on the GPU, one relaxation step
 * per apply call. Each call rebuilds a spatial hash of the particle positions, lets every source
 * pixel add its coordinates, a brightness weight and its color to the nearest particle, then moves
 * each particle toward its weighted centroid while pushing overlapping neighbours apart. Two
 * particle buffers swap roles through the counter bi: the step reads one and writes the other, so
 * the compute passes must run in the order apply issues them. The new positions are read back to
 * the CPU and drawn as filled circles into the target.
 */
package lib.fx

import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.ceil
import kotlin.math.pow
import kotlin.math.sqrt
import kotlin.random.Random
import org.pelvilin.color.ColorRGBa
import org.pelvilin.draw.BufferPrimitiveType
import org.pelvilin.draw.ColorBuffer
import org.pelvilin.draw.ColorFormat
import org.pelvilin.draw.ColorType
import org.pelvilin.draw.Drawer
import org.pelvilin.draw.Filter1to1
import org.pelvilin.draw.computeStyle
import org.pelvilin.draw.createEquivalent
import org.pelvilin.draw.execute
import org.pelvilin.draw.isEquivalentTo
import org.pelvilin.draw.isolatedWithTarget
import org.pelvilin.draw.renderTarget
import org.pelvilin.draw.shaderStorageBuffer
import org.pelvilin.draw.shaderStorageFormat
import org.pelvilin.extra.noise.uniform
import org.pelvilin.internal.Driver
import org.pelvilin.math.IntVector3
import org.pelvilin.math.IntVector4
import org.pelvilin.math.Vector2
import org.pelvilin.shape.Rectangle

/**
 * maxParticles is baked into the shader sources and buffer sizes when the object is built, so it
 * cannot change afterwards.
 */
class Stippler(val drawer: Drawer, maxParticles: Int) : Filter1to1() {
        /**
         * Side length in pixels of a hash cell, sent to the shaders as p_spacing; it also sets the
         * update search radius, 2 × 10 = 20.
         */
        val spacing = 10.0
        /**
         * apply re-sends this to sampleSums on every call, so a change takes effect on the next
         * step.
         */
        var exponent = 1.0
        /**
         * Serves only as a marker of the source's size and format: when it is null or the
         * equivalence check fails, apply reseeds both particle buffers.
         */
        var sourceCopy: ColorBuffer? = null

        val maxParticles = maxParticles
        /**
         * Four arrays of maxParticles four-component entries each. apply's readback assumes they
         * follow each other in this order, so colorSums starts at byte maxParticles × 3 × 16.
         */
        val particleFormat = shaderStorageFormat {
            // positions.w carries the particle's normalised weight after each step, and neighbours
            // derive their radius from it.
            primitive("positions", BufferPrimitiveType.VECTOR4_FLOAT32, maxParticles)
            primitive("oldPositions", BufferPrimitiveType.VECTOR4_FLOAT32, maxParticles)

            // sums holds x·weight, y·weight and the total weight in x, y and z. colorSums holds
            // color channels scaled by 255, plus 255 per pixel in a, so dividing by a gives a mean
            // in 0..1.
            primitive("sums", BufferPrimitiveType.VECTOR4_INT32, maxParticles)
            primitive("colorSums", BufferPrimitiveType.VECTOR4_INT32, maxParticles)
        }

        /**
         * Ping-pong pair: updateParticles reads particles[bi mod 2] and writes the other one.
         */
        val particles = List(2) { shaderStorageBuffer(particleFormat) }
        /**
         * CPU copy of one particle buffer: 4 arrays × maxParticles entries × 16 bytes.
         */
        val particleBuffer = ByteBuffer.allocateDirect(maxParticles * 4 * 16)

        init {
            // Native order so getFloat and getInt decode values in the byte order the GPU wrote
            // them.
            particleBuffer.order(ByteOrder.nativeOrder())
        }

        val hashGrid = shaderStorageBuffer(shaderStorageFormat {
            // 2 × maxParticles buckets plus one sentinel slot, so cellStart[h + 1] stays in range
            // when h is the last bucket.
            primitive("cellStart", BufferPrimitiveType.INT32, maxParticles * 2 + 1)
            // Particle indices grouped by bucket; a bucket's entries run from cellStart[h] up to
            // cellStart[h + 1].
            primitive("cellEntries", BufferPrimitiveType.INT32, maxParticles)
        })

        /**
         * Zeroes the whole table from a single invocation, so the counts added by countStart start
         * from zero on each step.
         */
        val clearGrid = computeStyle {
            computeTransform = """
                    for (int i = 0; i < ${maxParticles * 2 + 1}; ++i) {
                        b_hashGrid.cellStart[i] = 0;
                    }
                    for (int i = 0; i < ${maxParticles}; ++i) {
                        b_hashGrid.cellEntries[i] = 0;
                    }
                """
            buffer("hashGrid", hashGrid)
            workGroupSize = IntVector3(1, 1, 1)
        }

        /**
         * Multiplies each cell coordinate by its own constant and XORs the products, then abs and
         * the modulo map the result onto the 2 × maxParticles buckets. Different cells can share a
         * bucket, so a query may also list particles from cells outside its range.
         */
        val hashCoords = """int hashCoords(ivec3 p) {
                        int h = (p.x * 92837111) ^ (p.y * 689287499) ^ (p.z * 283923481);
                        return abs(h) % ${(maxParticles  * 2)};
                    }"""

        /**
         * With spacing 10, p = (25, 7, 0) falls in cell (2, 0, 0).
         */
        val intCoords = """ivec3 intCoords(vec3 p) {
                        return ivec3(floor(p / p_spacing));
                    }"""
        val hashPos = """int hashPos(vec3 p) {
                        return hashCoords(intCoords(p));
                    }"""

        /**
         * querySize and queryIds are shared, so a single call fills one list for the whole work
         * group; updateParticles drops "shared" so that each invocation has its own list. Only
         * the z = 0 layer is scanned, which matches particles that are seeded with z = 0.
         */
        val query = """shared int querySize;
                    shared int queryIds[1024];
                    
                    
                    void query(vec3 p, float maxDist) {
                        querySize = 0;
                        vec3 md = vec3(maxDist);
                        ivec3 i0 = intCoords(p - md);
                        ivec3 i1 = intCoords(p + md); 
                      //  for (int z = i0.z; z <= i1.z; ++z) {
                      int z = 0;
                            for (int y = i0.y; y <= i1.y; ++y) {
                                for (int x = i0.x; x <= i1.x; ++x) {
                                    int h = hashCoords(ivec3(x, y, z));
                                    int start = b_hashGrid.cellStart[h];
                                    int end = b_hashGrid.cellStart[h + 1];
                                    for (int i = start; i < end; ++i) {
                                        queryIds[querySize] = b_hashGrid.cellEntries[i];
                                        querySize++;
                                    }
                                }
                            }
                       // }
                    }"""

        /**
         * Counts particles per bucket in one serial loop, so no two invocations ever increment the
         * same bucket at once. It must run after clearGrid and before fillIn.
         */
        val countStart = computeStyle {
            computePreamble = """
                    $hashCoords
                    $intCoords
                    $hashPos
                """.trimIndent()

            computeTransform = """
                    for (int i = 0; i < ${maxParticles}; ++i) {
                        //int idx = int(gl_GlobalInvocationID);
                        int h = hashPos(b_particles.positions[i].xyz);
                        b_hashGrid.cellStart[h] += 1;
                    }
                    //atomicAdd(b_hashGrid.cellStart[h], 1);
                """
            parameter("spacing", spacing)
            // apply rebinds this to the current ping-pong buffer before each execution.
            buffer("particles", particles[0])
            buffer("hashGrid", hashGrid)
            workGroupSize = IntVector3(1, 1, 1)
        }

        /**
         * Hashes the same positions countStart counted, so both must be bound to the same buffer,
         * as apply does.
         */
        val fillIn = computeStyle {
            computePreamble = """
                    $hashCoords
                    $intCoords
                    $hashPos
                """.trimIndent()

            // The grid is built by a counting sort. countStart leaves each bucket's count. The first
            // loop turns the counts into running totals, and the sentinel gets the total. The
            // second loop steps each bucket back once per particle it holds, so cellStart[h] ends
            // at the bucket's first entry and cellStart[h + 1] at its end. Example: counts [2, 0,
            // 1] become totals [2, 2, 3] and end as [0, 2, 2], with sentinel 3.
            computeTransform = """
                    int start = 0;
                    for (int i = 0; i < ${maxParticles * 2}; ++i) {
                        start += b_hashGrid.cellStart[i];
                        b_hashGrid.cellStart[i] = start;
                    }
                    b_hashGrid.cellStart[${maxParticles * 2}] = start;
                    
                    for (int i = 0; i < ${maxParticles}; ++i) {
                        int h = hashPos(b_particles.positions[i].xyz);
                        b_hashGrid.cellStart[h] -= 1;
                        b_hashGrid.cellEntries[b_hashGrid.cellStart[h]] = i;
                    }
                """
            parameter("spacing", spacing)
            buffer("particles", particles[0])
            buffer("hashGrid", hashGrid)
            workGroupSize = IntVector3(1, 1, 1)
        }

        /**
         * apply dispatches maxParticles groups of one invocation, one per particle, to clear that
         * particle's accumulators before sampleSums adds to them.
         */
        val resetSums = computeStyle {
            computeTransform = """
                int idx = int(gl_GlobalInvocationID);
                b_particles.sums[idx] = ivec4(0);
                b_particles.colorSums[idx] = ivec4(0);                                      
                    """.trimIndent()
            buffer("particles", particles[0])
            workGroupSize = IntVector3(1, 1, 1)
        }

        val sampleSums = computeStyle {
            // fdistance is the plain 2D Euclidean distance; z is ignored.
            computePreamble = """
                    $hashCoords
                    $intCoords
                    $hashPos
                    $query

                    float l1distance(vec3 a, vec3 b) {
                        float adx = abs(b.x - a.x);
                        float ady = abs(b.y - a.y);
                        return max(adx, ady);
                    }
                    
                    float fdistance(vec3 a, vec3 b) {
                        float dx = b.x - a.x;
                        float dy = b.y - a.y;
                        return sqrt(dx*dx+dy*dy);
                    }

                """.trimIndent()
            // The first invocation of each 8 × 8 group fills the shared neighbour list for every
            // cell within 36 pixels of its own pixel, and barrier holds the other invocations
            // until the list is ready; the group's other pixels lie at most 7 pixels from that
            // corner. Each pixel then takes the nearest listed particle. The texel row is flipped:
            // at height 480, pixel row 0 reads texture row 479. Atomic adds are needed because
            // many pixels feed the same particle.
            computeTransform = """ivec2 lcoords = ivec2(gl_LocalInvocationID.xy);
ivec2 coords = ivec2(gl_GlobalInvocationID.xy);
vec3 pos = vec3(float(coords.x), float(coords.y), 0.0);


if (lcoords.x == 0 && lcoords.y == 0) {
    querySize = 0;
    query(pos, 20.0 + 16.0);
}
barrier();

ivec2 rcoords = coords;
rcoords.y = textureSize(p_image, 0).y - 1 - rcoords.y;
vec4 color = texelFetch(p_image, rcoords, 0);
int minArg = -1;
float minDist = 1E12;
for (int q = 0; q < querySize; ++q) {
    vec3 otherPos = b_particles.positions[queryIds[q]].xyz;
    float d = fdistance(pos, otherPos);
    if (d < minDist) {
        minArg = queryIds[q];
        minDist = d;
    }
}
if (minArg != -1) {
    int weight = int(pow(color.r, p_exponent) * 255.0);
    weight += 1;
    atomicAdd(b_particles.sums[minArg].x, coords.x * weight);
    atomicAdd(b_particles.sums[minArg].y, coords.y * weight);
    atomicAdd(b_particles.sums[minArg].z, weight);
    
    
    atomicAdd(b_particles.colorSums[minArg].r, int(color.r * 255.0));
    atomicAdd(b_particles.colorSums[minArg].g, int(color.g * 255.0));
    atomicAdd(b_particles.colorSums[minArg].b, int(color.b * 255.0));
    atomicAdd(b_particles.colorSums[minArg].a, 255);
}
                    """
            buffer("particles", particles[0])
            buffer("hashGrid", hashGrid)
            parameter("spacing", spacing)
            // Weight is int(pow(r, exponent) × 255) + 1, between 1 and 256. Red 0.5 with exponent
            // 1 gives 127 + 1 = 128, and the +1 keeps dark pixels counting toward the centroid.
            parameter("exponent", exponent)
            // apply dispatches width / 8 by height / 8 groups with integer division, so a 645 ×
            // 485 image is sampled over its first 640 × 480 pixels.
            workGroupSize = IntVector3(8, 8, 1)
        }

        val updateParticles = computeStyle {
            // Dropping "shared" turns querySize and queryIds into per-invocation globals; pos,
            // oldPos, nextPos and radius are also per-invocation state that the helpers read and
            // change. repel adds a push of length strength away from any neighbour inside the
            // combined radius. collideBall pushes away by half the overlap: distance 6 against
            // combined radius 10 gives (6 − 10) / 6 × 0.5 ≈ −0.33, a push of length 2.
            computePreamble = """
                    $hashCoords
                    $intCoords
                    $hashPos
                    ${query.replace("shared ", "")}
                    
                    
                    vec3 nextPos = vec3(0.0);
                    vec3 pos = vec3(0.0);
                    vec3 oldPos = vec3(0.0);
                    float radius = 0.0;                    
                    
                    void addForce(vec3 force) {
                        nextPos += force;    
                                                                                                                                              
                    }
                    void repel(vec3 otherPos, float otherRadius, float strength) {
                        vec3 diff = pos - otherPos;
                        float mag = dot(diff, diff);
                        float combinedRadius = radius + otherRadius;
                        float minDistance = combinedRadius * combinedRadius;
                        if (mag > 0.0 && mag < minDistance) {
                            float magSqrt = 1.0 / sqrt(mag);
                            vec3 force = diff * magSqrt * strength;
                            addForce(force);
                        }
                    }
                    
                    void collideBall(vec3 otherPos, float otherRadius, float strength) {
                        vec3 diff = otherPos - pos;
                        float diffMag = dot(diff, diff);
                        float combinedRadius = (otherRadius + radius) * strength;
                        if (diffMag < combinedRadius * combinedRadius) {
                            diffMag = sqrt(diffMag);
                            float forceMag = (diffMag - combinedRadius) / diffMag * 0.5;
                            addForce(diff * forceMag * strength);                            
                        }
                    }
                    void constrain(float left, float top, float right, float bottom) {
                        float friction = 0.1;
                        vec3 v = (pos - oldPos) * friction;
                        
                        left += radius;
                        top += radius;
                        right -= radius;
                        bottom -= radius;
                        
                        if (pos.x > right) {
                            pos.x = right;
                            oldPos.x = pos.x + v.x;
                        } else if (pos.x < left) {
                            pos.x = left;
                            oldPos.x = pos.x + v.x;
                        }
                        
                        if (pos.y > bottom) {
                            pos.y = bottom;
                            oldPos.y = pos.y + v.y;
                        } else if (pos.y < top) {
                            pos.y = top;
                            oldPos.y = pos.y + v.y;
                        }
                    }
                    
                    void update(float dt) {
                        vec3 v = pos - oldPos;
                        float oglv = length(v);
                        vec3 vn = v;
                        if (oglv > 0.0) {
                            vn = normalize(vn);
                        }
                        vec3 vl = vn * min(10.0, length(v));
                        
                        float damping = 1.0;
                        oldPos = pos - vl * damping * (1.0 - dt);
                        pos = nextPos + vl * damping * dt;
                        nextPos = pos;
                    }

                """.trimIndent()
            // Returns early for indices past maxParticles, because apply rounds the group count
            // up. The centroid is sums.xy / sums.z. w becomes (total − 1) / 255, so 100 pixels of
            // full red give (25600 − 1) / 255 ≈ 100.4 and a radius of about 5. Forces accumulate
            // in nextPos: half the way to the centroid, then repel and collideBall for each
            // neighbour within 2 × spacing. Each neighbour's radius comes from the w it stored in
            // positions.w on the previous step.
            computeTransform = """
                    int idx = int(gl_GlobalInvocationID);
                    if (idx >= $maxParticles) {
                        return;
                    }
                    
                  
                    
                    ivec4 sumWeight = b_particles.sums[idx];
                    float w = float(sumWeight.z);
                    float cx = float(sumWeight.x) / w;
                    float cy = float(sumWeight.y) /w;
                    vec3 np = vec3(cx, cy, 0.0);
                    
                    
                    w -= 1.0;
                    w/=255.0;
                    
                    
                    
                    pos = b_particles.positions[idx].xyz;
                    
                    
                    nextPos = b_particles.positions[idx].xyz;
                    oldPos = b_particles.oldPositions[idx].xyz;
                    radius = sqrt(w) * 0.5;
                    vec3 center = vec3(320.0, 240.0, 0.0);
                    vec3 p = b_particles.positions[idx].xyz;
                    query(p, p_spacing*2.0);
                    
                    
                    addForce( (np - pos) * 0.5);
                    
                    vec3 dcenter = center - p;
                    b_newParticles.positions[idx] = b_particles.positions[idx] + vec4(normalize(dcenter), 0.0) * 0.1;
                    bool intersects = false;
                    for (int q = 0; q < querySize; ++q) {
                        if (queryIds[q] == idx) continue;
                        vec3 otherPos = b_particles.positions[queryIds[q]].xyz;
                        float otherRadius = sqrt(b_particles.positions[queryIds[q]].w) * 0.5;
                        repel(otherPos, otherRadius + 10.0, 0.02);
                        collideBall(otherPos, otherRadius, 1.0);
                    }
                    //collideBall(vec3(vec2(640.0, 360.0), 0.0), 100.0, 1.0);
                    //constrain(100.0, 100.0, 640.0*2.0-100.0, 360.0*2.0-100.0);
                    update(0.2);
                
                    b_newParticles.positions[idx] = vec4(pos, 0.0);
                    b_newParticles.oldPositions[idx] = vec4(oldPos, 0.0);
                        if (intersects) {
                        b_newParticles.positions[idx].w = 1.0;
                    } else {
                        b_newParticles.positions[idx].w = 0.0;
                    }

                    
                  
                    //if (w > 0.0)
                    b_newParticles.positions[idx].w = w;
                    //b_newParticles.positions[idx] = vec4(cx, cy, 0.0, w);
                """.trimIndent()
            // apply dispatches ceil(maxParticles / 64) groups; 1000 particles give 16 groups, or
            // 1024 invocations.
            workGroupSize = IntVector3(64, 1, 1)
            parameter("spacing", spacing)

            // Both bindings are replaced in apply according to bi.
            buffer("particles", particles[0])
            buffer("newParticles", particles[1])
            buffer("hashGrid", hashGrid)
        }

        /**
         * Picks the ping-pong roles. It is incremented right after the update, so particles[bi mod
         * 2] then names the buffer that was just written.
         */
        var bi = 0

        /**
         * update(0.2) caps the velocity pos − oldPos at length 10, then sets oldPos = pos − 0.8·v
         * and pos = nextPos + 0.2·v, so the next velocity is v plus the accumulated force.
         * Example: pos (100,100), oldPos (97,100), force +1 in x give pos (101.6,100), oldPos
         * (97.6,100), velocity 4.
         */
        override fun apply(source: Array<ColorBuffer>, target: Array<ColorBuffer>, clip: Rectangle?) {

            if (sourceCopy?.isEquivalentTo(source[0], false, false, false, true, true) == false) {
                sourceCopy?.destroy()
                sourceCopy = null
            }
            if (sourceCopy == null) {
                // Its pixels are not used in this class; it only holds the format and size for the
                // next equivalence check.
                sourceCopy = source[0].createEquivalent(format = ColorFormat.RGBa, type = ColorType.FLOAT16)

                val ebounds = Rectangle(0.0, 0.0, source[0].effectiveWidth * 1.0, source[0].effectiveHeight * 1.0)
                // A fixed seed makes every reseed start from the same points, placed in source
                // pixel coordinates to match the sampling pass.
                val points = ebounds.uniform(maxParticles, Random(0))

                // Both buffers get the same data in format order: positions padded to four floats
                // by a zero Vector2, oldPositions offset by 0.001 so each particle starts with
                // velocity (0.001, 0.001), then zeroed sums and colorSums.
                for (i in 0 until particles.size)
                    particles[i].put {
                        points.forEach { write(it); write(Vector2(0.0, 0.0)) }
                        points.forEach { write(it - Vector2(0.001, 0.001)); write(Vector2(0.0, 0.0))}
                        points.forEach { write(IntVector4.ZERO)}
                        points.forEach { write(IntVector4.ZERO)}
                    }
            }

            // Rebuilds the hash grid for the current buffer: clear, count, then prefix sums and
            // fill, each run as a single invocation.
            execute(clearGrid, 1, 1, 1)
            countStart.buffer("particles", particles[bi.mod(particles.size)])
            execute(countStart, 1, 1, 1)
            fillIn.buffer("particles", particles[bi.mod(particles.size)])
            execute(fillIn, 1, 1, 1)
            resetSums.buffer("particles", particles[bi.mod(particles.size)])
            execute(resetSums, maxParticles, 1, 1)

            // Waits for the queued passes so the grid and the zeroed sums are in place before
            // sampling reads them.
            Driver.instance.finish()

            sampleSums.buffer("particles", particles[bi.mod(particles.size)])
            sampleSums.parameter("image", source[0])
            sampleSums.parameter("exponent", exponent)

            execute(sampleSums, source[0].effectiveWidth / 8, source[0].effectiveHeight / 8, 1)

            // The sums must be complete before updateParticles turns them into centroids.
            Driver.instance.finish()

            updateParticles.buffer("particles", particles[bi.mod(particles.size)])
            updateParticles.buffer("newParticles", particles[(bi+1).mod(particles.size)])

            execute(updateParticles, ceil(maxParticles / 64.0).toInt(),1,1)
            // Advancing here makes the written buffer the one read back below and the one read by
            // the next apply call.
            bi++

            particleBuffer.rewind()
            // Positions in this buffer are new, but updateParticles never writes sums or
            // colorSums, so those hold what sampleSums accumulated when this buffer was last the
            // current one, one step earlier.
            particles[bi.mod(particles.size)].read(particleBuffer)
            particleBuffer.rewind()

            // Temporary render target around the caller's target[0], so the circles land directly
            // in the filter output.
            val rt = renderTarget(target[0].width, target[0].height, target[0].contentScale) {
                colorBuffer(target[0])
            }

            // The readback has to be complete before the circle loop reads particleBuffer.
            Driver.instance.finish()

            drawer.isolatedWithTarget(rt) {

                drawer.defaults()
                drawer.ortho(rt)
                drawer.clear(ColorRGBa.BLACK)
                drawer.stroke = null

                // A particle's x sits at byte i × 16, y at + 4 and w at + 12. Dividing x and y by
                // contentScale, and w by its square, converts source pixels to target units: with
                // scale 2, x 200 becomes 100 and w 100 becomes 25.
                drawer.circles {
                    (0 until maxParticles).forEach { i ->
                        val x = particleBuffer.getFloat(i * Float.SIZE_BYTES * 4)  / source[0].contentScale
                        val y = particleBuffer.getFloat(i * Float.SIZE_BYTES * 4 + Float.SIZE_BYTES) / source[0].contentScale
                        val w = particleBuffer.getFloat(i * Float.SIZE_BYTES * 4 + Float.SIZE_BYTES * 3)  / source[0].contentScale.pow(2.0)
                        // color sums follow the positions, oldPositions and sums blocks
                        val sumR = particleBuffer.getInt(maxParticles * 3 * Float.SIZE_BYTES * 4 + i * Int.SIZE_BYTES * 4)
                        // Byte offsets 4, 8 and 12 within the particle's colorSums entry hold
                        // green, blue and the per-pixel count of 255.
                        val sumG = particleBuffer.getInt(maxParticles * 3 * Float.SIZE_BYTES * 4 + i * Int.SIZE_BYTES * 4 + Int.SIZE_BYTES)
                        val sumB = particleBuffer.getInt(maxParticles * 3 * Float.SIZE_BYTES * 4 + i * Int.SIZE_BYTES * 4 + Int.SIZE_BYTES * 2)
                        val sumW = particleBuffer.getInt(maxParticles * 3 * Float.SIZE_BYTES * 4 + i * Int.SIZE_BYTES * 4 + Int.SIZE_BYTES * 3)

                        // sumW grows by 255 per sampled pixel, so each ratio is the mean channel
                        // value in 0..1.
                        val r = sumR.toDouble() / sumW.toDouble()
                        val g = sumG.toDouble() / sumW.toDouble()
                        val b = sumB.toDouble() / sumW.toDouble()

                        fill = ColorRGBa(r, g, b)


                        // The shader's radius minus one pixel, leaving a gap between touching
                        // particles; w = 100 gives 4.
                        circle(x, y,
                            sqrt(w) * 0.5 - 1.0)
                    }
                }

            }

            Driver.instance.finish()
            // The color attachment is detached before the render target is destroyed, because
            // target[0] is the caller's buffer.
            rt.detachColorAttachments()
            rt.destroy()
        }
    }
