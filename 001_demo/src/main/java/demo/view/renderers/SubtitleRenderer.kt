/*
 * Draws the SRT subtitle entries that are active at the object's time, using the object's asset.
 * The font is found by indexing the object's font list with the animated font index, then looking
 * that up in the layer's fonts. Nothing is drawn if any step gives null or there is no asset name.
 * Each active entry is written at the origin, with its rows centred on x and stacked line by line.
 */
package demo.view.renderers

import demo.model.Demo
import demo.model.Layer
import demo.view.AssetLoader
import demo.view.FontView
import demo.view.LayerRenderer
import demo.view.ObjectRenderer
import lib.Subtitle
import lib.readSRT
import org.koin.core.component.inject
import org.pelvilin.Program
import org.pelvilin.draw.isolated
import org.pelvilin.extra.textwriter.Cursor
import org.pelvilin.extra.textwriter.TextWriter

class SubtitleRenderer: ObjectRenderer() {
    val program: Program by inject()
    val demo: Demo by inject()

    // SRT entries are shifted back by 3600 on load
    inner class Subtitles : AssetLoader<List<Subtitle>>(program, demo.assetPath, loader = { file, _ -> readSRT(file).map{it.copy(startTime = it.startTime - 3600, endTime = it.endTime - 3600)} })

    internal val subtitles = Subtitles()

    override fun draw(objectContext: LayerRenderer.ObjectContext) {
        val ot = objectContext.objectTime
        @Suppress("NAME_SHADOWING") val obj = objectContext.obj
        val layer = objectContext.layerView.layer

        // Throws if the object has no time set.
        obj.time!!

        val fonts = layer.fonts
        obj.fonts?.getOrNull(objectContext.functions.fontIndex(ot))?.let {
            fonts[it]
        }?.let { layerFont ->
            objectContext.assetName?.let {
                drawer.isolated {
                    drawer.model *= objectContext.transform
                    // The y flip and transform last only for this isolated block.
                    drawer.scale(1.0, -1.0, 1.0)
                    drawer.fill = objectContext.functions.fill(ot)
                    drawer.fontMap = objectContext.layerView.fonts[layerFont].fontMap

                    // The interval is half-open, and active entries all start at the origin, so
                    // overlapping entries draw on top of one another.
                    subtitles[objectContext.assetName!!].filter { ot >= it.startTime && ot < it.endTime }.forEach {
                        TextWriter(drawer).apply {
                            cursor = Cursor(0.0, 0.0)
                            it.texts.forEach { row ->
                                val width = textWidth(row)
                                // Centres each row: a row 120 wide starts at x = -60.
                                cursor = Cursor(-width/2.0, cursor.y)
                                text(row)
                                newLine()
                            }
                        }
                    }
                }
            }
        }
    }
}
