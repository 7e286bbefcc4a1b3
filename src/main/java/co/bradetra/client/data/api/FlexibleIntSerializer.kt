package co.bradetra.client.data.api

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder

/**
 * Reads an int from a JSON number or numeric string (decimals are truncated),
 * falling back to 0 when the value cannot be read.
 */
object FlexibleIntSerializer : KSerializer<Int> {
    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor("FlexibleInt", PrimitiveKind.INT)

    override fun deserialize(decoder: Decoder): Int {
        // Only a JSON decoder yields an element; other formats use decodeInt directly.
        val e = (decoder as? JsonDecoder)?.decodeJsonElement()
        // A failed fallback read yields 0 rather than an exception.
        return e.toFlexibleInt() ?: try {
            decoder.decodeInt()
        } catch (_: Throwable) {
            0
        }
    }

    /**
     * Always written as a plain number, whatever form was read.
     */
    override fun serialize(encoder: Encoder, value: Int) {
        encoder.encodeInt(value)
    }
}
