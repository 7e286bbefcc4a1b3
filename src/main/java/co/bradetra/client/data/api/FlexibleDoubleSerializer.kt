package co.bradetra.client.data.api

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder

/**
 * Reads a double from a JSON number or numeric string (',' accepted as decimal separator),
 * falling back to 0.0 when the value cannot be read.
 */
object FlexibleDoubleSerializer : KSerializer<Double> {
    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor("FlexibleDouble", PrimitiveKind.DOUBLE)

    override fun deserialize(decoder: Decoder): Double {
        // Only a JSON decoder yields an element; other formats use decodeDouble directly.
        val e = (decoder as? JsonDecoder)?.decodeJsonElement()
        // A failed fallback read yields 0.0 rather than an exception.
        return e.toFlexibleDouble() ?: try {
            decoder.decodeDouble()
        } catch (_: Throwable) {
            0.0
        }
    }

    /**
     * Always writes a plain number, even when it was read from a string.
     */
    override fun serialize(encoder: Encoder, value: Double) {
        encoder.encodeDouble(value)
    }
}
