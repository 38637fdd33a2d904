// Stand-in for the framework's GLSL hash phrases: self-contained GLSL functions as text (integer hashes, floats in [0, 1)).
package org.pelvilin.extra.noise.phrases

val uhash11 = """
uint uhash11(uint x) {
    x ^= x >> 16u; x *= 0x7feb352du;
    x ^= x >> 15u; x *= 0x846ca68bu;
    x ^= x >> 16u;
    return x;
}
"""

val uhash12 = """
uint uhash12(uvec2 x) {
    uint h = x.x * 0x8da6b343u ^ x.y * 0xd8163841u;
    h ^= h >> 16u; h *= 0x7feb352du;
    h ^= h >> 15u; h *= 0x846ca68bu;
    h ^= h >> 16u;
    return h;
}
"""

val fhash11 = """
float fhash11(float x) {
    uint h = floatBitsToUint(x);
    h ^= h >> 16u; h *= 0x7feb352du;
    h ^= h >> 15u; h *= 0x846ca68bu;
    h ^= h >> 16u;
    return float(h >> 8u) / 16777216.0;
}
"""

val fhash12 = """
float fhash12(vec2 x) {
    uvec2 u = floatBitsToUint(x);
    uint h = u.x * 0x8da6b343u ^ u.y * 0xd8163841u;
    h ^= h >> 16u; h *= 0x7feb352du;
    h ^= h >> 15u; h *= 0x846ca68bu;
    h ^= h >> 16u;
    return float(h >> 8u) / 16777216.0;
}
"""

val fhash13 = """
float fhash13(vec3 x) {
    uvec3 u = floatBitsToUint(x);
    uint h = u.x * 0x8da6b343u ^ u.y * 0xd8163841u ^ u.z * 0xcb1ab31fu;
    h ^= h >> 16u; h *= 0x7feb352du;
    h ^= h >> 15u; h *= 0x846ca68bu;
    h ^= h >> 16u;
    return float(h >> 8u) / 16777216.0;
}
"""
