/*
 * Function object that maps each track to its uri.
 */
package kr.dalrafen.randombell.ui

import kr.dalrafen.randombell.model.Track

internal object TrackUriSelector : (Track) -> Any {
    override fun invoke(t: Track): Any = t.uri
}
