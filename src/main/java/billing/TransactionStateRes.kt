package billing

import com.google.gson.annotations.SerializedName

// 根对象
data class TransactionStateRes(
    @SerializedName("ok")
    val ok: Boolean? = null
)
