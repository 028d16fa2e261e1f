/*
 * The longest clip and the shortest tail that must remain after a clip start, both in
 * milliseconds.
 */
package kr.dalrafen.randombell.model

const val CLIP_LENGTH_MS = 30_000L
const val MIN_TAIL_MS = 3_000L
