// Stand-in for the framework's buffer access mode (read, write or both) used by image bindings.
package org.pelvilin.draw.font

enum class BufferAccess { READ, WRITE }
