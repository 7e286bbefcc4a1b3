/*
 * Turns a JSON primitive's text into a number, returning null for a missing, null or non-primitive
 * element so the serializers fall back to decoding directly.
 */
package co.bradetra.client.data.api

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive

internal fun JsonElement?.toFlexibleDouble(): Double? {
    if (this == null || this == JsonNull) return null
    if (this !is JsonPrimitive) return null
    return content.trim().replace(',', '.').toDoubleOrNull()
}

internal fun JsonElement?.toFlexibleInt(): Int? {
    if (this == null || this == JsonNull) return null
    if (this !is JsonPrimitive) return null
    content.trim().toIntOrNull()?.let { return it }
    // Decimal text such as "3,7" becomes 3.7, then truncates to 3.
    content.trim().replace(',', '.').toDoubleOrNull()?.let { return it.toInt() }
    return null
}
