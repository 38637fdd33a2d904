package demo.view.renderers

import org.pelvilin.extra.dnk3.renderers.dryRenderer

/**
 * Holds a single, lazily created scene renderer that is shared through dependency injection.
 */
class SceneRendererService {
    /**
     * Created on first access; every later access returns that same instance.
     */
    val renderer by lazy { dryRenderer() }
}
