package se.cylaria.viska.voice.session

/**
 * Where a keyboard transcript goes:
 * - [COMMITTED] only into the app whose field was focused when the panel opened;
 * - [CLIPBOARD] when focus moved to another app (or there is no field);
 * - [EMPTY] when the transcript is blank.
 */
enum class Delivery { COMMITTED, CLIPBOARD, EMPTY }
