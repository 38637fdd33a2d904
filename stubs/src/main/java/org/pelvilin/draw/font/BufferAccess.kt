// Stand-in for the framework's buffer access mode (read or write) used by image bindings.
package org.pelvilin.draw.font

enum class BufferAccess { READ, WRITE }
