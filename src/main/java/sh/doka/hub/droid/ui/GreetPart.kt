package sh.doka.hub.droid.ui

/** Фрагмент текста приветствия; [grad] — выделять ли фрагмент. */
internal data class GreetPart(val text: String, val grad: Boolean)
