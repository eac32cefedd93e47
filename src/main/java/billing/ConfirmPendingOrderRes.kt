package billing

import com.google.gson.annotations.SerializedName

/**
 * 确认订单请求的返回数据结构
 */
data class ConfirmPendingOrderRes(
    @SerializedName("success")
    val success: Boolean = false
)
