/*
 * Carries one ad value as plain fields, with a toString that labels each field.
 */
package ads

data class AdValueData(
    val typeNum: Int,
    val precisionNum: Int,
    val currency: String,
    val value: Long
) {
    override fun toString(): String {
        return "AdValue(type_num=$typeNum, precision_num=$precisionNum, currency=$currency, value=$value)"
    }
}
