/*
 * Builds render targets from a definitions file and tracks which targets have been drawn to, so
 * that their contents can be copied into a resolve target. renderTargets turns each definition
 * into a RenderTarget with one color attachment per name and an optional depth-stencil buffer.
 * colorBuffers then looks up attachments by "target" or "target:attachment" keys. useTarget marks
 * a target and its attachments dirty. resolveTarget copies a dirty key's buffer into its resolveTo
 * buffer and clears the flag, and clearTargets and resolveTargets walk every definition.
 */
@file:JvmName("TargetManagerKt")

package demo.view

import demo.model.Configuration
import demo.model.Demo
import demo.model.Targets
import filewatcher.watchFile
import io.github.oshai.kotlinlogging.KLogger
import io.github.oshai.kotlinlogging.KotlinLogging
import java.io.File
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.pelvilin.Program
import org.pelvilin.draw.BufferMultisample
import org.pelvilin.draw.ColorBuffer
import org.pelvilin.draw.ColorBufferAttachment
import org.pelvilin.draw.ColorFormat
import org.pelvilin.draw.ColorType
import org.pelvilin.draw.RenderTarget
import org.pelvilin.draw.renderTarget

internal val logger: KLogger = KotlinLogging.logger { }

class TargetManager: KoinComponent {
    val program by inject<Program>()
    val demo by inject<Demo>()
    val configuration by inject<Configuration>()
    /**
     * Holds one dirty flag per key, each starting clean; keys appear in both whole-target and
     * "target:attachment" forms.
     */
    val states = LazyMap { name: String -> TargetState(false) }

    private val renderTargets: LazyMap<String, RenderTarget> = LazyMap { name: String ->
        val definition = targetDefinitions().targets[name] ?: error("no target definition for '$name'")
        logger.info { "Creating target '$name' using $definition" }

        renderTarget(
            configuration.target.width,
            configuration.target.height,
            definition.scale,
            multisample = if (definition.samples == 0)
                BufferMultisample.Disabled
            else
                BufferMultisample.SampleCount(definition.samples)
        ) {
            for (i in definition.names.indices) {
                val attachmentName = definition.names[i]
                // coerceIn clamps the index into the formats list, so a shorter list reuses its
                // last entry: with three names and one format, every attachment gets that format.
                val format = definition.formats[i.coerceIn(definition.formats.indices)].let {
                    when (it) {
                        Targets.Target.Format.R -> ColorFormat.R
                        Targets.Target.Format.RG -> ColorFormat.RG
                        Targets.Target.Format.RGB -> ColorFormat.RGB
                        Targets.Target.Format.RGBA -> ColorFormat.RGBa
                    }
                }
                val type = definition.types[i.coerceIn(definition.types.indices)].let {
                    when (it) {
                        Targets.Target.Type.UINT_8 -> ColorType.UINT8
                        Targets.Target.Type.UINT_8_SRGB -> ColorType.UINT8_SRGB
                        Targets.Target.Type.FLOAT_16 -> ColorType.FLOAT16
                        Targets.Target.Type.FLOAT_32 -> ColorType.FLOAT32
                    }
                }
                // Each attachment is registered under its name, which colorAttachmentByName later
                // uses for "target:attachment" keys.
                colorBuffer(attachmentName, format = format, type = type)
            }
            when (definition.depth) {
                Targets.Target.DepthType.NONE -> Unit
                Targets.Target.DepthType.DEPTH_STENCIL -> depthBuffer()
            }
        }
    }

    // keys are either "target" (first attachment) or "target:attachment"
    val colorBuffers: LazyMap<String, ColorBuffer> = LazyMap(computer = { nameAndKey ->
        val subkeys = nameAndKey.split(":")

        if (subkeys.size == 1)
            renderTargets[subkeys.first()].colorBuffer(0)
        else
            (renderTargets[subkeys.first()].colorAttachmentByName(subkeys[1]) as ColorBufferAttachment).colorBuffer
    })

    val targetDefinitions = watchFile(program, File(demo.dataBase, "post/targets.conf")) { file ->
        Targets.loadFromHocon(file)
    }

    fun targetOrder(): List<String> {
        // Sorting by name gives a stable order whatever the map's iteration order.
        return targetDefinitions().targets.entries.sortedBy { it.key }.map { it.key }
    }

    fun clearTargets() {
        for ((target, definition) in targetDefinitions().targets) {
            for (i in definition.names.indices) {
                // Clear colors use the same clamping as formats; a null entry leaves that
                // attachment uncleared.
                val c = definition.clearColor[i.coerceIn(definition.clearColor.indices)]
                if (c != null) {
                    logger.debug { "clearing target $target, attachment $i" }
                    renderTargets[target].clearColor(i, c)
                }
            }
            if (definition.depth != Targets.Target.DepthType.NONE) {
                renderTargets[target].clearDepth()
            }
        }
    }

    fun useTarget(key: String): RenderTarget {
        logger.debug { "using target $key" }
        // The whole-target key and every "target:attachment" key are marked dirty.
        states[key].dirty = true
        // Attachment keys are built from attachment names so that they match the
        // "target:attachment" keys read by resolveTarget.
        for (attachment in renderTargets[key].colorAttachments) {
            states["$key:${attachment.name}"].dirty = true
        }
        return renderTargets[key]
    }

    fun resolveTarget(key: String): ColorBuffer {

        val parts = key.split(":")

        val definition =
            targetDefinitions().targets[parts[0]] ?: error("no target for '$parts'")

        return if (definition.resolveTo != null) {

            // For key "a:b" with resolveTo "c" the destination is "c:b"; a bare "a" resolves to
            // "c", whose first attachment is returned.
            val resolveTo = when (parts.size) {
                1 -> definition.resolveTo
                else -> "${definition.resolveTo}:${parts[1]}"

            }

            val resolveComposite = colorBuffers[resolveTo]

            // The copy happens once per useTarget; later resolves of the same key return the
            // destination buffer without copying again.
            if (states[key].dirty) {
                logger.debug { "resolving ${key} to ${definition.resolveTo}" }
                colorBuffers[key].copyTo(resolveComposite)
                states[key].dirty = false
            }
            resolveComposite
        } else {
            logger.debug { "got $key" }
            colorBuffers[key]
        }
    }

    /**
     * Unlike resolveTarget, this copies each resolving target's first attachment whatever its
     * dirty flag is, and it leaves the flags unchanged.
     */
    fun resolveTargets() {
        for ((target, definition) in targetDefinitions().targets) {
            if (definition.resolveTo != null) {
                colorBuffers[target].copyTo(colorBuffers[definition.resolveTo])
            }
        }
    }

    class TargetState(var dirty: Boolean)
}
