/*
 * Value record of a field's package, id and optional input metadata.
 */
package se.cylaria.viska.voice.session

data class FieldTarget(
    val packageName: String?,
    val fieldId: Int,
    val inputType: Int? = null,
    val imeOptions: Int? = null,
    val hintText: String? = null,
)
