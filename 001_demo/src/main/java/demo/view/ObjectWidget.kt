/*
 * Draws a debug timeline of the objects active at a given time, after clearing the screen to dark
 * gray. Each active object gets a white bar 100 units wide per unit of duration, a text label and
 * a red playhead, and each row sits 30 units below the last.
 */
package demo.view

import demo.model.Demo
import demo.model.Layer
import demo.services.LayerWatcherService
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.pelvilin.Program
import org.pelvilin.color.ColorRGBa
import org.pelvilin.draw.isolated

class ObjectWidget : KoinComponent {
    private val program: Program by inject()
    private val demo: Demo by inject()
    private val layerRenderer: LayerRenderer by inject()
    private val layerWatcherService: LayerWatcherService by inject()

    fun renderUI(time: Double) {
        val layers = layerWatcherService.layers
            .sortedWith(compareBy<Layer>({ it.zIndex }, { it.sourceFile?.name }))
        program.drawer.clear(ColorRGBa.GRAY.shade(0.25))
        for (layer in layers) {
            val layerView = layerRenderer.layerViews[layer]
            for (obj in layer.objects) {
                // Objects with no time or no duration are skipped.
                val objTime = obj.time ?: continue
                val objectView = layerView.objectViews[obj]
                val duration = obj.duration ?: continue
                // The start is inclusive and the end exclusive: with time 2 and duration 3, the
                // object shows for 2 <= t < 5.
                if (objTime <= time && objTime + duration > time) {
                    program.drawer.isolated {
                        // This puts the current time at the drawer's horizontal centre. For
                        // example, with width 800, objTime 2 and time 3.5, x = 400 - 150 = 250,
                        // and the playhead at 150 lands at 400.
                        program.drawer.translate(width / 2.0 - (time - objTime) * 100, 0.0)
                        program.drawer.fill = ColorRGBa.WHITE
                        program.drawer.rectangle(0.0, 0.0, duration * 100, 20.0)
                        program.drawer.fill = ColorRGBa.BLACK
                        program.drawer.text("${obj.id ?: ""} ${obj.type} ${obj.paint} ${obj.texts?.joinToString(", ") ?: ""} ${obj.assets?.joinToString(", ") ?: ""}",10.0, 16.0)
                        program.drawer.stroke = ColorRGBa.RED
                        program.drawer.lineSegment((time - objTime) * 100, 0.0, (time - objTime) * 100, 20.0)
                    }
                    // This sits outside isolated, so the offset builds up and pushes later rows
                    // down.
                    program.drawer.translate(0.0, 30.0)
                }
            }
        }
    }
}
